/*
 * Walks an XML pull parser to the end of the document and fills the caller's map with each
 * top-level category, keyed to the list of subcategories read before its closing tag. It returns
 * the version attribute of the categories element. The category and list locals carry state across
 * loop iterations: they are set at a category start tag, added to by subcategory tags, and cleared
 * once the end tag stores them.
 */
package org.telvolor.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.telvolor.data.Category;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses category lists from <code>&lt;categories&gt;</code> XML.
 */
public class CategoryServer
{
  public static float pullCategoryList(XmlPullParser xpp, Map<Category, List<Category>> ret) throws XmlPullParserException, IOException
  {
    // Stays 1.0 when the categories element or its version attribute is absent.
    float version = 1.0f;
    ArrayList<Category> list = null;
    Category category = null;
    
    for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next())
    {
      if (eventType == XmlPullParser.START_TAG)
      {
        if ("categories".equals(xpp.getName()))
        {
          String t = xpp.getAttributeValue(null, "version");
          // A non-numeric version such as "abc" is ignored and the earlier value is kept.
          if (t != null) try { version = Float.parseFloat(t); } catch (NumberFormatException ignore) { }
        }
        else if ("category".equals(xpp.getName()))
        {
          // top-level category
          category = _pullCategory(xpp, null);
          list = new ArrayList<Category>(10);
        }
        else if ("subcategory".equals(xpp.getName()) && category != null)
        {
          // a subcategory element
          Category subc = _pullCategory(xpp, category.category());
          list.add(subc);
        }
      }
      else if (eventType == XmlPullParser.END_TAG)
      {
        if ("category".equals(xpp.getName()))
        {
          // Map.put replaces an earlier list when an equal category key repeats.
          ret.put(category, list);
          category = null;
          list = null;
        }
      }
    }
    
    return version;
  }
  
  
  static Category _pullCategory(XmlPullParser xpp, String parent) throws XmlPullParserException, IOException
  {
    String t;
    int id;
    String name;
    String desc;
    String descExt;
    
    t = xpp.getAttributeValue(null, "id");
    if (t == null) throw new XmlPullParserException("<category id=?");
    // Ids are read as hexadecimal, so "1f" yields 31.
    try { id = Integer.parseInt(t, 16); } catch (NumberFormatException ex) { throw new XmlPullParserException("<category id=" + t); }
    
    t = xpp.getAttributeValue(null, "name");
    if (t == null) throw new XmlPullParserException("<category name=?");
    name = t;
    
    t = xpp.getAttributeValue(null, "desc");
    desc = (t == null) ? "" : t;
    t = xpp.getAttributeValue(null, "desc-ext");
    descExt = (t == null) ? "" : t;
    
    // The two constructor calls place name and parent in different argument positions.
    return (parent == null) ? new Category(id, name, null, desc, descExt) : new Category(id, parent, name, desc, descExt);
  }
}
