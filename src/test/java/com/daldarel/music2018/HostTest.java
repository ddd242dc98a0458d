/*
 * Drives services under Robolectric as Android would: start and runStarted both pass intents to
 * deliver, which keeps one ServiceController per class name in running and sends every intent for
 * that class to the same instance. waitFor repeats that draining until a condition holds, and sent
 * filters recorded broadcasts by action.
 */
package com.daldarel.music2018;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part: starts AudioCacheService with an action, runs the services that
 * startService recorded (one instance per class) and delivers broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    /**
     * Delivers the action, with extras given as name and value pairs, to the running
     * AudioCacheService, which is created first if none runs.
     */
    AudioCacheService start(String action, Object... extras) throws Exception {
        Intent intent = new Intent("com.daldarel.music2018.AudioCache.action." + action)
                .setClass(app, AudioCacheService.class);
        // Extras alternate name then value, so an odd count throws on extras[i + 1], and any value
        // that is not a Boolean is cast to String.
        for (int i = 0; i < extras.length; i += 2) {
            String name = "com.daldarel.music2018.extra." + extras[i];
            if (extras[i + 1] instanceof Boolean)
                intent.putExtra(name, (Boolean) extras[i + 1]);
            else
                intent.putExtra(name, (String) extras[i + 1]);
        }
        return (AudioCacheService) deliver(intent);
    }

    /**
     * As Android does, one instance of each service gets every intent that starts it.
     */
    private Service deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            // onCreate runs only here, once per class; every intent, the first included, then
            // reaches onStartCommand.
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            running.put(name, controller);
        }
        return controller.withIntent(intent).startCommand(0, 1).get();
    }

    void destroy(Class<? extends Service> cls) {
        // cls must be running, or remove returns null and this throws; the next intent for cls
        // then builds a fresh instance.
        running.remove(cls.getName()).destroy();
    }

    void runStarted() throws Exception {
        Intent intent;
        // Delivered services may call startService again, and the loop continues until the queue
        // is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            deliver(intent);
    }

    void waitFor(BooleanSupplier done) throws Exception {
        // Each round delivers started services, then runs queued main-looper tasks before checking
        // done, failing after 10000 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStarted();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    List<Intent> sent(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().equals("com.daldarel.music2018." + action))
                intents.add(intent);
        return intents;
    }
}
