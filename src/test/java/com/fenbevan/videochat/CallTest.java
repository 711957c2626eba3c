/*
 * Drives whole calls through the app. On the caller side, a test opens the outgoing screen by
 * picking a stored contact, then feeds the callee's answer as a GCM push. On the callee side, it
 * pushes an invite as GCM would and works the incoming-call screen. The checks cover what the test
 * backend received, which screens start, toasts, the ringtone player, the missed-call notification
 * and the newest row of the call history. Each test starts as registered user Alice, id 5550001.
 */
package com.fenbevan.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.threebytes.wrtc.CallActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/** Outgoing and incoming calls. */
public class CallTest extends AppHarness {

    private static final String PC_CONFIG = "{\"iceServers\":[{\"urls\":\"stun:localhost:3478\"}]}";
    /**
     * These two TURN URIs plus the single STUN server in PC_CONFIG make up the three ICE servers
     * each call screen is expected to receive.
     */
    private static final String TURN_DATA =
            "{\"username\":\"u\",\"password\":\"p\",\"uris\":[\"turn:localhost:3478?transport=udp\",\"turn:localhost:3478?transport=tcp\"]}";

    private MainActivity main;

    @Before
    public void registeredUser() {
        registeredAs("5550001", "Alice");
    }

    /** Picks Bob in the contacts tab, which opens the outgoing-call screen. */
    private OutgoingCallActivity callBob() {
        // Stored before launch, so the contacts tab lists Bob at position 0.
        CallHistoryStore store = new CallHistoryStore(app);
        store.addContact("Bob", "5550011", "1", "");
        store.close();
        main = launch();
        MainActivityNavigation nav = next(MainActivityNavigation.class);
        idle();
        ListView list = (ListView) nav.findViewById(android.R.id.list);
        // The click sets navigation's result. returnResult hands it to MainActivity, which then
        // starts the outgoing screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        returnResult(nav, main);
        return next(OutgoingCallActivity.class);
    }

    private void answer(boolean accepted) {
        // Bob's answer carries the call settings a real answer does. Passing accepted false makes
        // it a rejection.
        push(extras("hasAnswered", String.valueOf(accepted), "calleeId", "5550011", "pcConfig", PC_CONFIG,
                "turnData", TURN_DATA, "webSocketURL", "ws://localhost/ws", "videoBitRate", "500",
                "audioBitRate", "32", "videoFPS", "15"));
    }

    private static int iceServerCount(Intent call) throws Exception {
        // Counts the entries of the JSON array that the app puts in the ICE_SERVERS extra.
        return new JSONArray(call.getStringExtra("com.threebytes.wrtc.ICE_SERVERS")).length();
    }

    private String lastCallFlag() {
        CallHistoryStore store = new CallHistoryStore(app);
        Cursor history = store.getCallHistory();
        history.moveToFirst();
        // Joins columns 1 and 5 of the first row, which the tests read as name and call flag, for
        // example "Bob dial".
        String flag = history.getString(1) + " " + history.getString(5);
        history.close();
        store.close();
        return flag;
    }

    private Notification missedCallNotice() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under GcmIntentService's id. A later post with the same id
        // replaces it, so this returns the latest missed call.
        return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    private IncomingCallActivity carolCalls() {
        // A push with caller fields instead of hasAnswered is an invite, and it opens the incoming
        // screen.
        push(extras("callerId", "5550020", "callerName", "Carol", "version", "1"));
        return next(IncomingCallActivity.class);
    }

    @Test
    public void outgoingCallSendsTheInviteAndAnAcceptedAnswerOpensTheCallScreen() throws Exception {
        // Camera 0 keeps the default info, which is back-facing, and camera 1 is front-facing, so
        // the preview must open id 1.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        OutgoingCallActivity calling = callBob();
        SurfaceView preview = (SurfaceView) calling.findViewById(R.id.cameraPreview);
        // Robolectric creates no real surface, so the test calls surfaceCreated on each registered
        // callback itself.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("Calling Bob", ((TextView) calling.findViewById(R.id.callingLabel)).getText().toString());
        JsonObject invite = backend.received("CallInvite").get(0);
        assertEquals("5550011", invite.get("calleeId").getAsString());
        assertEquals("5550001", invite.get("callerId").getAsString());

        // An accepted answer finishes the outgoing screen and starts the call screen with Bob as
        // the remote client.
        answer(true);
        assertTrue(calling.isFinishing());
        CallActivity call = next(CallActivity.class);
        assertEquals("5550011", call.getIntent().getStringExtra("com.threebytes.wrtc.REMOTE_CLIENT_ID"));
        assertEquals(3, iceServerCount(call.getIntent()));

        // A second accepted answer for the same call starts no second call screen.
        answer(true);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the outgoing screen's result reaches MainActivity, the call is logged as a dial.
        returnResult(calling, main);
        assertEquals("Bob dial", lastCallFlag());
    }

