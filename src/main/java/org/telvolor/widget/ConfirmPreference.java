/*
 * Gives a settings screen an action that needs confirmation. setOnConfirmListener stores the
 * callback, and when the dialog closes only a positive result calls it with this preference.
 */
package org.telvolor.widget;

import android.content.Context;
import android.preference.DialogPreference;

/**
 * A preference that asks for confirmation in an OK/Cancel dialog and runs its listener only when
 * the user confirms. It stores no value itself.
 */
public class ConfirmPreference extends DialogPreference {
    private OnPreferenceClickListener mOnConfirmListener;

    public ConfirmPreference(Context context) {
        super(context, null);
    }

    public void setOnConfirmListener(OnPreferenceClickListener listener) {
        mOnConfirmListener = listener;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The base class is told of every close first, whatever the result.
        super.onDialogClosed(positiveResult);
        if (positiveResult && mOnConfirmListener != null) {
            mOnConfirmListener.onPreferenceClick(this);
        }
    }
}
