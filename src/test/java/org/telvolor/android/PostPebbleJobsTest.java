/*
 * Runs PostPebble's posting flow inside Robolectric. Helper methods build each screen, press its
 * buttons and answer each started activity through receiveResult, in place of the profile editor,
 * location picker, camera, gallery and crop apps. The app's PostPebbleService keeps the draft and
 * its ImageList between screens and across an AppHost stop and start, and the tests read it to
 * check what each step left. The usual chain is signup, compose, postNow and posted, after which
 * onServer fetches the pebble back from the server. There is no @Before: each test calls
 * AppHost.start itself, some after seeding preferences or images, and idle() lets 200 ms pass
 * after each step.
 */
package org.telvolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.http.client.HttpClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.telvolor.AppHost;
import org.telvolor.client.PostPebbleService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.client.impl.AccountServiceImpl;
import org.telvolor.client.impl.ServiceCenterImpl;
import org.telvolor.common.Defs;
import org.telvolor.data.Pebble;
import org.telvolor.maps.PinOverlay;
import org.telvolor.net.AccountServer;
import org.telvolor.utils.ShareUrlHelper;

/**
 * PostPebble's jobs, from the map's menu or the detail's through its own screens (EditProfile for
 * the profile) to the stub server and back. The answers of the camera, gallery and crop apps and
 * of PickLocation (PickLocationTest) are handed in as results.
 */
@RunWith(RobolectricTestRunner.class)
public class PostPebbleJobsTest {

