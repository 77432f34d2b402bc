/*
 * Robolectric shadows that hand Activity's managed-dialog calls and the tab classes back to the
 * framework's own code. Dialogs routes showDialog, dismissDialog and removeDialog through a
 * reflector whose @Direct methods call the real Activity methods instead of the shadowed ones.
 * Group and Tabs inherit that behaviour. Host and Spec are empty shadows, so the code of TabHost
 * and its specs runs as written.
 */
package org.telvolor;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Host setup for every Robolectric run (registered in robolectric.properties): lets Android's own
 * managed dialogs and tab screens run where Robolectric's shadows behave otherwise.
 */
public final class FrameworkShadows {
    private FrameworkShadows() {
    }

    /**
     * Managed dialogs as the framework runs them: Robolectric's ShadowActivity calls onPrepareDialog
     * before the dialog has built its content, so AccountActivity's findViewById there got null.
     */
    @Implements(Activity.class)
    public static class Dialogs extends ShadowActivity {
        @RealObject private Activity real;

        /**
         * The one-argument form goes through the two-argument one, so both reach the framework
         * with a null Bundle.
         */
        @Implementation protected void showDialog(int id) { showDialog(id, null); }
        @Implementation protected boolean showDialog(int id, Bundle args) { return direct().showDialog(id, args); }
        @Implementation protected void dismissDialog(int id) { direct().dismissDialog(id); }
        @Implementation protected void removeDialog(int id) { direct().removeDialog(id); }

        /**
         * Builds a new reflector proxy on each call, bound to the real Activity this shadow
         * belongs to.
         */
        private Frame direct() { return Reflector.reflector(Frame.class, real); }

        @ForType(Activity.class)
        interface Frame {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void dismissDialog(int id);
            @Direct void removeDialog(int id);
        }
    }

    /*
     * Tab screens: Robolectric's own shadows hand out a TabHost that is not in the window, so
     * these replace them with shadows that leave the framework's code to run.
     */

    @Implements(ActivityGroup.class)
    public static class Group extends Dialogs {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Group {
    }

    /**
     * Extends ShadowViewGroup rather than replacing it, so view-group behaviour stays shadowed
     * while TabHost's own methods run.
     */
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
