package com.fenbevan.videochat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenbevan.backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app in Robolectric against the backend stand-in: the app's background tasks run in
 * line, pushes arrive as GCM's RECEIVE broadcast, and each screen is started from the intent that
 * the app itself started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected Application app;
    protected BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new BackendStandIn();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs().edit().putString("rootUrl", backend.rootUrl()).commit();
        UserSession.addFriendsDialogShown = false;
    }

    @After
    public void stopBackend() {
        backend.stop();
        IncomingCallActivity.cancelCallTimer();
    }

    protected static Bundle extras(String... keysAndValues) {
        Bundle extras = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return extras;
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** A user who registered earlier: GCM id, user id and name stored. */
    protected void registeredAs(String id, String name) {
        prefs().edit().putString("registration_id", "gcm-id").putInt("appVersion", 1)
                .putBoolean("isRegisteredWithUs", true).putString("userId", id)
                .putString("userName", name).commit();
    }

    protected MainActivity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen that the app asked for last, as the system would. */
    protected <T extends Activity> T next(Class<T> screen) {
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    protected static void returnResult(Activity from, Activity to) {
        idle();
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** Sends a push as GCM does and runs GcmIntentService on the intent that it is started with. */
    protected void push(Bundle extras) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(extras);
        app.sendBroadcast(gcm);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        idle();
    }
}
