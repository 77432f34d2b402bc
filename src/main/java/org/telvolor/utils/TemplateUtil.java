package org.telvolor.utils;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Map;

public class TemplateUtil
{
    /**
     * Lines are joined with a single newline character, not a CR LF pair.
     */
    public static final String LF = "\n";
    
    /**
     * Perform a custom split of a document into a list of requested
     * fields and their values, and an unrecognized body contents. 
     * There can be an optional body section in a response that will 
     * be separated by an empty line in the document. If a body section 
     * exist in a document, field values should 
     * preferably be specified in the header <br/><br/>
     * <TT><pre>
     *      key:value
     *      body content
     * </pre></TT>
     * <br/>
     * Or alternatively in the body, for example <br/><br/>
     * <TT><pre>
     *      body content
     *      key:value
     * </pre></TT>
     * 
     * @param text input. If null, it is treated as empty string.
     * @param fields field names.  These will be searched for in each 
     * 		line.
     * @param values a map of filed name to pair values obtained from 
     * 		the template.
     * @param ignoreCase not used; field names are always matched ignoring case
     * @return body contents of the document, i.e., those line that are 
     * 		not split out.  Unless given, this is an empty string.
     */
    public static String split(
        String text, String[] fields,
        Map<String, String> values, boolean ignoreCase)
    {
        // values is left untouched for null text.
        if (text == null) {
            return "";
        }
        StringReader charReader = new StringReader(text);
        LineNumberReader lineReader = new LineNumberReader(charReader);
        StringBuffer sb = new StringBuffer(text.length());
        
        // Assume first this looks like:
        //      key:value
        //      body
        boolean boundaryReached = false;
        // A separator goes before every line but the first, so the body has no trailing newline.
        boolean delim = false;
        
        try {
            while (true)
            {
                String line = lineReader.readLine();
                if (line == null) {
                    break;
                }
                // After the first empty line, every line goes into the body verbatim, including
                // empty lines and lines with a colon.
                if (boundaryReached)  {
                    // Process 
                    if (delim) {
                        sb.append(LF);
                    }
                    else {
                        delim = true;
                    }
                    sb.append(line);
                    continue;
                }
                
                // Before the boundary, lines that are not recognized fields are dropped.
                int i = line.indexOf(':');
                if (i >= 0) 
                {
                    String name = line.substring(0, i);
                    boolean test = false;
                    // The first matching field wins and is stored under its spelling in fields; a
                    // later line for the same field overwrites an earlier one.
                    for(String f : fields)
                    {
                        test |= name.equalsIgnoreCase(f);
                        if (test) {
                            String val = line.substring(i+1);
                            val = val.trim();
                            values.put(f, val);
                            break;
                        }
                    }
                }
                else if (line.length() == 0) {
                    boundaryReached = true;
                }
            }
        }
        catch (IOException e) {
            // should never happen
        }
        String restOfTextFrom = null;
        // Found no boundary, swith sections for fields and a body.
        if (!boundaryReached) 
        {
            StringReader charReader2 = new StringReader(text);
            LineNumberReader lineReader2 = new LineNumberReader(charReader2);
            StringBuffer f2body = new StringBuffer(text.length());
            
            try {
                delim = false;
                while (true)
                {
                    String line = lineReader2.readLine();
                    if (line == null) {
                        break;
                    }
                    
                    int i = line.indexOf(':');
                    if (i >= 0) 
                    {
                        String name = line.substring(0, i);
                        boolean test = false;
                        for(String f : fields)
                        {
                            test |= name.equalsIgnoreCase(f);
                            if (test) {
                                String val = line.substring(i+1);
                                // Not trimmed, and it overwrites the trimmed value from the first
                                // pass.
                                values.put(f, val);
                                break;
                            }
                        }
                        // Only matched field lines are removed; other lines with a colon stay in
                        // the body.
                        if (test) {
                            continue;
                        }
                    }
                    if (delim) {
                        f2body.append(LF);
                    }
                    else {
                        delim = true;
                    }
                    f2body.append(line);
                }
            }
            catch (IOException e) {
                // should never happen
            }
            restOfTextFrom = f2body.toString();
        }
        else {
            restOfTextFrom = sb.toString();
        }

        return restOfTextFrom;
    }
    
    public static String join(String[] fields, Map<String, String> values, String body)
    {
        StringBuffer sb = new StringBuffer(fields.length * 24 + (body == null ? 0 : body.length()));
        for(String f : fields) {
            String val = values.get(f);
            // Null and empty values are omitted, so split cannot tell them from absent fields.
            if (val == null || val.length() == 0) {
                continue;
            }
            sb.append(f).append(':').append(val).append(LF);
        }
        //
        // An empty line separates the fields from the body
        if (body == null) {
            // With no body the output ends in an empty line, which split reads as the boundary
            // followed by an empty body.
            sb.append(LF).append(LF);
        }
        else {
            // This empty line is the boundary split looks for, so the fields come back trimmed.
            sb.append(LF);
            sb.append(body);
        }
        return sb.toString();
    }

}
