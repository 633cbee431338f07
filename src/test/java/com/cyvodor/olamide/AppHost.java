package com.cyvodor.olamide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Does for the tests what Android does for the app and Robolectric leaves out: binds the screen
 * to a real AudioService and runs the services the app starts, each intent in order, until none
 * is left. IntentServices get a new instance per intent; other services keep one.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final Map<Class<?>, Service> running = new HashMap<>();

    AppHost() throws Exception {
        // LocalBroadcastManager keeps one static instance, which would outlive this test's application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        running.put(AudioService.class, audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    /**
     * Runs every started service and the main looper until both are quiet.
     */
    void run() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                Service service = running.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                    running.put(type, service);
                }
                service.onStartCommand(intent, 0, i + 1);
            }
        }
    }
}
