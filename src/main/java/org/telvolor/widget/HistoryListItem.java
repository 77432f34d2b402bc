/*
 * A list row for one Pebble that shows its first thumbnail, a title and its creation date. The
 * service lifecycle is passed on to the inner image view, and rows alternate between two
 * background colours through setOdd. serviceConnect needs onFinishInflate to have run first,
 * because it uses the image view.
 */
package org.telvolor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.telvolor.android.R;
import org.telvolor.client.Client;
import org.telvolor.client.ServiceCenter;
import org.telvolor.client.UserDataCenter;
import org.telvolor.common.BitmapResFactory;
import org.telvolor.common.Defs;
import org.telvolor.data.Pebble;
import org.telvolor.utils.DateUtil;
import org.telvolor.utils.TemplateUtil;

public class HistoryListItem extends FrameLayout implements Client {
    
    private NetworkImageView mImage;
    private TextView mTitle;
    private TextView mDate;
    
    private Pebble mPebble;
    private UserDataCenter userDataCenter;

    public HistoryListItem(Context context) {
        this(context, null);
    }

    public HistoryListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImage = (NetworkImageView) findViewById(R.id.list_image);
        mTitle = (TextView) findViewById(R.id.list_title);
        mDate = (TextView) findViewById(R.id.list_date);
    }
    
    @Override
    public void serviceConnect(ServiceCenter services) {
        mImage.serviceConnect(services);
        userDataCenter = services.getUserDataCenter();
    }

    @Override
    public void serviceDisconnect() {
        mImage.serviceDisconnect();
        userDataCenter = null;
    }
    
    public void setStatus(int status) {
        // Forwarded to the image view unchanged.
        mImage.setStatus(status);
    }

    public void setPebble(Pebble p) {
        mPebble = p;
        if (p==null) {
            mImage.setImage(null);
            // A null pebble clears the URL, shows the small empty placeholder and blanks both text
            // views.
            mImage.setImageBitmap(BitmapResFactory.getBitmap(getContext(),
                    R.drawable.place_holder_empty));
            mTitle.setText(null);
            mDate.setText(null);
        } else {
            mImage.setImage(p.firstThumbUrl());
            HashMap<String, String> map = new HashMap<String, String>();
            // The detail text is split by Defs.PET_FIELDS into the map; false is passed straight
            // through to TemplateUtil.split.
            TemplateUtil.split(p.detail(), Defs.PET_FIELDS, map, false);
            // A Title entry parsed from the detail wins, and the pebble's own title is used only
            // when that entry is missing.
            mTitle.setText(map.get("Title")==null?p.title():map.get("Title"));
            mDate.setText(DateUtil.format(p.createTimeDate()));
        }
        
    }
    
    public Pebble getPebble() {
        return mPebble;
    }
    
    public void setOdd(boolean odd) {
        // Odd rows use light_background and even rows use light_background2.
        setBackgroundColor(getContext().getResources().getColor(
                odd?R.color.light_background:R.color.light_background2));
    }

}