    /**
     * Tests start the app themselves, one of them twice, so only the stop is shared.
     */
    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void pebbleWithTwoPhotosIsPostedAndComesBackOnTheMapAndInItsDetail() throws Exception {
        // not a first start: no welcome dialog over the map
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit().putInt("versionCode", 184).commit();
        ServiceCenter sc = AppHost.start();
        // Signed in first, so PostPebble does not open with the login recommendation that
        // loginIsRecommendedOnceInThreeHours shows.
        signup(sc);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        shadowOf(main).clickMenuItem(R.string.post_pebble);
        // The menu starts PostPebble for a result; this same request intent is later answered with
        // the post's result.
        Intent start = shadowOf(main).getNextStartedActivityForResult().intent;
        // A copy of the request. PostPebble writes the posted pebble onto its own intent, and the
        // copy keeps that change off the intent handed back at receiveResult.
        PostPebble post = compose(new Intent(start), "Rex");
        assertEquals("Rex", ((TextView) post.findViewById(R.id.post_name)).getText().toString());
        // Add image opens the four-entry chooser, and entry 2 is the gallery for pictures.
        // Answering it with b.jpg makes two images with the main photo.
        post.findViewById(R.id.post_add_image).performClick();
        pick(post, 2, image("b.jpg")); // camera, video camera, pictures, videos
        assertEquals(2, sc.getPostPebbleService().images().size());
        Pebble posted = posted(postNow(post));
        assertNotNull(posted.uuid());
        assertEquals("Main St, Tulsa", posted.address());
        assertEquals(null, sc.getPostPebbleService().getPebble()); // the draft is gone

        shadowOf(main).receiveResult(start, PostPebble.RESULT_POSTED, shadowOf(post).getResultIntent());
        // A one-slot array, because the lambda may only capture effectively final locals, lets it
        // hand the found pin out.
        Pebble[] pin = new Pebble[1];
        View screen = main.getWindow().getDecorView();
        // Each poll draws the whole window into this canvas, so the map lays out its pins, then
        // looks for the posted pebble and checks it is the selected one.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        assertTrue(AppHost.waitFor(() -> {
            screen.draw(canvas);
            pin[0] = find(main.mMap.pinOverlay(), posted);
            return pin[0] != null && posted.equals(main.mMap.pinOverlay().selectedPebble());
        }, 20000));
        // The overlay's copy of the pebble carries both images.
        assertEquals(2, pin[0].medias().size());

        // The detail is built from the pin's pebble, as the map would open it.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(Defs.DETAIL).putExtra(DetailActivity.PEBBLE, pin[0])).setup().get();
        idle();
        assertEquals("Rex", ((TextView) detail.getTabHost().getCurrentView().findViewById(R.id.detail_name)).getText().toString());
    }

    @Test
    public void postedPebbleIsEditedThenDeletedFromItsDetail() throws Exception {
        ServiceCenter sc = AppHost.start();
        signup(sc);
        Pebble posted = posted(postNow(compose(new Intent(Defs.POST_PEBBLE), "Rex")));
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(Defs.DETAIL).putExtra(DetailActivity.PEBBLE, posted)).setup().get();
        idle();
        // Edit finishes the detail with RESULT_EDIT. The caller then opens PostPebble, done here
        // by hand with a plain intent.
        detail.onOptionsItemSelected(new RoboMenuItem(R.string.detail_menu_edit));
        assertEquals(MainActivity.RESULT_EDIT, shadowOf((Activity) detail).getResultCode());

        // A plain start loads the pebble being edited: the title reads as an edit and the form
        // holds the posted title.
        PostPebble edit = Robolectric.buildActivity(PostPebble.class, new Intent(Defs.POST_PEBBLE)).setup().get();
        idle();
        assertEquals(edit.getString(R.string.post_pebble_edit), edit.getTitle().toString());
        assertEquals("Good dog", ((TextView) edit.findViewById(R.id.post_title)).getText().toString());
        ((TextView) edit.findViewById(R.id.post_story)).setText("He fetches sticks.");
        Pebble edited = posted(postNow(edit));
        // Editing keeps the uuid. The server copy ends with the new story and still holds only the
        // main photo.
        assertEquals(posted.uuid(), edited.uuid());
        Pebble stored = onServer(sc, edited);
        assertTrue(stored.detail(), stored.detail().endsWith("He fetches sticks."));
        assertEquals(1, stored.medias().size());

        detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(Defs.DETAIL).putExtra(DetailActivity.PEBBLE, edited)).setup().get();
        idle();
        detail.onOptionsItemSelected(new RoboMenuItem(R.string.detail_menu_delete));
        // Confirm on the delete dialog. The delete runs in the background, so the test waits for
        // the detail to finish.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(detail::isFinishing, 10000));
        assertEquals(MainActivity.RESULT_DELETED, shadowOf((Activity) detail).getResultCode());
        // onServer returns null for a pebble the server no longer knows.
        assertEquals(null, onServer(sc, edited));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo file is decoded as a phone decodes it
    public void takesTheMainPhotoWithTheCameraAndCropsIt() throws Exception {
        PostPebbleService.ImageList images = AppHost.start().getPostPebbleService().images();
        // Registers MediaScanner under the media store's authority, so the scan made of the
        // camera's output file answers with that file's Uri.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        PostPebble post = Robolectric.buildActivity(PostPebble.class, new Intent(Defs.POST_PEBBLE)).setup().get();
        idle();
        // With no main photo yet, the chooser has two entries and entry 0 is the camera.
        post.findViewById(R.id.post_image0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // camera, pictures
        Intent camera = shadowOf(post).getNextStartedActivityForResult().intent;
        // The camera app writes the photo where it was asked to and answers without data.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 60 × 40 JPEG is written at the EXTRA_OUTPUT path, as a camera app would, and the
        // result carries no data, so PostPebble must find the photo through that path.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
        shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(out, images.get(0));

        // With a photo in place, the chooser gains a crop entry at the front, so entry 0 is now
        // crop.
        post.findViewById(R.id.post_image0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // crop, camera, pictures
        Intent crop = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(3, crop.getIntExtra("aspectX", 0)); // a landscape photo is cut 3:2
        // The crop app answers with a bitmap in the data extra. PostPebble writes it to a new file
        // that becomes image 0, while the camera file stays recorded as the original.
        shadowOf(post).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));
        assertTrue(new File(images.get(0).getPath()).exists());
        assertEquals(out, images.getOriginal(0)); // a later crop starts again from the photo
    }

    @Test
    public void discardDropsTheDraft() throws Exception {
        ServiceCenter sc = AppHost.start();
        PostPebble post = compose(new Intent(Defs.POST_PEBBLE), "Rex");
        // Discard cancels the screen and empties both the draft and its image list in the service.
        post.onOptionsItemSelected(new RoboMenuItem(R.string.post_discard));
        assertTrue(post.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(post).getResultCode());
        assertEquals(null, sc.getPostPebbleService().getPebble());
        assertEquals(0, sc.getPostPebbleService().images().size());
    }

    @Test
    public void draftIsKeptAcrossRestarts() throws Exception {
        AppHost.start();
        PostPebble post = compose(new Intent(Defs.POST_PEBBLE), "Rex");
        ((TextView) post.findViewById(R.id.post_story)).setText("Loves the park.");
        // Called by hand so the pause work runs before AppHost stops; the restart below then shows
        // the draft survived the stop.
        post.onPause();
        AppHost.stop();
        ServiceCenter sc = AppHost.start(); // a new process: the service reads the draft back

        // A plain start fills the form from the draft: profile name, title, story, address and the
        // one main photo.
        PostPebble again = Robolectric.buildActivity(PostPebble.class, new Intent(Defs.POST_PEBBLE)).setup().get();
        idle();
        assertEquals("Rex", ((TextView) again.findViewById(R.id.post_name)).getText().toString());
        assertEquals("Good dog", ((TextView) again.findViewById(R.id.post_title)).getText().toString());
        assertEquals("Loves the park.", ((TextView) again.findViewById(R.id.post_story)).getText().toString());
        assertEquals("Main St, Tulsa", ((TextView) again.findViewById(R.id.post_address)).getText().toString());
        assertEquals(1, sc.getPostPebbleService().images().size());
    }

    @Test
    public void loginIsRecommendedOnceInThreeHours() throws Exception {
        AppHost.start();
        // Not signed in, so the first PostPebble opens the login recommendation, and its OK starts
        // LOGIN.
        Robolectric.buildActivity(PostPebble.class, new Intent(Defs.POST_PEBBLE)).setup();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_recommanded_title),
                shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Defs.LOGIN.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // Cleared so the check below sees only dialogs from the second start, which comes right
        // after the first and shows none.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(PostPebble.class, new Intent(Defs.POST_PEBBLE)).setup();
        idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void incompleteFormIsNotPosted() throws Exception {
        PostPebbleService service = AppHost.start().getPostPebbleService();
        PostPebble post = Robolectric.buildActivity(PostPebble.class, new Intent(Defs.POST_PEBBLE)).setup().get();
        idle();
        // Startup dialogs are cleared, so a null after Post proves no confirmation dialog was
        // shown.
        ShadowAlertDialog.reset();
        post.onOptionsItemSelected(new RoboMenuItem(R.string.post_post));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // Each missing part is flagged on its own field: the main photo's hint shows, and the
        // profile and address fields carry errors.
        assertEquals(View.VISIBLE, post.findViewById(R.id.post_image0_text).getVisibility());
        assertEquals(post.getString(R.string.post_invalid_profile),
                ((TextView) post.findViewById(R.id.post_edit_profile)).getError().toString());
        assertEquals(post.getString(R.string.post_invalid_location),
                ((TextView) post.findViewById(R.id.post_address)).getError().toString());

        // The service turns down the untitled draft too, and is free again afterwards.
        assertEquals(-1, service.postPebble((k, v) -> { }).resultCode());
        // The callback given to postPebble ignores every report, so only the returned result code
        // is checked.
        assertTrue(service.clean());
    }

    @Test
    public void profileOffersTheBreedsOfTheCheckedCategoryAndNeedsAName() throws Exception {
        AppHost.start();
        EditProfile profile = Robolectric.buildActivity(EditProfile.class,
                new Intent(RuntimeEnvironment.getApplication(), EditProfile.class)).setup().get();
        idle();
        // The cat category is checked before the kind list opens, so the list holds that
        // category's breeds.
        profile.findViewById(R.id.post_cat).performClick();
        profile.findViewById(R.id.post_choose_kind).performClick();
        AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
        String[] cats = profile.getResources().getStringArray(R.array.breed_cat_list);
        assertEquals(cats.length + 1, kinds.getListView().getAdapter().getCount()); // and "" to type one
        // Item 1 of the dialog comes back as cats[1], the KIND extra checked below.
        shadowOf(kinds).clickOnItem(1);
        TextView name = (TextView) profile.findViewById(R.id.post_name);

        // OK with an empty name sets the name error and keeps the screen open. With a name, OK
        // finishes with RESULT_OK and the category, kind and name extras.
        profile.findViewById(R.id.btn_ok).performClick();
        assertEquals(profile.getString(R.string.post_invalid_name), name.getError().toString());
        assertFalse(profile.isFinishing());
        name.setText("Mia");
        profile.findViewById(R.id.btn_ok).performClick();
        Intent result = shadowOf(profile).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertEquals(49150, result.getIntExtra(EditProfile.CATEGORY, 0));
        assertEquals(cats[1], result.getStringExtra(EditProfile.KIND));
        assertEquals("Mia", result.getStringExtra(EditProfile.NAME));
    }

    @Test
    public void attachmentsAreCheckedBeforeTheyAreTaken() throws Exception {
        PostPebbleService.ImageList images = AppHost.start().getPostPebbleService().images();
        // Sixteen images go straight into the service's list without the chooser. File 3 is then
        // deleted so that it is found missing when the screen starts.
        for (int i = 0; i < 16; i++) {
            images.add(i, image("i" + i + ".jpg"));
        }
        new File(images.get(3).getPath()).delete();
        PostPebble post = Robolectric.buildActivity(PostPebble.class, new Intent(Defs.POST_PEBBLE)).setup().get();
        idle();
        // A file deleted meanwhile is dropped when the screen comes back.
        assertEquals(15, images.size());
        assertEquals(post.getString(R.string.post_image_missing), message());

        // Back to 16 images, so the add button now answers with the too-many message.
        images.add(15, image("i16.jpg"));
        post.findViewById(R.id.post_add_image).performClick();
        assertEquals(post.getString(R.string.post_too_much_images), message());

        // Back to 15, then a video Uri whose stream reports 12345678 available bytes while holding
        // none.
        images.remove(15);
        Uri big = Uri.parse("content://media/external/video/media/9");
        shadowOf(post.getContentResolver()).registerInputStreamSupplier(big, () -> new ByteArrayInputStream(new byte[0]) {
            @Override
            public int available() {
                return 12345678;
            }
        });
        post.findViewById(R.id.post_add_image).performClick();
        pick(post, 3, big); // camera, video camera, pictures, videos
        // 12345678 bytes is 12.345678 million bytes, shown as 12.34 in the message. The video is
        // not added, leaving 15.
        assertEquals(post.getString(R.string.attach_video_too_big).replace("%1", "12.34"), message());
        assertEquals(15, images.size());
    }

    /**
     * Text of the newest AlertDialog's message.
     */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The device's media store as far as a camera intent needs it: Android has the file of
     * EXTRA_OUTPUT scanned by it, and this one hands the file's Uri back as it is.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // The path argument becomes a file Uri under EXTRA_STREAM; the provider's other
            // operations return null or 0.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Pebble find(PinOverlay pins, Pebble p) {
        // pebbles() is read under the overlay's read lock, so indexOf and get see the same list.
        // equals finds the overlay's own instance, and that instance is returned.
        pins.pebblesLock.readLock().lock();
        try {
            int i = pins.pebbles().indexOf(p);
            return i < 0 ? null : pins.pebbles().get(i);
        } finally {
            pins.pebblesLock.readLock().unlock();
        }
    }

    /** The pebble as the server has it now, fetched with the app's PebbleServer; null once gone. */
    public static Pebble onServer(ServiceCenter sc, Pebble p) {
        HttpClient http = AppHost.http();
        try {
            // One share id, built from tile, category and uuid, asks for exactly this pebble.
            Pebble[] found = ((ServiceCenterImpl) sc).getPebbleServer().list(http,
                    new String[] { ShareUrlHelper.encodeShid(p.tileId(), p.categoryId(), p.uuid()) }, null).pebbles;
            // A pebble the server does not know comes back as a stand-in with createTime -1.
            return found[0].createTime() < 0 ? null : found[0];
        } finally {
            // The connection manager is shut down whether the lookup returns or throws.
            http.getConnectionManager().shutdown();
        }
    }

    /** Fills a new post through the screens: profile, place, main photo from the gallery, title. */
    public static PostPebble compose(Intent start, String name) throws Exception {
        // Each step clicks a field, takes the activity that click started and answers it, so every
        // answer goes to the request PostPebble made.
        PostPebble post = Robolectric.buildActivity(PostPebble.class, start).setup().get();
        idle();
        post.findViewById(R.id.post_edit_profile).performClick();
        Intent edit = shadowOf(post).getNextStartedActivityForResult().intent;
        // EditProfile is built from the request itself, and its result is fed back with
        // receiveResult.
        EditProfile profile = Robolectric.buildActivity(EditProfile.class, edit).setup().get();
        ((TextView) profile.findViewById(R.id.post_name)).setText(name);
        profile.findViewById(R.id.btn_ok).performClick();
        shadowOf(post).receiveResult(edit, Activity.RESULT_OK, shadowOf(profile).getResultIntent());

        post.findViewById(R.id.post_address).performClick();
        // The address click starts PickLocation, which is answered directly with a point and an
        // address line.
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("latitude", 36150000).putExtra("longitude", -95990000).putExtra("address", "Main St, Tulsa"));
        post.findViewById(R.id.post_image0).performClick();
        pick(post, 1, image(name + ".jpg")); // camera, pictures
        ((TextView) post.findViewById(R.id.post_title)).setText("Good dog");
        return post;
    }

    /** Picks an entry of the chooser on screen and answers the activity it starts with a Uri. */
    public static void pick(PostPebble post, int item, Uri picked) {
        // Indexes follow the chooser currently shown, whose entries differ with what the post
        // already holds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
    }

    /** Menu Post, then Continue on the parental warning. */
    public static PostPebble postNow(PostPebble post) {
        post.onOptionsItemSelected(new RoboMenuItem(R.string.post_post));
        click(DialogInterface.BUTTON_POSITIVE);
        return post;
    }

    /** Waits for the success dialog, confirms it and returns the pebble PostPebble hands back. */
    public static Pebble posted(PostPebble post) {
        // PostPebble puts the posted pebble on its own intent when the upload succeeds; the wait
        // polls for that extra for up to 20 seconds.
        assertTrue(AppHost.waitFor(() -> post.getIntent().hasExtra(PostPebble.POSTED_PEBBLE), 20000));
        // Confirming the success dialog finishes the screen with RESULT_POSTED and the same pebble
        // in the result.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PostPebble.RESULT_POSTED, shadowOf(post).getResultCode());
        return shadowOf(post).getResultIntent().getParcelableExtra(PostPebble.POSTED_PEBBLE);
    }

    /**
     * Takes the newest dialog of any kind as an AlertDialog, presses the button, then idles so the
     * work it starts can run.
     */
    public static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    public static void idle() {
        // The condition never holds, so this always spends the full 200 ms in AppHost.waitFor.
        AppHost.waitFor(() -> false, 200);
    }

    public static void signup(ServiceCenter sc) {
        // Eight characters of a random UUID keep each run's account name new, and the e-mail
        // address follows it.
        String name = "u" + UUID.randomUUID().toString().substring(0, 8);
        AccountServer.SessionResult[] r = new AccountServer.SessionResult[1];
        ((AccountServiceImpl) sc.getAccountService()).signup(name, "secret", name + "@example.com", (k, v) -> r[0] = v);
        // The callback stores the session result, and its arrival ends the wait; errorReason
        // explains a failed signup.
        assertTrue(AppHost.waitFor(() -> r[0] != null, 10000));
        assertTrue(r[0].errorReason, r[0].success);
    }

    public static Uri image(String name) throws Exception {
        // A 40 × 30 all-black JPEG in the cache directory; the same name writes over the same
        // file.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return Uri.fromFile(f);
    }
}
