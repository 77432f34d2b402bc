/*
 * Test-side host wiring. start() brings up the stub server, finds the service class the manifest
 * maps Defs.SERVICE to, creates it through Robolectric, registers its binder so the app's own
 * bindService calls reach that instance, and returns its ServiceCenter. The created controller is
 * kept in a static field so that stop() can destroy it. Tests therefore call start() in setup and
 * stop() in teardown. http() builds a client the way the app's workers do, and waitFor() pumps the
 * main looper while polling, so posted callbacks run during a wait.
 */
package org.telvolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.telvolor.client.ClientService;
import org.telvolor.client.ServiceCenter;
import org.telvolor.common.Defs;
import org.telvolor.net.PebkitHttpClient;
import org.telvolor.stubserver.StubServer;

/**
 * Does the host's part that Robolectric leaves out: starts the stub server, and creates the
 * service that the manifest maps Defs.SERVICE to, so that the app's own
 * bindService(new Intent(Defs.SERVICE), ...) connects to it.
 */
public final class AppHost {
    /**
     * Set by start() and cleared by stop(). Null means no service is running, so a second stop()
     * does nothing.
     */
    private static ServiceController<? extends Service> service;

    private AppHost() {
    }

    public static ServiceCenter start() throws ClassNotFoundException {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(new Intent(Defs.SERVICE), 0);
        Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        service = Robolectric.buildService(type, new Intent(Defs.SERVICE)).create();
        // This same binder is handed to the shadow below, so every bind to that component gets
        // this one instance. The cast on return requires it to be a ClientService.LocalBinder.
        IBinder binder = service.get().onBind(new Intent(Defs.SERVICE));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), binder);
        return ((ClientService.LocalBinder) binder).getServiceCenter();
    }

    public static void stop() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** An HTTP client built as the app's network worker threads build theirs. */
    public static HttpClient http() {
        HttpParams params = PebkitHttpClient.getDefaultHttpParams();
        return new PebkitHttpClient(new SingleClientConnManager(params, PebkitHttpClient.getDefaultSchemeRegistry()), params);
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Polls every 20 ms, and an interrupt ends the wait with false. After the deadline, one
        // last idle and check still run. With a timeout of 0 the loop is skipped and only that
        // final idle runs, which tests use to drain the looper once.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
