/*
 * Stand-in for the Android host's part of a run under Robolectric, and no more: it starts the
 * stand-in radio and API on free loopback ports and points MainActivity's settings at them,
 * creates MediaService as Android does and hands bindService its binder (the media browser one
 * for media browser clients), launches MainActivity, and lets the main looper's clock follow real
 * time while ExoPlayer's, Volley's and Glide's threads work.
 */
package br.com.dormelin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import androidx.media.MediaBrowserServiceCompat;
import br.com.dormelin.MainActivity;
import br.com.dormelin.MediaService;
import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public final class Host implements Closeable {
    public final RadioServer radio;
    public final NowPlayingApi api;
    public final MediaService service;
    public final MainActivity activity;
    private final ServiceController<MediaService> serviceController;
    private final ActivityController<MainActivity> activityController;

    /**
     * MediaService is created before anything binds, while on Android BIND_AUTO_CREATE creates it
     * only when MainActivity binds.
     */
    public Host(long songMillis) throws IOException {
        radio = new RadioServer(songMillis);
        api = new NowPlayingApi(radio);
        MainActivity.URL_RADIO_ = radio.url("/live");
        MainActivity.URL_API_ = api.url();
        Application app = RuntimeEnvironment.getApplication();
        serviceController = Robolectric.buildService(MediaService.class).create();
        service = serviceController.get();
        ComponentName component = new ComponentName(app, MediaService.class);
        Intent browse = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse, component, service.onBind(browse));
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent()));
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the clock until the condition holds, or for timeoutMillis at most; says whether it held. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (last >= end) {
                return false;
            }
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            // The main looper's clock moves only while runUntil runs, unlike Android, where it
            // always follows real time; here it catches up after each 10 ms sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        activityController.destroy();
        serviceController.destroy();
        api.close();
        radio.close();
    }
}
