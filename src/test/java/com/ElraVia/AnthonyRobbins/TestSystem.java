/*
 * Tests create one TestSystem and route every service through it. service() keeps one Robolectric
 * controller per class in running, so bound clients, start requests and finishWork all reach the
 * same instance. A service must be registered with its bind actions before the code under test
 * binds to it. start and deliverStartedServices feed onStartCommand with rising start ids. idle,
 * idleFor and waitFor run the main looper so that posted work and broadcasts take effect before
 * assertions.
 */
package com.ElraVia.AnthonyRobbins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app's services, which Robolectric only records: one running
 * instance per service class, bound clients connected to it, start requests delivered to it, and
 * an IntentService that stopped itself destroyed once its queue is done.
 */
final class TestSystem {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class. finishWork removes an entry when it destroys a self-stopped
     * IntentService, so the next service() call builds a fresh instance, as the system would.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Shared by all services and only ever incremented, so each startCommand gets a new id: 1 for
     * the first start, then 2, and so on.
     */
    private int startId;

    /**
     * The running instance of the service, created on first use. A bindService with one of the
     * given actions then connects to it (Robolectric keeps one binder per bind intent).
     */
    <T extends Service> T service(Class<T> serviceClass, String... bindActions) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            // create() runs only onCreate; onStartCommand comes later through start.
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass, controller);
        }
        for (String action : bindActions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            // The binder comes from the service's own onBind for each action, so a bound client
            // talks to the same instance that start requests reach.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), controller.get().onBind(intent));
        }
        return serviceClass.cast(controller.get());
    }

    /** Delivers one start request to its service; with waitForWork an IntentService's queue is run to its end. */
    void start(Intent intent, boolean waitForWork) {
        try {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(serviceClass);
            // withIntent sets the intent that the controller hands to onStartCommand; the flags
            // are always 0.
            running.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
            if (waitForWork) {
                finishWork(service);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Runs the main-thread work the start posted, such as broadcasts, whether or not
        // waitForWork was set.
        idle();
    }

    /** Delivers every start request recorded so far, and those they lead to, waiting for each one's work. */
    void deliverStartedServices() {
        Intent intent;
        // Keeps looping until the recorded queue is empty, so starts recorded while earlier ones
        // are delivered get delivered as well.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent, true);
        }
    }

    /** Runs an IntentService's queued requests; destroys it when it stopped itself, as the system does. */
    void finishWork(Service service) {
        if (service instanceof IntentService) {
            // An IntentService handles its intents on its own looper, kept in the private field
            // mServiceLooper; idling that looper's shadow runs every queued request on the test
            // thread before the next step.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            if (shadowOf(service).isStoppedBySelf()) {
                running.remove(service.getClass()).destroy();
            }
        }
        idle();
    }

    /** Runs what is due on the main thread: broadcasts, posted work. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main thread's clock on, running what falls due: player progress, timers. */
    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** For work on a real background thread; counts tries, since Robolectric may hold the clock still. */
    void waitFor(BooleanSupplier condition) {
        // Example: for a condition that never comes true, there are 1002 checks and 1001 sleeps of
        // 10 ms, about ten seconds in all, before the loop throws.
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            // Runs the main-thread posts that the background work made, since the condition may
            // depend on them.
            idle();
            if (tries > 1000) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records the app's broadcasts of these actions as they are delivered. */
    List<Intent> record(String... actions) {
        // The list is filled only when broadcasts are delivered, that is when idle() runs the main
        // looper, so read it after idling.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        return received;
    }
}
