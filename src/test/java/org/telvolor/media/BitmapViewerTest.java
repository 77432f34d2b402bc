/*
 * A Robolectric test of BitmapViewer opened from PostPebble's gallery. It fills the post service's
 * image list with three images, launches PostPebble and takes the viewer intent that a gallery
 * click starts. From a copy of that intent it builds the viewer, swipes its flipper, captions the
 * shown image and removes it. The viewer's result is fed back into PostPebble and the shared image
 * list is checked. Destroying the viewer must unbind its service connection. The click, idle and
 * image helpers come from PostPebbleJobsTest.
 */
package org.telvolor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telvolor.android.PostPebbleJobsTest.click;
import static org.telvolor.android.PostPebbleJobsTest.idle;
import static org.telvolor.android.PostPebbleJobsTest.image;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.telvolor.AppHost;
import org.telvolor.android.PostPebble;
import org.telvolor.android.R;
import org.telvolor.client.PostPebbleService;
import org.telvolor.common.Defs;
import org.telvolor.widget.Flipper;
import org.telvolor.widget.FullsizeEditImageView;

/**
 * BitmapViewer as PostPebble opens it from its gallery strip: flip through the post's media,
 * caption one, and remove or crop one through the result.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapViewerTest {

    @After
    public void tearDown() {
        // AppHost is started inside the test itself, so only the stop is needed here.
        AppHost.stop();
    }

    @Test
    public void flipsCaptionsAndRemovesAnImageOfThePost() throws Exception {
        PostPebbleService.ImageList images = AppHost.start().getPostPebbleService().images();
        for (int i = 0; i < 3; i++) {
            // Adds each image at its own index, 0 to 2, so the list starts with three entries.
            images.add(i, image("v" + i + ".jpg"));
        }
        PostPebble post = Robolectric.buildActivity(PostPebble.class, new Intent(Defs.POST_PEBBLE)).setup().get();
        idle();
        Gallery gallery = (Gallery) post.findViewById(R.id.post_gallery);
        // Gallery position 0 opens the viewer on item 1, as the first assertion on the flipper
        // expects.
        gallery.performItemClick(gallery.getChildAt(0), 0, 0);
        Intent view = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(Defs.BITMAP_VIEWER.getAction(), view.getAction());

        // Uses a copy of the intent PostPebble requested, as the system would deliver it.
        ActivityController<BitmapViewer> controller = Robolectric.buildActivity(BitmapViewer.class, new Intent(view)).setup();
        BitmapViewer viewer = controller.get();
        idle();
        @SuppressWarnings("unchecked")
        Flipper<Integer> flipper = (Flipper<Integer>) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Integer.valueOf(1), flipper.getCurrentItem());
        assertEquals(3, flipper.getChildCount()); // item 1 and both neighbours

        // A right-to-left drag moves the flipper forward one item.
        swipe(flipper, 0.8f, 0.2f);
        assertEquals(Integer.valueOf(2), flipper.getCurrentItem());
        assertEquals(2, flipper.getChildCount()); // the last item has no next one

        viewer.onOptionsItemSelected(new RoboMenuItem(R.string.post_add_caption));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.text1)).setText("Fetch!");
        click(DialogInterface.BUTTON_POSITIVE);
        // The caption is stored in the post service's shared list, not only in the viewer.
        assertEquals("Fetch!", images.getCaption(2));
        assertTrue(shown(flipper, 2).hasCaption());

        viewer.onOptionsItemSelected(new RoboMenuItem(R.string.post_remove_image));
        // Removing the image finishes the viewer with RESULT_DELETE, which only takes effect once
        // PostPebble receives it.
        assertEquals(BitmapViewer.RESULT_DELETE, shadowOf(viewer).getResultCode());
        shadowOf(post).receiveResult(view, BitmapViewer.RESULT_DELETE, shadowOf(viewer).getResultIntent());
        // Three images minus the removed one leaves two.
        assertEquals(2, images.size());
        // Index 1 was never captioned, so its caption stays null.
        assertEquals(null, images.getCaption(1));

        controller.pause().stop().destroy();
        // After destroy, the viewer's own connection must appear among those unbound.
        assertTrue(shadowOf(viewer.getApplication()).getUnboundServiceConnections().contains(viewer.mConnection));
    }

    /**
     * Returns the flipper child showing the given image index, or null when that item is not
     * loaded.
     */
    private static FullsizeEditImageView shown(Flipper<Integer> flipper, int index) {
        for (int i = 0; i < flipper.getChildCount(); i++) {
            FullsizeEditImageView v = (FullsizeEditImageView) flipper.getChildAt(i);
            if (v.getIndex() == index) return v;
        }
        return null;
    }

    private static void swipe(View v, float fromX, float toX) {
        // Down, two moves and up are 50 ms apart at the view's vertical centre. On a 480 px wide
        // view, fromX 0.8 and toX 0.2 give x positions of 384, 240 and 96.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * fromX, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, v.getWidth() * (fromX + toX) / 2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, v.getWidth() * toX, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, v.getWidth() * toX, y, 0));
    }
}
