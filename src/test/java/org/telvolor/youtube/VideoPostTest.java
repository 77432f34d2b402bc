/*
 * Drives a post with a video from start to end. setUp starts the app, signs up, makes the video
 * URI readable as 30000 zero bytes, and composes and sends a post with it. The upload then opens
 * YoutubeAccountActivity once per question, first about Wi-Fi and then about an own account, and
 * each test answers in that order. open() catches each started intent and builds the activity from
 * it, answer() presses a dialog button, and assertVideoPosted checks that the post's second media
 * is a YouTube link the server also holds and that the video is available.
 */
package org.telvolor.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telvolor.android.PostPebbleJobsTest.click;
import static org.telvolor.android.PostPebbleJobsTest.compose;
import static org.telvolor.android.PostPebbleJobsTest.idle;
import static org.telvolor.android.PostPebbleJobsTest.onServer;
import static org.telvolor.android.PostPebbleJobsTest.pick;
import static org.telvolor.android.PostPebbleJobsTest.postNow;
import static org.telvolor.android.PostPebbleJobsTest.posted;
import static org.telvolor.android.PostPebbleJobsTest.signup;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telvolor.AppHost;
import org.telvolor.android.PostPebble;
import org.telvolor.android.R;
import org.telvolor.client.ServiceCenter;
import org.telvolor.common.Defs;
import org.telvolor.data.Media;
import org.telvolor.data.Pebble;

/**
 * A post with a video: the video goes to YouTube by the app's proxy or with the user's own
 * account, asked for by YoutubeAccountActivity, while the post waits (off Wi-Fi, as the test host
 * is).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPostTest {
    private static final Uri VIDEO = Uri.parse("content://media/external/video/media/7");

    private ServiceCenter sc;
    private PostPebble post;

    @Before
    public void setUp() throws Exception {
        sc = AppHost.start();
        signup(sc);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(VIDEO, () -> new ByteArrayInputStream(new byte[30000]));
        post = compose(new Intent(Defs.POST_PEBBLE), "Bella");
        post.findViewById(R.id.post_add_image).performClick();
        pick(post, 3, VIDEO); // camera, video camera, pictures, videos
        postNow(post);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void videoGoesByTheProxyWithoutOwnAccount() {
        answer(Defs.YOUTUBE_WIFI_LOCK, DialogInterface.BUTTON_POSITIVE); // upload over the mobile network
        // No to an own account sends the video through the proxy.
        answer(Defs.YOUTUBE_USE_OWN_ACCOUNT, DialogInterface.BUTTON_NEGATIVE);
        assertVideoPosted(posted(post));
    }

    @Test
    public void videoGoesWithTheOwnAccountItLogsInWith() {
        answer(Defs.YOUTUBE_WIFI_LOCK, DialogInterface.BUTTON_POSITIVE);
        answer(Defs.YOUTUBE_USE_OWN_ACCOUNT, DialogInterface.BUTTON_POSITIVE);
        YoutubeAccountActivity login = open(Defs.YOUTUBE_LOGIN);
        // Yes opens the login screen, whose latest dialog takes the credentials.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.username)).setText("pat@example.com");
        ((TextView) dialog.findViewById(R.id.password)).setText("pw");
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());

        assertVideoPosted(posted(post));
        // A successful login stores the username in the youtube preferences.
        assertEquals("pat@example.com", RuntimeEnvironment.getApplication()
                .getSharedPreferences("youtube", Context.MODE_PRIVATE).getString("user", null));
    }

    @Test
    public void noToTheWifiQuestionCancelsThePost() {
        answer(Defs.YOUTUBE_WIFI_LOCK, DialogInterface.BUTTON_NEGATIVE);
        // Refusing the mobile network ends with the post-cancelled toast, polled for up to 10 s.
        assertTrue(AppHost.waitFor(() -> post.getString(R.string.post_canceled).equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    private void assertVideoPosted(Pebble posted) {
        // The video is the second of the two media.
        assertEquals(2, posted.medias().size());
        Media video = posted.medias().get(1);
        assertTrue(video.url(), YoutubeHelper.isYoutubeLink(video.url()));
        // The server's copy of the post must carry the same link.
        assertEquals(video.url(), onServer(sc, posted).medias().get(1).url());
        // A one-element array holds the callback's result, since a lambda cannot assign a local.
        YoutubeVideoStatus[] status = new YoutubeVideoStatus[1];
        sc.getYoutubeService().getVideoStatus(YoutubeHelper.parseVideoId(video.url()), (k, v) -> status[0] = v);
        assertTrue(AppHost.waitFor(() -> status[0] != null, 10000));
        assertTrue(status[0].available);
    }

    /** Waits for the upload to ask its question and answers it with a button of the dialog. */
    private static void answer(Intent question, int button) {
        YoutubeAccountActivity activity = open(question);
        click(button);
        assertTrue(activity.isFinishing());
    }

    private static YoutubeAccountActivity open(Intent question) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off Robolectric's queue, so it is kept in the
        // array as it is seen; polled for up to 10 s while the upload runs.
        assertTrue(AppHost.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
        assertEquals(question.getAction(), started[0].getAction());
        // Built from the very intent the app started, so it sees the same action and extras.
        YoutubeAccountActivity activity = Robolectric.buildActivity(YoutubeAccountActivity.class, started[0]).setup().get();
        idle();
        return activity;
    }
}
