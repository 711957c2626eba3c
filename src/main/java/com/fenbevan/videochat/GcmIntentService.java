/*
 * Handles each GCM push delivered to the app and sorts it by its extras into an ad or custom
 * notification, a notice that a contact has installed the app, a callee's answer to an outgoing
 * call, or an incoming call. An accepted answer becomes a CallActivity launch, with ICE servers
 * rebuilt from the pcConfig and turnData JSON strings and media rates parsed from string extras,
 * while a denial broadcasts a finish action instead. Incoming calls open IncomingCallActivity
 * unless the stored call state reads "Y", in which case a missed-call notification and history
 * entry are written. Call state is kept in the default shared preferences under "onGoingCall", and
 * contact names and flags come from CallHistoryStore.
 */
package com.fenbevan.videochat;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.threebytes.wrtc.CallActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    /**
     * Used for missed-call notifications; NOTIFICATION_ADS_ID differs so a missed call and an ad
     * notification don't replace each other, since notify with the same id overwrites.
     */
    public static final int NOTIFICATION_ID = 12345;
    public static final int NOTIFICATION_ADS_ID = 989898;
    /**
     * Assigned only in showMissedCall; showNotification uses its own local manager.
     */
    private NotificationManager notificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. The checks go in a fixed
     * order: custommsg, then the install notice, then hasAnswered, then incoming call, so a push
     * carrying custommsg never reaches the call handling.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            // Only "gcm" typed messages are handled; any other type falls through to the
            // completeWakefulIntent call at the end.
            if ("gcm".equals(messageType)) {
                String adsMsg = extras.getString("custommsg", null);
                if (adsMsg != null) {
                    showNotification(extras);
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }
                String reply = extras.getString("msg", null);
                // Exact text match; any other msg value falls through to the call checks.
                if (reply != null
                        && reply.equals("have installed this app.")) {
                    // Someone has installed this app. Mark this in history
                    String remoteId = extras.getString("callerId");
                    String name = getContactName(remoteId);
                    // The lookup returns the id itself when no name is stored, so only contacts
                    // already saved with a name get flagged; for example an id "x" with no stored
                    // name returns "x" and is skipped.
                    if (!remoteId.equals(name))
                        markCallerRegistered(remoteId, name);

                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }
                String hasAnswered = extras.getString("hasAnswered", null);
                if (hasAnswered != null) {
                    // This is a reply from the callee.

                    Boolean answered = Boolean.valueOf(hasAnswered);
                    // Boolean.valueOf is true only for "true" in any letter case; any other
                    // string, such as "yes", takes the denial branch.
                    if (answered) {
                        // Callee has accepted.
                        String calleeId = extras.getString("calleeId");
                        // ringLock is a one-element array shared with OutgoingCallActivity; the
                        // first accepted reply sets it to true and any later duplicate returns
                        // here, so only one CallActivity is started per call.
                        synchronized (OutgoingCallActivity.ringLock[0]) {
                            if (OutgoingCallActivity.ringLock[0]) {
                                GcmBroadcastReceiver.completeWakefulIntent(intent);
                                return;
                            }
                            OutgoingCallActivity.ringLock[0] = true;
                        }
                        // Tells the outgoing-call screen to close; "N" marks that the call was
                        // accepted, not rejected.
                        Intent closeIntent = new Intent();
                        closeIntent.setAction("ACTION_STRING_FINISH");
                        closeIntent.putExtra("callRejected", "N");
                        sendBroadcast(closeIntent);
                        OutgoingCallActivity.stopCamera();
                        // Marks a call as ongoing so that getCallState makes incoming calls during
                        // it show as missed calls.
                        setOngoingCall("Y");

                        String turnServerUri = null;
                        String turnServerPassword = null;
                        String turnServerUsername = null;
                        // Built as: the first url from pcConfig's iceServers with empty
                        // credentials, then one entry per turnData uri carrying the TURN username
                        // and password. For example one pcConfig url and two turnData uris give
                        // three entries. If parsing throws part way, the entries added before the
                        // exception are kept.
                        JSONArray iceServers = new JSONArray();
                        try {
                            JSONObject pcConfig = new JSONObject(
                                    extras.getString("pcConfig"));

                            JSONArray pcArray = new JSONArray(
                                    pcConfig.getString("iceServers"));
                            // Only the first iceServers element is used.
                            turnServerUri = ((JSONObject) pcArray.get(0))
                                    .getString("urls");
                            JSONObject turnData = new JSONObject(
                                    extras.getString("turnData"));
                            turnServerUsername = turnData
                                    .getString("username");
                            turnServerPassword = turnData
                                    .getString("password");

                            JSONArray uris = new JSONArray(
                                    turnData.getString("uris"));

                            JSONObject server = new JSONObject();
                            server.put("uri", turnServerUri);
                            server.put("username", "");
                            server.put("password", "");
                            iceServers.put(server);
                            for (int i = 0; i < uris.length(); ++i) {
                                server = new JSONObject();
                                server.put("uri", uris.getString(i));
                                server.put("username", turnServerUsername);
                                server.put("password", turnServerPassword);
                                iceServers.put(server);
                            }
                        } catch (JSONException e) {

                        }
                        String wsUrl = extras.getString("webSocketURL");

                        // Rates arrive as strings in the push; Integer.parseInt throws
                        // NumberFormatException if an extra is absent or not numeric.
                        int videoBitRate = Integer.parseInt(extras
                                .getString("videoBitRate"));
                        int audioBitRate = Integer.parseInt(extras
                                .getString("audioBitRate"));
                        int videoFPS = Integer.parseInt(extras
                                .getString("videoFPS"));

                        Intent callIntent = new Intent(this,
                                CallActivity.class);

                        callIntent.putExtra("com.threebytes.wrtc.VIDEO_CALL", true);
                        // Video size is fixed at 320 by 240 here rather than taken from the push.
                        callIntent.putExtra("com.threebytes.wrtc.VIDEO_WIDTH",
                                320);
                        callIntent.putExtra("com.threebytes.wrtc.VIDEO_HEIGHT",
                                240);
                        callIntent.putExtra("com.threebytes.wrtc.VIDEO_BITRATE",
                                videoBitRate);
                        callIntent.putExtra("com.threebytes.wrtc.AUDIO_BITRATE",
                                audioBitRate);
                        callIntent.putExtra("com.threebytes.wrtc.VIDEO_FPS",
                                videoFPS);
                        // CLIENT_ID is the local user from UserSession and REMOTE_CLIENT_ID is the
                        // callee who answered.
                        callIntent.putExtra("com.threebytes.wrtc.INITIATOR", false);
                        callIntent.putExtra("com.threebytes.wrtc.WS_URL", wsUrl);
                        callIntent.putExtra("com.threebytes.wrtc.ICE_SERVERS",
                                iceServers.toString());
                        callIntent.putExtra("com.threebytes.wrtc.CLIENT_ID",
                                UserSession.userId);
                        callIntent.putExtra("com.threebytes.wrtc.REMOTE_CLIENT_ID",
                                calleeId);

                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                        // context; CLEAR_TASK clears any existing activities in that task first.
                        callIntent
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(callIntent);
                    } else {
                        // Callee has denied.
                        Intent closeIntent = new Intent();
                        // Same action as the accepted path but with "Y", and the call state is
                        // reset to "N" so later incoming calls ring again.
                        closeIntent.setAction("ACTION_STRING_FINISH");
                        closeIntent.putExtra("callRejected", "Y");
                        sendBroadcast(closeIntent);
                        setOngoingCall("N");
                        GcmBroadcastReceiver.completeWakefulIntent(intent);
                    }

                } else {
                    // This is an incoming call from a caller. Display a screen
                    // for call accepting / denial
                    GcmBroadcastReceiver.wakefulIntent = intent;

                    // The intent is kept in wakefulIntent before this so the incoming-call screen
                    // can complete it later.
                    String callerId = extras.getString("callerId");
                    String callerName = getContactName(callerId);

                    // A null name from the contact lookup or a missing callerId drops the call
                    // without any screen.
                    if (callerName != null && callerId != null) {
                        Intent callIntent = new Intent(this,
                                IncomingCallActivity.class);
                        // The lookup gives back the id when no name is stored, so the name the
                        // caller sent is used instead.
                        if (callerName.equals(callerId))
                            callerName = extras.getString("callerName");
                        callIntent.putExtra("com.fenbevan.videochat.callerId",
                                extras.getString("callerId"));
                        callIntent.putExtra("com.fenbevan.videochat.callerName",
                                callerName);

                        // callerName can now be null if the id had no stored name and the push
                        // carried no callerName.
                        if (callerName != null) {
                            // "Y" means busy or not registered; the caller is then logged as a
                            // missed call instead of ringing.
                            if (getCallState().equals("Y")) {
                                showMissedCall(callerName, callerId);
                                GcmBroadcastReceiver.completeWakefulIntent(intent);
                                return;
                            }

                            // Older senders may omit version, so it defaults to 0 before parsing.
                            String ver = extras.getString("version");
                            if (ver == null)
                                ver = "0";
                            callIntent
                                    .putExtra("com.fenbevan.videochat.version",
                                            Integer.parseInt(ver));
                            callIntent
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(callIntent);
                        } else {
                            GcmBroadcastReceiver.completeWakefulIntent(intent);
                        }
                    } else {
                        GcmBroadcastReceiver.completeWakefulIntent(intent);
                    }
                }
            }
        }

        // A message of another type, or one with no extras, ends here.
        if (extras.isEmpty() || !"gcm".equals(messageType))
            GcmBroadcastReceiver.completeWakefulIntent(intent);

        // Remember the intent that started this service.
        GcmBroadcastReceiver.wakefulIntent = intent;
    }

    /**
     * Returns "Y" whenever isRegisteredWithUs is false, regardless of onGoingCall; for example an
     * unregistered device with onGoingCall "N" still gets "Y" and every incoming call becomes
     * missed.
     */
    private String getCallState() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        String onGoingCall = prefs.getString("onGoingCall", "N");
        if (!prefs.getBoolean("isRegisteredWithUs", false))
            return "Y";
        return onGoingCall;
    }

    /**
     * Opens and closes a CallHistoryStore per lookup so no handle outlives the call.
     */
    private String getContactName(String id) {
        CallHistoryStore db = new CallHistoryStore(getApplicationContext());
        String result = db.getFriendName(id);
        db.close();
        return result;
    }

    /**
     * For "adsupdate" the ad keys are stored before the notification is shown. An empty or missing
     * datalink opens MainActivity; otherwise the link is opened with ACTION_VIEW.
     */
    private void showNotification(Bundle bundle) {
        String adsMsg = bundle.getString("custommsg", null);
        if (adsMsg.equals("adsupdate"))
            saveAdsConfig(bundle);
        String title = bundle.getString("title");
        String message = bundle.getString("subtitle");
        String datalink = bundle.getString("datalink");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = null;
        if (datalink == null || datalink.equals("")) {
            intent = new Intent(this, MainActivity.class);
        } else {
            // Open the link
            intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(datalink));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces
        // its extras with this intent's.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(
                title).setStyle(
                new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message).setAutoCancel(true);

        mBuilder.setContentIntent(contentIntent);
        // Posting with the same id replaces the previous ad notification rather than stacking a
        // new one.
        notificationManager.notify(NOTIFICATION_ADS_ID, mBuilder.build());
    }

    /**
     * Posts the missed-call notification and also records the call in CallHistoryStore with type
     * "missed".
     */
    private void showMissedCall(String callerName, String callerId) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Unlike the ad notification, this one has no setAutoCancel, so tapping it leaves it in
        // place.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.ic_stat_gcm).setContentTitle(
                "Missed call...").setStyle(
                new NotificationCompat.BigTextStyle().bigText("Missed call from "
                        + callerName)).setContentText("Missed call from "
                + callerName);
        mBuilder.setContentIntent(contentIntent);
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        CallHistoryStore db = new CallHistoryStore(this);
        db.insertCall(callerName, callerId, "0", 0, "missed");
        db.close();
    }

    private void saveAdsConfig(Bundle bundle) {
        // Saved keys:-
        // lbbanner, lbinterstitial, lbaudio, admobbanner, admobinterstitial

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
        // A key missing from the bundle gives putString a null, which SharedPreferences treats as
        // removing that key.
        Editor editor = sp.edit();
        editor.putString("admobbanner", bundle.getString("admobbanner"));
        editor.putString("admobinterstitial",
                bundle.getString("admobinterstitial"));
        editor.putString("lbbanner", bundle.getString("lbbanner"));
        editor.putString("lbinterstitial", bundle.getString("lbinterstitial"));
        editor.putString("lbaudio", bundle.getString("lbaudio"));
        // commit writes synchronously, which is acceptable here since this runs on the service's
        // worker thread.
        editor.commit();
    }

    private void setOngoingCall(String state) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        Editor editor = prefs.edit();
        // Stores "Y" or "N"; getCallState reads it back with "N" as the default.
        editor.putString("onGoingCall", state);
        editor.commit();
    }

    private void markCallerRegistered(String remoteId, String entry) {
        CallHistoryStore db = new CallHistoryStore(getApplicationContext());
        // Sets flag "1" on the stored entry for remoteId, marking the contact as having installed
        // the app.
        db.setFlag(remoteId, "1");
        db.close();

    }
}