    @Test
    public void rejectedAnswerClosesTheScreenAndHangingUpReturnsToNavigation() {
        OutgoingCallActivity calling = callBob();
        // A rejection finishes the screen with a toast naming the callee and opens no call screen.
        answer(false);
        assertTrue(calling.isFinishing());
        assertEquals("Bob rejected the call", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Hanging up returns to MainActivity, which reopens navigation.
        calling = callBob();
        calling.findViewById(R.id.hangUp).performClick();
        returnResult(calling, main);
        next(MainActivityNavigation.class);
    }

    @Test
    public void inviteOrAnswerThatTheBackendMissesEndsTheCall() {
        // With the backend stopped, the invite fails and the outgoing screen closes at once with
        // the error toast. On the callee side, accepting also ends the ringing screen.
        backend.stop();
        OutgoingCallActivity calling = callBob();
        assertEquals("something went wrong, try later...", ShadowToast.getTextOfLatestToast());
        assertTrue(calling.isFinishing());

        IncomingCallActivity ringing = carolCalls();
        ringing.findViewById(R.id.imageBtnAccept).performClick();
        idle();
        assertTrue(ringing.isFinishing());
    }

    @Test
    public void incomingCallRingsAndAcceptOpensTheCallScreen() throws Exception {
        // Registering the default ringtone with a duration lets the ringing player prepare and
        // play. Each player created is collected, so index 0 is the first ring and index 1 the
        // second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        IncomingCallActivity ringing = carolCalls();
        assertEquals("Video call from Carol", ((TextView) ringing.findViewById(R.id.textLabel)).getText().toString());
        // The ringtone plays while the screen rings and stops once the call is accepted.
        assertTrue(players.get(0).isPlaying());

        ringing.findViewById(R.id.imageBtnAccept).performClick();
        idle();
        assertFalse(players.get(0).isPlaying());
        JsonObject answer = backend.received("CallResponse").get(0);
        assertTrue(answer.get("hasAnswered").getAsBoolean());
        assertEquals("5550020", answer.get("callerId").getAsString());
        assertEquals("5550001", answer.get("calleeId").getAsString());
        CallActivity call = next(CallActivity.class);
        assertEquals("5550020", call.getIntent().getStringExtra("com.threebytes.wrtc.REMOTE_CLIENT_ID"));
        assertEquals(3, iceServerCount(call.getIntent()));
        // Accepting marks a call as ongoing.
        assertEquals("Y", prefs().getString("onGoingCall", null));

        // With notifications OFF, a new incoming call still creates a player, but it does not
        // play.
        prefs().edit().putString("onGoingCall", "N").putString("notificationStatus", "OFF").commit();
        carolCalls();
        assertFalse(players.get(1).isPlaying());
    }

    @Test
    public void ignoredCallIsReportedAndLoggedReceived() {
        IncomingCallActivity ringing = carolCalls();
        ringing.findViewById(R.id.imageBtnIgnore).performClick();
        idle();
        assertFalse(backend.received("CallResponse").get(0).get("hasAnswered").getAsBoolean());
        assertEquals("Carol received", lastCallFlag());
        assertTrue(ringing.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unansweredCallTimesOutAsMissed() throws Exception {
        IncomingCallActivity ringing = carolCalls();
        // The timeout task is private, so the test reads it by reflection and runs it directly
        // instead of waiting.
        Field timeout = IncomingCallActivity.class.getDeclaredField("timeoutTask");
        timeout.setAccessible(true);
        ((TimerTask) timeout.get(ringing)).run();
        // When the timeout fires, the call is reported with a missed-call notification, logged as
        // missed, and the screen closes.
        assertEquals("Missed call from Carol", shadowOf(missedCallNotice()).getContentText());
        assertEquals("Carol missed", lastCallFlag());
        assertTrue(ringing.isFinishing());
    }

    @Test
    public void callWhileBusyOrUnregisteredIsMissedAtOnce() {
        // While "onGoingCall" is "Y", an invite opens no screen and is logged as missed with a
        // notification.
        prefs().edit().putString("onGoingCall", "Y").commit();
        push(extras("callerId", "5550020", "callerName", "Carol", "version", "1"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Missed call from Carol", shadowOf(missedCallNotice()).getContentText());
        assertEquals("Carol missed", lastCallFlag());

        // A user no longer registered gets the same missed-call handling, and the notification now
        // names Dan.
        prefs().edit().putString("onGoingCall", "N").putBoolean("isRegisteredWithUs", false).commit();
        push(extras("callerId", "5550021", "callerName", "Dan", "version", "1"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Missed call from Dan", shadowOf(missedCallNotice()).getContentText());
    }
}
