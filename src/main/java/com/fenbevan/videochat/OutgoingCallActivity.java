/*
 * Runs the caller's side of a call. On create it shows the callee's name, registers a receiver for
 * the "ACTION_STRING_FINISH" broadcast, clears the shared ringLock and MainActivity.dialLogged
 * flags and posts the invite on a background task. The front camera, when there is one, previews
 * on the layout's surface from surfaceCreated until the surface or the screen is destroyed. The
 * camera is held in one static field, which stopCamera releases. The screen ends on the finish
 * broadcast, on a failed or zero-status invite reply, or on hang-up, and only hang-up also sets a
 * result.
 */
package com.fenbevan.videochat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.gson.Gson;
import com.fenbevan.callresponse.api.CallResponseApi;

import java.io.IOException;

/**
 * Outgoing-call screen: shows "Calling <name>" over the front camera's preview, sends the invite
 * to the backend and waits for the callee's answer, which GcmIntentService broadcasts as
 * "ACTION_STRING_FINISH". Hanging up returns userManuallyExited=true to MainActivity (request
 * code 5).
 */
public class OutgoingCallActivity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Array of one element, so that GcmIntentService can lock on it and start one call per answer.
	 */
	public static Boolean[] ringLock = {false};

	/**
	 * Shared by all instances and set back to null by stopCamera. surfaceCreated's loop only opens
	 * a camera while this is null, so a camera still open is given the new surface instead of
	 * being opened twice.
	 */
	private static Camera camera;

	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Putting the literal first means a missing extra (null) gives false instead of
			// throwing. Any other value finishes the screen without the rejection toast.
			if ("Y".equals(intent.getStringExtra("callRejected"))) {
				Toast.makeText(context, UserSession.remoteName + " rejected the call", Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	};

	/**
	 * Can be called more than once, because the null check and the reset to null turn later calls
	 * into no-ops. This matters because surfaceDestroyed and onDestroy both call it.
	 */
	public static void stopCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outgoing_call);
		((TextView) findViewById(R.id.callingLabel)).setText("Calling " + UserSession.remoteName);
		((SurfaceView) findViewById(R.id.cameraPreview)).getHolder().addCallback(this);
		// Registered before the invite goes out, so an answer that comes back quickly is still
		// received. onDestroy unregisters it.
		registerReceiver(finishReceiver, new IntentFilter("ACTION_STRING_FINISH"));

		// Reset for each new call, so that GcmIntentService, which locks on this array, acts on
		// the first answer of this call. CallTest checks that a second accepted answer starts no
		// further screen.
		ringLock[0] = false;
		MainActivity.dialLogged = false;
		sendInvite();
	}

	/**
	 * Posts the CallInvite as JSON to the backend and reads the reply as a RelayStatus; a failed
	 * request or a reply with no status ends the call.
	 */
	private void sendInvite() {
		// The ids, the caller's name and the app version are read from UserSession and
		// MainActivity on the main thread, before the task starts.
		final CallSignaling.CallInvite invite = new CallSignaling.CallInvite();
		invite.calleeId = UserSession.remoteId;
		invite.callerId = UserSession.userId;
		invite.callerName = UserSession.userName;
		invite.version = MainActivity.getAppVersion(getApplicationContext());

		new AsyncTask<Void, Void, CallSignaling.RelayStatus>() {

			@Override
			protected CallSignaling.RelayStatus doInBackground(Void... params) {
				// The credential signs in as the account stored under "userEmail". prefs.getString
				// gives null when nothing is stored.
				GoogleAccountCredential credential = GoogleAccountCredential.usingAudience(
						getApplicationContext(), "server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				credential.setSelectedAccountName(prefs.getString("userEmail", null));

				Gson gson = new Gson();
				// The root comes from the "rootUrl" preference when it is set (the tests point it
				// at their own backend), else from the API default. The URL is built as
				// <root><service path>CallInvite.
				GenericUrl url = new GenericUrl(prefs.getString("rootUrl", CallResponseApi.DEFAULT_ROOT_URL)
						+ CallResponseApi.DEFAULT_SERVICE_PATH + "CallInvite");
				try {
					// Posts the invite, serialized by Gson, as an application/json body and reads
					// the whole reply body as a string for Gson to parse.
					String reply = AndroidHttp.newCompatibleTransport().createRequestFactory(credential)
							.buildPostRequest(url, ByteArrayContent.fromString("application/json", gson.toJson(invite)))
							.execute().parseAsString();
					return gson.fromJson(reply, CallSignaling.RelayStatus.class);
				} catch (IOException | RuntimeException e) {
					// An I/O error, an error HTTP status (execute throws for these by default) or
					// a parse failure all give null, which onPostExecute treats as a failed
					// invite.
					return null;
				}
			}

			@Override
			protected void onPostExecute(CallSignaling.RelayStatus relayStatus) {
				// A status of 0 fails just like no reply. Any other status leaves the screen
				// waiting for the answer broadcast.
				if (relayStatus == null || relayStatus.status == 0) {
					Toast.makeText(OutgoingCallActivity.this, "something went wrong, try later...", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}.execute();
	}

	/**
	 * Called by the hang-up button of the layout.
	 */
	public void hangUp(View view) {
		// The userManuallyExited extra lets MainActivity tell a hang-up apart. In the tests,
		// navigation opens again afterwards.
		Intent data = new Intent();
		data.putExtra("userManuallyExited", true);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Scans cameras in index order and stops at the first front-facing one. For example, with
		// a back camera at 0 and a front camera at 1, it opens 1. If there is no front camera,
		// camera stays null and no preview starts.
		for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				camera = Camera.open(i);
			}
		}
		if (camera == null) return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			// If the preview display can't be set, the camera is released instead of being left
			// open.
			stopCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopCamera();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate. The camera is also released here in case
		// surfaceDestroyed never ran.
		unregisterReceiver(finishReceiver);
		stopCamera();
		super.onDestroy();
	}
}
