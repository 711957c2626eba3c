/*
 * Shows an incoming video call screen that rings or vibrates, then tells the backend whether the
 * user answered. onCreate reads the caller from the launching intent, fills UserSession, starts
 * the ring and arms a 30-second Timer. The call then ends by one of three routes: acceptCall,
 * ignoreCall (also reached from onStop), or CallTimeoutTask. Each route clears awaitingAnswer,
 * stops the ring and cancels the timer. respondToCall posts the CallState on a background thread,
 * and only an answered call goes on to parse the returned config into CallActivity extras. The
 * "onGoingCall" preference is set to "Y" when a call is launched and "N" otherwise.
 */
package com.fenbevan.videochat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fenbevan.callresponse.api.CallResponseApi;
import com.fenbevan.callresponse.model.CallConfig;
import com.fenbevan.callresponse.model.CallInfo;
import com.threebytes.wrtc.CallActivity;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallActivity extends ListItemClickActivity{
	private String callerId = null, callerName = null;
	/**
	 * Defaults to 1 but onCreate overwrites it with the intent's int extra, which is 0 if absent;
	 * it is sent as versionRemote.
	 */
	private Integer callerVersion = 1;
	/**
	 * Cleared by acceptCall, ignoreCall and the timeout task; onStop reads it to decide whether
	 * leaving the screen counts as ignoring.
	 */
	private boolean awaitingAnswer = true;
	private MediaPlayer ringtonePlayer; 
	private Vibrator vibrator;
	/**
	 * Ringer mode captured once in onCreate; stopRinging uses it to choose between stopping the
	 * player and cancelling the vibrator.
	 */
	private int ringerMode;
	private CallStateObserver volumeObserver;
	/**
	 * Static so cancelCallTimer can be called without an instance; onCreate cancels the previous
	 * one so only the newest ring has a live timer.
	 */
	public static Timer callTimer; 
	private CallTimeoutTask timeoutTask;
	
	
	
	/**
	 * The request runs in doInBackground, and handleResponse runs on the UI thread afterwards. For
	 * an ignored call the activity has already finished by then, and handleResponse returns at
	 * once.
	 */
	private void respondToCall( final CallSignaling.CallState callState){
		
		new AsyncTask<String, Void, String>() {
			
			 @Override
			 protected String doInBackground(String... param) { 
				 return requestCallConfig(param);
			 } 
			 @Override
			 protected void onPostExecute(String jsonCallConfig) {
				handleResponse(jsonCallConfig);
			 }

			 private String requestCallConfig(String... params){
			 
				// The account comes from the "userEmail" preference, which
				// MainActivity.fetchAccountEmail stores.
				GoogleAccountCredential credential = GoogleAccountCredential.usingAudience(
						IncomingCallActivity.this.getApplicationContext(), "server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
			
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				credential.setSelectedAccountName(prefs.getString("userEmail", null));
				
				CallResponseApi service = 
						new CallResponseApi.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), credential)
							.setRootUrl(prefs.getString("rootUrl", CallResponseApi.DEFAULT_ROOT_URL))
							.setGoogleClientRequestInitializer( new GoogleClientRequestInitializer(){
								@Override public void initialize(AbstractGoogleClientRequest<?> httpRequest) throws IOException{
									// Applied to every request built by this service, so request
									// bodies are sent uncompressed.
									httpRequest.setDisableGZipContent(true);
								}
							}).build();
				
				CallInfo callInfo = new CallInfo();
				 
				callInfo.setHasAnswered( callState.hasAnswered );
				callInfo.setCalleeId( callState.calleeId );
				callInfo.setCallerId( callState.callerId );
				callInfo.setVersion( callState.version );
				callInfo.setVersionRemote( callState.versionRemote );
				 
				CallConfig callConfig;
				try {
				    	// Both a null result and an IOException give null, which handleResponse
				    	// treats as a failed call and finishes.
				    	callConfig = service.newRequest(callInfo).execute();
				    	if ( callConfig == null ) return null;
				} catch (IOException e) {
				         return null;
				}
				
				// handleResponse parses this string as JSON twice, with Gson and with org.json, so
				// it must be the model's JSON form.
				return callConfig.toString();
				 
			 }
			 
			 private void handleResponse(String jsonCallConfig){
				 //Respond with call activity only if callee has answered call.
				 if ( callState.hasAnswered==false ) return;
				 
				 if ( jsonCallConfig!=null && jsonCallConfig!="" ){
					 
					 Gson gson = new Gson();
					 CallSignaling.CallConfig callConfig ;
					 try {
					    // Gson fills only the typed fields (webSocketURL, bitrates, fps); the ICE
					    // data below is read separately.
					    callConfig = gson.fromJson(jsonCallConfig, CallSignaling.CallConfig.class);
					 } catch (JsonSyntaxException e) {
						//bad json got from server.
						// call failed 
						 finish();
						 return;
					 }
					 
					 String serverURL = callConfig.webSocketURL;
					 
					 int videoBitRate = callConfig.videoBitRate;
					 int audioBitRate = callConfig.audioBitRate;
					 int videoFPS =callConfig.videoFPS;

					 // The array gets the STUN entry first, with empty credentials, then one TURN
					 // entry per uri sharing one username and password. For example, two TURN uris
					 // give three entries.
					 JSONArray iceServers = new JSONArray();
					 
					 try {
						 JSONObject rawObj = new JSONObject( jsonCallConfig );

						 // getString followed by reparsing accepts pcConfig whether it arrives as
						 // a nested object or as an encoded string.
						 JSONObject pcConfig = new JSONObject( rawObj.getString("pcConfig"));
						 JSONArray ic = new JSONArray( pcConfig.getString("iceServers") );
						 // Only the first ICE server in pcConfig is used.
						 JSONObject icObj = (JSONObject) ic.get(0);
						 String stunURL = icObj.getString("urls");
						 
						 JSONObject turnData = new JSONObject( rawObj.getString("turnData"));
						 String username =turnData.getString("username");
						 String password =turnData.getString("password");
						 JSONArray uris = new JSONArray( turnData.getString("uris") );
						 
						 	JSONObject stunObj = new JSONObject();
							stunObj.put("uri", stunURL);
							stunObj.put("username","");
							stunObj.put("password","");
							iceServers.put(stunObj);
						 
						 for(int i=0;i<uris.length();i++){
							 JSONObject turnObj = new JSONObject();
							 turnObj.put("uri", uris.getString(i) );
							 turnObj.put("username", username);
							 turnObj.put("password", password );
							 
							 iceServers.put(turnObj);
						 }

					 }catch(JSONException je ){} 
					 
					 Intent intent = new Intent( IncomingCallActivity.this ,CallActivity.class );
					 intent.putExtra("com.threebytes.wrtc.VIDEO_CALL", true);
					 // Video size is fixed at 320x240, and only bitrates and fps come from the
					 // server.
					 intent.putExtra("com.threebytes.wrtc.VIDEO_WIDTH", 320);
					 intent.putExtra("com.threebytes.wrtc.VIDEO_HEIGHT", 240);
					 intent.putExtra("com.threebytes.wrtc.VIDEO_BITRATE", videoBitRate);
					 intent.putExtra("com.threebytes.wrtc.AUDIO_BITRATE", audioBitRate);
					 intent.putExtra("com.threebytes.wrtc.VIDEO_FPS", videoFPS);

					 // The callee is flagged as initiator of the peer connection.
					 intent.putExtra("com.threebytes.wrtc.INITIATOR", true);
					 intent.putExtra("com.threebytes.wrtc.WS_URL", serverURL);
					 intent.putExtra("com.threebytes.wrtc.ICE_SERVERS", iceServers.toString());
					 // Both ids come from onCreate: UserSession.userId from preferences, callerId
					 // from the intent.
					 intent.putExtra("com.threebytes.wrtc.CLIENT_ID", UserSession.userId);
					 intent.putExtra("com.threebytes.wrtc.REMOTE_CLIENT_ID", callerId);
					 startActivity(intent);
					 
					 // Saving "Y" marks a call in progress until MainActivity.onCreate resets it.
					 saveOngoingCallState("Y");
					 
					 finish();
				 }else{
					 // call failed
					 finish();
				 }
			 } 
		 }.execute(null, null, null); 
		
		
	}


	
	 /**
	  * Runs on the Timer thread when the ring times out. It posts the missed-call notification
	  * that MainActivity cancels at startup, since both use the same id, and logs a "missed" entry.
	  */
	 private void showMissedCallNotification(String callerName){
		
			NotificationManager notificationManager = 
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			Intent activityIntent = new Intent(this, MainActivity.class);
			// NEW_TASK with CLEAR_TASK makes tapping the notification start MainActivity in a
			// fresh task.
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				     Intent.FLAG_ACTIVITY_CLEAR_TASK);
			
			PendingIntent pendingIntent = 
					PendingIntent.getActivity(this, 0, activityIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_gcm)
				.setContentTitle("Missed call...")
				.setStyle(new NotificationCompat.BigTextStyle()
					.bigText("Missed call from " + callerName ))
				.setContentText("Missed call from " + callerName);
			 
			builder.setContentIntent(pendingIntent);

			// NotificationCompat keeps the builder usable on older API levels.
			notificationManager.notify( GcmIntentService.NOTIFICATION_ID, builder.build() );
			
			CallHistoryStore callStore = 
					new CallHistoryStore(IncomingCallActivity.this); 
						
			callStore.insertCall( callerName, callerId, "0", 0, "missed" );
			callStore.close();
			
			saveOngoingCallState("N");
	 }
	 
	
	/**
	 * commit writes synchronously, so the flag is on disk before the activity finishes.
	 */
	private void saveOngoingCallState(String onGoingCall ){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("onGoingCall", onGoingCall );
		editor.commit();
		
	}
	/**
	 * A cancelled Timer can't take new tasks, which is why onCreate creates a new one after
	 * calling this.
	 */
	public static void cancelCallTimer(){ 
		if ( callTimer!=null ) callTimer.cancel();
	}
	/**
	 * Unregistering first keeps later settings changes from calling back in. Repeated calls are
	 * harmless: after the first, ringtonePlayer is null, so only the unregister and
	 * vibrator.cancel run again.
	 */
	private void stopRinging(){
		getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
		
		if ( ringerMode==AudioManager.RINGER_MODE_NORMAL && ringtonePlayer != null ){
			ringtonePlayer.stop();
		}else if ( ringerMode==AudioManager.RINGER_MODE_VIBRATE && vibrator!=null ){
			vibrator.cancel();
		}
		// Released in every ringer mode because onCreate creates the player before checking the
		// mode.
		if ( ringtonePlayer != null ){
			ringtonePlayer.release();
			ringtonePlayer = null;
		}
	}
	
	public void acceptCall(View view) {
		// Disabling the button first blocks a second tap from sending a second answer.
		view.setEnabled( false );
		awaitingAnswer = false;
		stopRinging();
		cancelCallTimer();
		
		TextView label = (TextView)findViewById( R.id.textLabel );
		label.setText("Connecting to " + callerName);
		
		// Accept and Ignore are hidden and replaced by the ignore-response button while
		// connecting.
		view.setVisibility( View.INVISIBLE  );
		
		ImageView btnIgnore = (ImageView)findViewById(R.id.imageBtnIgnore);
		btnIgnore.setVisibility( View.INVISIBLE  );
		

		ImageView btnIgnoreResponse = (ImageView)findViewById(R.id.imageBtnIgnoreResponse);
		btnIgnoreResponse.setVisibility( View.VISIBLE );
		
		
		CallSignaling.CallState callState = new CallSignaling.CallState();
		callState.hasAnswered = true;
		callState.callerId = callerId;
		callState.calleeId = UserSession.userId;
		// This app's versionCode goes to the backend together with the caller's.
		callState.version = MainActivity.getAppVersion(getApplicationContext());
		callState.versionRemote = callerVersion;
		
		respondToCall( callState );
	}
	
	/**
	 * The call is logged as "received", then the not-answered state goes to the backend. The wake
	 * lock held by the GCM receiver is released and the screen closes.
	 */
	public void ignoreCall(View view) {
		//ignore the call 
		view.setEnabled( false );
		stopRinging();
		awaitingAnswer = false;
		cancelCallTimer();
		
		CallHistoryStore callStore = 
				new CallHistoryStore(this); 
			
		callStore.insertCall( callerName, callerId ,"0", 0, "received" );
		callStore.close();
		
		CallSignaling.CallState callState = new CallSignaling.CallState();
		callState.hasAnswered = false;
		callState.callerId = callerId;
		callState.calleeId = UserSession.userId;
		callState.version = MainActivity.getAppVersion(getApplicationContext());
		callState.versionRemote = callerVersion;
		
		respondToCall( callState );
		
		saveOngoingCallState("N");
		
		GcmBroadcastReceiver.completeWakefulIntent( GcmBroadcastReceiver.wakefulIntent );

		
		finish(); 
		
	}
	
	/**
	 * Back is swallowed, so the screen is left only through the buttons, the timeout or onStop.
	 */
	@Override
	public void onBackPressed() { 
		// capture back button
		return ;
	}
	
	/**
	 * Runs on the Timer thread 30 s after onCreate; callerName is copied in before scheduling.
	 */
	class CallTimeoutTask extends TimerTask{
		
		 public String callerName;
		 @Override 
		public void run() {
			 //notify of missed call
			 showMissedCallNotification( callerName );
			//stop ringing
			 awaitingAnswer = false;
			 stopRinging();
			 saveOngoingCallState("N");
			 finish();
		}
	     
	 }
	
	/**
	 * Snapshots ring volume and ringer mode when built and compares them on every system settings
	 * change. For example, a start volume of 5 lowered to 4 stops the ring, and so does a switch
	 * from normal to vibrate.
	 */
	public class CallStateObserver extends ContentObserver{
		 int startVolume;
		 int startRingerMode;
		 Context context;
		 
		 public CallStateObserver( Context context, Handler handler) {
			super(handler);
			this.context = context;
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			startVolume = audio.getStreamVolume( AudioManager.STREAM_RING );
			startRingerMode = audio.getRingerMode();
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int currentVolume = audio.getStreamVolume( AudioManager.STREAM_RING );
			if ( audio.getRingerMode()!=startRingerMode || currentVolume!=startVolume ){
				//user adjusted volume or already silenced or set in vibration, so stop ring.
				stopRinging();
			}

		}
		 
	 }
	
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_incoming_call);
		
		// These flags let the call screen appear over the lock screen, turn the display on and
		// keep it on while ringing.
		getWindow().addFlags(  
			    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | //show above lock screen
			    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | //show in your locked phone
			    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |   //turn on screen
			    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON     //keep screen on
				);

		Bundle extras = getIntent().getExtras();
		callerId = extras.getString("com.fenbevan.videochat.callerId");
		callerName = extras.getString("com.fenbevan.videochat.callerName");
		callerVersion = extras.getInt("com.fenbevan.videochat.version");
		
		CallHistoryStore callStore = 
					new CallHistoryStore(this); 
				
		// The caller is saved as a contact before the screen is shown, whatever the user then
		// does.
		callStore.addContact( callerName, callerId ,"1", "" );
		callStore.close();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
		
		// UserSession is filled from preferences here because this activity can start without
		// MainActivity having run.
		UserSession.userId =  prefs.getString("userId", null);
		UserSession.userName =  prefs.getString("userName", null);
		UserSession.remoteId = callerId;
		UserSession.remoteName = callerName;
		
		TextView label = (TextView)findViewById(R.id.textLabel);
		label.setText("Video call from " + callerName);
		
		//Register observer for stopping ring if volume is adjusted.
		volumeObserver = new CallStateObserver(this, new Handler() );
		// Registered with descendants on Settings.System, where ring volume and mode changes show
		// up.
		getApplicationContext().getContentResolver().registerContentObserver( Settings.System.CONTENT_URI, true, volumeObserver);
		
		try{ 
    		//play the default ringtone using mediaplayer
    		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE); 
    		ringtonePlayer =  new MediaPlayer();
    		ringtonePlayer.setDataSource( this,  notification );
    		
    		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			ringerMode = audio.getRingerMode();
			if ( ringerMode==AudioManager.RINGER_MODE_NORMAL ){
			
				// In normal mode the default ringtone loops on the ring stream, but it plays only
				// if the "notificationStatus" preference (default "ON") is "ON".
				ringtonePlayer.setAudioStreamType( AudioManager.STREAM_RING );
				ringtonePlayer.setLooping( true );
				ringtonePlayer.prepare();
				
				String notifyStatus = PreferenceManager.getDefaultSharedPreferences(this).getString("notificationStatus", "ON");
				
		        //check for notification settings
		        if ( notifyStatus.equals("ON") ){
		        	ringtonePlayer.start();
				}

			}else if ( ringerMode==AudioManager.RINGER_MODE_VIBRATE ){
				vibrator = (Vibrator)getSystemService( Context.VIBRATOR_SERVICE );
				// The pattern starts with no delay, then vibrates 2000 ms on and 1000 ms off
				// twice; repeat index 1 loops from the first vibration. Silent mode gets neither
				// sound nor vibration.
				long[] pattern = { 0, 2000, 1000, 2000, 1000 };
				vibrator.vibrate( pattern, 1);
			}
			
    	}catch ( Exception e ){ 
    		//do nothing
    	} 
		
		//start the call timer and cancel existing one.
		cancelCallTimer();
		callTimer = new Timer();
		timeoutTask = new CallTimeoutTask();
		timeoutTask.callerName = this.callerName;
		// 30000 ms before CallTimeoutTask marks the call as missed.
		callTimer.schedule( timeoutTask, 30000 );  //ring will stop after 30 seconds
		
	} 
	
	@Override
	protected void onPause( ){
		super.onPause();
	}
	
	@Override
	protected void onStop( ){
		super.onStop();
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE); 
		// Leaving the screen while the display is on counts as ignoring. With the screen off, the
		// call keeps ringing until answered or timed out.
		if ( awaitingAnswer &&  pm.isScreenOn() ){
			//Ignore the call
			ignoreCall( findViewById(R.id.imageBtnIgnore) );
			GcmBroadcastReceiver.completeWakefulIntent( GcmBroadcastReceiver.wakefulIntent );
			finish();
			return;
		}
	}
}
