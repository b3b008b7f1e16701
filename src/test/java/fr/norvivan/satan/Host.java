/*
 * Stands in for the Android host in these Robolectric tests. start() clears per-process state,
 * creates one AudioCacheService and one AudioService, and registers their binders so that every
 * bind reaches those two instances. pump() then alternates between running the main looper and
 * delivering the next recorded startService intent until neither has work left. start() must run
 * before any screen is built, so the screen's binds find the services. pump() must run after every
 * action that can start a service.
 */
package fr.norvivan.satan;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part under Robolectric, which records started and bound services without
 * running them: the two bound services are created once and handed to binds, and every started
 * intent is delivered, an IntentService's work done at once on the calling thread.
 */
final class Host {
    /**
     * Tests read player state through audio and stored positions through cache; both fields are
     * replaced on each start().
     */
    static AudioService audio;
    static AudioCacheService cache;

    static void start() {
        // Each test is a new process of the app, with a LocalBroadcastManager of its own.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Background tasks run at once on the calling thread, their results posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The same binder is registered for every listed action, so all of these binds reach the
        // one instance held in cache.
        for (String action : new String[]{"fr.norvivan.satan.AudioCache.action.START"}) {
            shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioCacheService.class),
                    new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        }
        audio = Robolectric.buildService(AudioService.class).create().get();
        // The null action stands for a bind intent that carries no action; every listed bind of
        // AudioService reaches the instance held in audio.
        for (String action : new String[]{null, "fr.norvivan.satan.audio.action.START", "fr.norvivan.satan.audio.action.PLAY"}) {
            shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audio.onBind(null));
        }
        // Runs anything the services posted while they were created, before the test goes on.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers started intents and runs the main looper until neither has more to do. */
    static void pump() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        // The loop is capped at 200 rounds, so a chain of services that keep starting each other
        // fails with an assertion instead of hanging the test.
        for (int round = 0; round < 200; round++) {
            // The looper runs before each check, so intents started by posted messages are still
            // found; the loop returns only once the looper is idle and no started intent remains.
            idle();
            Intent intent = shadow.getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new AssertionError("services keep starting each other");
    }

    static void deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // Start intents for the two bound services go to the shared instances, so started
                // and bound calls act on the same state; the flags are always 0 and the startId is
                // always 1.
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                ServiceController<? extends Service> controller =
                        Robolectric.buildService(type.asSubclass(Service.class), intent).create();
                Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(controller.get(), intent);
                controller.destroy();
            }
        } catch (Exception e) {
            // Lookup, reflection and service exceptions all become test failures; an exception
            // thrown inside onHandleIntent arrives wrapped in an InvocationTargetException.
            throw new AssertionError(e);
        }
    }

    /** Measures and lays the window out as the host's next frame does, so the list makes its rows. */
    static void layout(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // EXACTLY specs fix the window at 480 by 2000 pixels, so the rows that get laid out do not
        // depend on the default display.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2000);
    }

    /** The view of a row of the screen's list once it is laid out, null when it has no such row. */
    static View row(Activity screen, int position) {
        layout(screen);
        // findViewByPosition gives null for a position that has no laid-out row, for example one
        // past the end of the adapter or below the 2000-pixel height.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }
}
