package com.taldenix.ikonsongs2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the Android host's part under Robolectric and no more: it launches the app through the
 * manifest's launcher intent, creates the services the screen binds and registers their binders,
 * hands every started intent to its service, waits for the services' worker threads (an intent
 * service that stopped itself is destroyed, the next start makes a new one) and idles the
 * main looper so that broadcasts arrive. Media report two seconds of sound, as a decoder would
 * for the bundled tracks; an asset's media is known by its offset, "asset@" + offset.
 */
final class Host {
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    ActivityController<? extends Activity> controller;
    Audio255869 screen;
    private int startId;

    Host() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The running instance of the service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = serviceClass.equals(Audio255869_PlaylistManager.class) || IntentService.class.isAssignableFrom(serviceClass)
                    ? Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass).create().get()
                    : Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Starts the app as the launcher does and runs until it is idle. */
    Audio255869 launch() {
        bindable(AudioService.class, "com.taldenix.ikonsongs2018.audio.action.START");
        bindable(AudioCacheService.class, "com.taldenix.ikonsongs2018.AudioCache.action.START");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> activityClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            controller = Robolectric.buildActivity(activityClass, launcher).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        screen = (Audio255869) controller.get();
        run();
        return screen;
    }

    private void bindable(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    /** Delivers started intents and idles the threads until nothing is left to do. */
    void run() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        service.onDestroy();
                        services.remove(service.getClass());
                    }
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("the app kept starting services");
    }

    /** Lets the given time pass on the main thread, then runs until idle. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /** The text of the view with the id on the screen. */
    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The rows of the track list, each "title | description". */
    String rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(((TextView) row.findViewById(R.id.item_title)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.item_description)).getText()).append('\n');
        }
        return rows.toString();
    }

    /** What the screen shows: its title, the rows and the controls bar. */
    String describe() {
        StringBuilder text = new StringBuilder();
        text.append("Title: ").append(screen.getTitle()).append('\n').append(rows());
        text.append("Controls: ").append(text(R.id.track_title)).append("  ").append(text(R.id.time_current))
                .append(" [seek bar] ").append(text(R.id.time_total)).append('\n');
        int[] buttons = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        text.append("Buttons:");
        for (int id : buttons) {
            if (shown(id)) {
                text.append(" [").append(screen.findViewById(id).getContentDescription()).append(']');
            }
        }
        return text.append('\n').toString();
    }
}
