/*
 * Screenshot harness that runs as a JUnit test. It starts the host service and seeds the stub
 * server with pebbles through the app's own upload and post clients. It then launches MainActivity
 * with the launcher intent and pumps the main looper, drawing the decor view into one bitmap,
 * until enough pins, thumbnails and gallery items appear or 30 s pass. After ten extra frames the
 * bitmap is written as a PNG. The qualifiers fix a 480x800 dp screen, and native graphics mode
 * makes the drawing produce real pixels.
 */
package org.telvolor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;

import com.google.android.maps.GeoPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.apache.http.client.HttpClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.telvolor.android.MainActivity;
import org.telvolor.android.R;
import org.telvolor.client.impl.ServiceCenterImpl;
import org.telvolor.data.Media;
import org.telvolor.data.Pebble;
import org.telvolor.data.Tile;
import org.telvolor.maps.PinOverlay;
import org.telvolor.net.ImageUploader;
import org.telvolor.net.PebbleServer;

/**
 * Starts the app as a phone's launcher would and writes a screenshot of the map screen to
 * target/screenshot.png. Not a test: run it with mvn -B -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @After
    public void stop() {
        // Destroys the service that start() created, even when the capture failed.
        AppHost.stop();
    }

    @Test
    public void start() throws Exception {
        ServiceCenterImpl services = (ServiceCenterImpl) AppHost.start();
        // The stub server starts empty: a few pebbles are posted through the app's own
        // PebbleServer (pictures through its ImageUploader) so that the map has pins to show.
        postPebbles(services);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        View screen = activity.getWindow().getDecorView();
        // Sized after setup(), so the decor view has already been laid out. The same bitmap is
        // redrawn every frame, so the last frame is the one saved.
        Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        PinOverlay pins = activity.mMap.pinOverlay();
        Gallery featured = (Gallery) activity.findViewById(R.id.gallery);
        // Runs the main looper and draws frames, as a screen would, until the service, the tiles,
        // the thumbnails and the featured strip have loaded (30 s at most).
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.draw(new Canvas(frame));
            // Stops early once there are at least 8 pins, 3 of them shown as previews, and 3
            // gallery children. Otherwise the loop runs to the 30 s deadline without failing.
            if (pins.pebbles().size() >= 8 && previews(pins) >= 3 && featured.getChildCount() >= 3) break;
            Thread.sleep(50);
        }
        // A few more frames for the last pictures.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.draw(new Canvas(frame));
            Thread.sleep(50);
        }

        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /**
     * Counts the pins the overlay shows as previews while holding pebblesLock's read lock, which
     * keeps its writers out for the length of the loop.
     */
    private static int previews(PinOverlay pins) {
        int n = 0;
        pins.pebblesLock.readLock().lock();
        try {
            for (Pebble p : pins.pebbles()) {
                if (pins.isPreview(p)) n++;
            }
        } finally {
            pins.pebblesLock.readLock().unlock();
        }
        return n;
    }

    private static void postPebbles(ServiceCenterImpl services) {
        HttpClient http = AppHost.http();
        // Latitude and longitude are in microdegrees, as GeoPoint takes them: 36149733 is
        // 36.149733 degrees.
        Object[][] pebbles = {
                // category, latitude, longitude, title, detail, picture colour (0: none)
                {45054, 36149733, -95993353, "Rex - Walk in the park", "Name:Rex\nKind:Beagle\n\nLoves the river trail.", Color.rgb(200, 140, 60)},
                {49150, 36160000, -95980000, "Mia - Sunny window", "Name:Mia\nKind:Tabby\n\nSleeps all day.", Color.rgb(120, 120, 200)},
                {53246, 36100000, -95950000, "Dog park", "Name:Riverside\n\nA fenced park for dogs.", 0},
                {45054, 37774929, -122419416, "Bella - Beach run", "Name:Bella\nKind:Labrador\n\nOcean Beach every morning.", Color.rgb(60, 160, 90)},
                {49150, 47606209, -122332071, "Luna - Rainy day", "Name:Luna\nKind:Siamese\n\nWatches the rain.", 0},
                {45054, 39739236, -104990251, "Max - Mountain hike", "Name:Max\nKind:Husky\n\nUp to the lake.", Color.rgb(210, 80, 80)},
                {53246, 41878114, -87629798, "Kiwi - Talking parrot", "Name:Kiwi\nKind:Parrot\n\nSays hello.", 0},
                {45054, 40714269, -74005973, "Charlie - City walk", "Name:Charlie\nKind:Poodle\n\nCentral Park loops.", 0},
                {49150, 42358431, -71059773, "Oliver - Harbour cat", "Name:Oliver\nKind:Maine Coon\n\nGreets the boats.", Color.rgb(230, 200, 70)},
                {53246, 29760427, -95369803, "Shelly - Garden turtle", "Name:Shelly\nKind:Turtle\n\nSlow and steady.", 0},
        };
        // Starting score. Each pebble with a picture raises it by 2, so the five pictured pebbles
        // get 12, 14, 16, 18 and 20, and no two scores are equal.
        int votes = 10;
        for (Object[] p : pebbles) {
            int category = (Integer) p[0];
            GeoPoint where = new GeoPoint((Integer) p[1], (Integer) p[2]);
            int color = (Integer) p[5];
            Media[] media = {};
            if (color != 0) {
                Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
                picture.eraseColor(color);
                // The picture is a 320x240 block of a single colour, uploaded for the tile holding
                // the point. A failed upload leaves the pebble without media instead of failing
                // the run.
                ImageUploader.UploadResult up = services.getImageUploader().upload(http, new Tile(where).id(), category, picture, null);
                if (up.success) media = new Media[] {new Media("", up.thmurl, up.url)};
            }
            Pebble pebble = new Pebble(null, 0, category, 0L, null, "Alice", null, null, null, null,
                    where, (String) p[3], (String) p[4], Arrays.asList(media), 0, 0);
            // The post result is only used to decide on a rating, so a failed post is skipped
            // without notice.
            PebbleServer.PostResult post = services.getPebbleServer().post(http, pebble, null, null, null);
            // Pebbles with pictures get enough votes (not the same count: equal scores count once)
            // to be picked for thumbnails on the map.
            if (post.success && media.length > 0) {
                votes += 2;
                services.getPebbleServer().updateRating(http, post.pebble.uuid(), post.pebble.tileId(), category, votes, 0, null, null);
            }
        }
        // Shuts down the single connection manager after all posts and ratings; the client is not
        // used after this.
        http.getConnectionManager().shutdown();
    }
}
