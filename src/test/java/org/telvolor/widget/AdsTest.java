/*
 * Checks that the map's AdsContainer fills and empties as the served app config changes. setUp
 * writes a config with ads switched on into a temp file and points the stubserver.appconfig
 * property at it before starting the app, so the first config update sees ads on. The test then
 * clears the property and forces another update, and the banner must go.
 */
package org.telvolor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telvolor.AppHost;
import org.telvolor.android.MainActivity;
import org.telvolor.android.R;
import org.telvolor.client.ServiceCenter;

/**
 * The map's banner, switched on and off by the app config that the stub server serves.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private File adsOn;
	private ServiceCenter services;

	@Before
	public void setUp() throws Exception {
		adsOn = File.createTempFile("appconfig", ".xml");
		Files.write(adsOn.toPath(),
				"<config><adType>admob</adType><adSwitches>main</adSwitches></config>".getBytes(StandardCharsets.UTF_8));
		System.setProperty("stubserver.appconfig", adsOn.getPath());
		// Not a first start: no welcome dialog over the map.
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE)
				.edit().putInt("versionCode", 184).commit();
		services = AppHost.start();
	}

	@After
	public void tearDown() {
		// Cleared before stopping, so other tests get the default config.
		System.clearProperty("stubserver.appconfig");
		adsOn.delete();
		AppHost.stop();
	}

	@Test
	public void mapShowsTheBannerWhileTheConfigSwitchesItOn() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		AdsContainer ads = main.findViewById(R.id.ads);
		// No banner until a config has arrived.
		assertEquals(0, ads.getChildCount());

		// The service centre runs the config update 10 s after it starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Advancing the main looper 10 s fires the update; the banner is then polled for up to 5 s
		// until one visible child shows.
		assertTrue(AppHost.waitFor(() -> ads.getChildCount() == 1 && ads.getChildAt(0).isShown(), 5000));

		// Back to stubs/appconfig.xml (ads off), and the update again, as the next hourly one.
		System.clearProperty("stubserver.appconfig");
		// Run directly rather than waiting for the hourly update.
		services.getUpdateService().updateConfig(true);
		assertTrue(AppHost.waitFor(() -> ads.getChildCount() == 0, 5000));
	}
}
