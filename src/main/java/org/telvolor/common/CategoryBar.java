/*
 * Shows four check boxes that mirror the category service: one enabled flag each for dog, cat and
 * other, plus the favourite switch. The boxes stay disabled until serviceConnect stores the
 * service, and they are disabled again after serviceDisconnect. Data-change callbacks post a
 * message to the handler, and the handler re-reads the service state into the boxes through
 * updateState. User toggles go the other way, through an edit and commit or through
 * setFavouriteEnabled.
 */
package org.telvolor.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import org.telvolor.android.R;
import org.telvolor.client.CategoryService;
import org.telvolor.client.Client;
import org.telvolor.client.ServiceCenter;
import org.telvolor.data.CategoryItem;

public class CategoryBar extends FrameLayout implements Client, org.telvolor.client.Callback<CategoryService>,
        CompoundButton.OnCheckedChangeListener {

    private CheckBox dog;
    private CheckBox cat;
    private CheckBox other;
    private CheckBox fav;
    private CategoryService categoryService;

    /**
     * True only while updateState pushes service values into the boxes, so onCheckedChanged
     * ignores those programmatic changes instead of writing them back to the service.
     */
    private boolean isChanging;

 // handler messages
    private static final int STATUS_CHANGED = 1;

    public CategoryBar(Context context) {
        super(context);
    }

    public CategoryBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CategoryBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The boxes start disabled and are enabled only when a service is attached; all four ids
        // must be present in the inflated layout.
        super.onFinishInflate();
        dog = (CheckBox) findViewById(R.id.category_dog);
        dog.setEnabled(false);
        dog.setOnCheckedChangeListener(this);
        cat = (CheckBox) findViewById(R.id.category_cat);
        cat.setEnabled(false);
        cat.setOnCheckedChangeListener(this);
        other = (CheckBox) findViewById(R.id.category_other);
        other.setEnabled(false);
        other.setOnCheckedChangeListener(this);
        fav = (CheckBox) findViewById(R.id.category_favourite);
        fav.setEnabled(false);
        fav.setOnCheckedChangeListener(this);
    }

    public void serviceConnect(ServiceCenter services) {
        categoryService = services.getCategoryService();
        // Registers for changes first, then syncs the boxes at once so they reflect current state
        // without waiting for a callback.
        categoryService.addOnDataChangedListener(this, false);
        updateState();
    }

    public void serviceDisconnect() {
        // Assumes serviceConnect ran before, since the stored service is dereferenced here.
        categoryService.removeOnDataChangedListener(this);
        categoryService = null;
        updateState();
    }

    protected void updateState() {
        if (categoryService == null) {
            dog.setEnabled(false);
            cat.setEnabled(false);
            other.setEnabled(false);
            fav.setEnabled(false);
        } else {
            dog.setEnabled(true);
            cat.setEnabled(true);
            other.setEnabled(true);
            fav.setEnabled(true);
            isChanging = true;
            // Edit slots 0, 1 and 2 map to dog, cat and other, the same indexes onCheckedChanged
            // uses when writing back.
            CategoryService.CategoryItemEdit edit = categoryService.edit();
            dog.setChecked(edit.get(0).enabled());
            cat.setChecked(edit.get(1).enabled());
            other.setChecked(edit.get(2).enabled());
            fav.setChecked(categoryService.isFavouriteEnabled());
            isChanging = false;
        }
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChanging) { return; }

        if (categoryService == null) { return; }

        int index = -1;
        if (buttonView == dog) {
            index = 0;
        } else if (buttonView == cat) {
            index = 1;
        } else if (buttonView == other) {
            index = 2;
        }

        if (index != -1) {
            CategoryService.CategoryItemEdit edit = categoryService.edit();
            CategoryItem ci = edit.get(index);
            // Writes the negation of the stored flag rather than isChecked, copying category and
            // pin colour unchanged, then commits the edit.
            CategoryItem newItem = new CategoryItem(ci.category(), !ci.enabled(), ci.pinColor());
            edit.put(index, newItem).commit();
        } else if (buttonView == fav) {
            categoryService.setFavouriteEnabled(isChecked);
        }
    }

    public void call(String key, CategoryService val) {
        // The callback may arrive on any thread, so it is routed through the handler, which runs
        // updateState on the thread that constructed this view.
        handler.sendEmptyMessage(STATUS_CHANGED);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case STATUS_CHANGED:
                updateState();
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };
}
