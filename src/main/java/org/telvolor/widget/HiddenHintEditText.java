/*
 * An EditText that swaps its hint for the hiddenHint attribute while focused in landscape with the
 * hardware keyboard hidden, and puts the saved hint back when focus leaves. The check is skipped
 * when AndroidUtils.beforeCupcake is true.
 */
package org.telvolor.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import java.lang.reflect.Field;

import org.telvolor.android.R;
import org.telvolor.utils.AndroidUtils;

public class HiddenHintEditText extends EditText {

    /**
     * Read from the first attribute of the HiddenHintEditText styleable; it stays null when the
     * one-argument constructor is used.
     */
    private CharSequence hiddenHint;
    /**
     * The hint that was showing when focus arrived, restored when focus leaves.
     */
    private CharSequence savedHint;
    
    public HiddenHintEditText(Context context) {
        super(context);
    }
    
    public HiddenHintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.HiddenHintEditText);
        hiddenHint = a.getText(0);
        a.recycle();
    }
    
    public HiddenHintEditText(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.HiddenHintEditText);
        hiddenHint = a.getText(0);
        a.recycle();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
            Rect previouslyFocusedRect) {
        if (!AndroidUtils.beforeCupcake()) {
            Configuration cfg = getResources().getConfiguration();
            if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Defaults to hidden, so if reflection fails the hint is still swapped.
                int i = Configuration.HARDKEYBOARDHIDDEN_YES;
                // read by reflection, the field is missing on older platforms
                try {
                Field f = Configuration.class.getField(
                        "hardKeyboardHidden");
                i = f.getInt(cfg);
                } catch (Exception e) {
                }
                if (i == Configuration.HARDKEYBOARDHIDDEN_YES) {
                    if (focused) {
                        // Saved only on gaining focus, so losing focus restores the hint from
                        // before the matching gain.
                        savedHint = getHint();
                        setHint(hiddenHint);
                    } else {
                        setHint(savedHint);
                    }
                }
            }
        }
        // The hint is changed before the base class handles the focus change.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

}
