package com.fenbevan.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** First launch and registration, later launches. */
public class StartTest extends AppHarness {

    @Test
    public void firstLaunchRegistersTheUserThenOpensNavigation() {
        MainActivity main = launch();
        RegistrationActivity form = next(RegistrationActivity.class);
        // The form gets the GCM id through its intent, and the regId posted later must equal it.
        String gcmId = form.getIntent().getStringExtra("registration_id");
        assertNotNull(gcmId);

        form.findViewById(R.id.btnRegister).performClick();
        assertEquals("Please enter your number and name", ShadowToast.getTextOfLatestToast());
        // An empty form must show the toast and send nothing to the backend.
        assertTrue(backend.received("register").isEmpty());

        ((EditText) form.findViewById(R.id.editNumber)).setText("5550001");
        ((EditText) form.findViewById(R.id.editName)).setText("Alice");
        form.findViewById(R.id.btnRegister).performClick();
        idle();
        JsonObject sent = backend.received("register").get(0);
        assertEquals("5550001", sent.get("id").getAsString());
        assertEquals("Alice", sent.get("name").getAsString());
        assertEquals(gcmId, sent.get("regId").getAsString());

        // Navigation opens, and userId is checked, only after the form's result is handed back to
        // MainActivity.
        returnResult(form, main);
        next(MainActivityNavigation.class);
        assertEquals("5550001", prefs().getString("userId", null));
    }

    @Test
    public void laterLaunchGoesToNavigationAndSendsANewGcmIdFirst() {
        registeredAs("5550001", "Alice");
        MainActivity main = launch();
        next(MainActivityNavigation.class);
        assertTrue(backend.received("register").isEmpty());

        // The first view showing "Ignore" is tapped, which must hide relativeLayoutCallOut and
        // still lead to navigation.
        ArrayList<View> ignore = new ArrayList<View>();
        main.getWindow().getDecorView().findViewsWithText(ignore, "Ignore", View.FIND_VIEWS_WITH_TEXT);
        ignore.get(0).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.relativeLayoutCallOut).getVisibility());
        next(MainActivityNavigation.class);

        // Removing the stored GCM id makes the next launch register again, sending the same user
        // id with a new regId that is also saved in preferences.
        prefs().edit().remove("registration_id").commit();
        launch();
        idle();
        JsonObject sent = backend.received("register").get(0);
        assertEquals("5550001", sent.get("id").getAsString());
        assertEquals(prefs().getString("registration_id", null), sent.get("regId").getAsString());
        next(MainActivityNavigation.class);
    }

    @Test
    public void registrationThatTheBackendRefusesOrMissesShowsTheError() {
        MainActivity main = launch();
        RegistrationActivity form = next(RegistrationActivity.class);
        // Stopped before the click, so the register request fails; the form must stay open and no
        // userId may be saved.
        backend.stop();
        ((EditText) form.findViewById(R.id.editNumber)).setText("5550001");
        ((EditText) form.findViewById(R.id.editName)).setText("Alice");
        form.findViewById(R.id.btnRegister).performClick();
        idle();
        assertEquals("something went wrong, try later...", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertNull(prefs().getString("userId", null));

        // Removing registration_id sends the next launch down the re-register path, which fails
        // too. The toast reset lets the assertion see only the new toast.
        registeredAs("5550001", "Alice");
        prefs().edit().remove("registration_id").commit();
        ShadowToast.reset();
        main = launch();
        idle();
        assertEquals("something went wrong, try later...", ShadowToast.getTextOfLatestToast());
        // A failed re-register must finish MainActivity rather than leave it open.
        assertTrue(main.isFinishing());
    }
}
