/*
 * Entry activity that routes the user to GCM registration, the sign-up form, a deep-linked
 * outgoing call or the navigation screen. onCreate cancels the missed-call notification, resets
 * "onGoingCall" and checks Play Services. A GCM id that is missing or stale triggers
 * registerWithGcm, which chains into registerWithServer or the sign-up form. Child activities
 * report back through onActivityResult: code 3 is registration, 4 is navigation, 5 is the outgoing
 * call, and 1 is handled like 4. State is shared through default SharedPreferences keys and the
 * static UserSession fields.
 */
package com.fenbevan.videochat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.gson.Gson;
import com.fenbevan.backend.api.registration.RegistrationApi;
import com.fenbevan.callresponse.api.CallResponseApi;
import com.fenbevan.registration.api.RegistrationRequest;
import com.fenbevan.registration.api.RegistrationResponse;

import java.io.IOException;
import java.util.List;
import java.util.Timer;

public class MainActivity extends Activity {

	/**
	 * Filled from preferences by getRegistrationId or fresh from GCM by registerGcm, and sent to
	 * the server with the user id.
	 */
	String registrationId;
	private String userId = null;
	private String userName = null;
	private String userEmail = null;
	private String calleeId = null;
	private String calleeName = null;
	String senderId = "YOUR_SENDER_ID"; //Project reference no.
	private Context appContext;
	
	private MediaPlayer ringtonePlayer = null;
	private AudioManager audioManager = null;
	private int savedVolume;
	
	
	private ProgressDialog progressDialog;
	private Tracker tracker;
	private boolean callDeclined = false; 
	private int pendingState = 0;
	
	public static Timer registrationTimer;
	public static boolean dialLogged = true;
	public static Boolean[] flags = {false};
	

    /**
     * Returns versionCode, which both invalidates a stored GCM id after an update and is sent as
     * the call version. Failing to find the app's own package is rethrown unchecked.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns the first "com.google" account, or null when the device has none.
     */
    private static Account getGoogleAccount(AccountManager accountManager) {
      Account googleAccount = null;
      Account[] googleAccounts = accountManager.getAccountsByType("com.google");
      switch(googleAccounts.length) {
          case 0:
        	  break;
          default:
        	  googleAccount = googleAccounts[0];
      }
      return googleAccount;
    }
	
	GoogleCloudMessaging gcm; 
	/**
	 * GCM registration runs in the background and the outcome is handled on the UI thread. An
	 * empty errorMsg means success; otherwise it carries the IOException message.
	 */
	private void registerWithGcm(){ 
		new AsyncTask<Void, Void, String>() {
			 @Override
			 protected String doInBackground(Void... param) { 
				 return registerGcm(param);
			 } 
			 @Override
			 protected void onPostExecute( 
					 final String errorMsg) {
				onRegistrationDone(errorMsg);
			 }
			 
			private String registerGcm(Void... params){
				String errorMsg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(appContext);
					}
					// Cleared first so a failed register leaves it null, which onRegistrationDone
					// checks.
					registrationId = null; 
					registrationId = gcm.register(senderId);
                    
                    
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					int appVersion = getAppVersion(appContext);
					SharedPreferences.Editor editor = prefs.edit();
		            // The appVersion is stored with the id so getRegistrationId can detect an app
		            // update later.
		            editor.putString("registration_id", registrationId);
		            editor.putInt("appVersion", appVersion );
		            editor.commit();
					
				} catch (IOException ex) {
					errorMsg = ex.getMessage();
				} 
				return errorMsg;
			} 
			
			private void onRegistrationDone(String errorMsg){
				// With no stored userId the user hasn't signed up, so the dialog closes and the
				// form opens. Otherwise the progress dialog stays up until registerWithServer
				// reports its result.
				if ( errorMsg == "" && registrationId!=null ){
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					userId =  prefs.getString("userId", null);
					if ( userId == null ){
						//not registred
						progressDialog.dismiss();
						startRegistration();
					}else{
						//its registered , just send registration id to server
						UserSession.userId = userId;
						
						CallSignaling.UserInfo userInfo = new CallSignaling.UserInfo();
						userInfo.id = userId;
						userInfo.regId = registrationId;
						
						Gson gson = new Gson();
						String userToJson = gson.toJson(userInfo, CallSignaling.UserInfo.class);
						
						registerWithServer(userToJson);
						
					}
				} else{
					Toast.makeText(MainActivity.this, "something went wrong, try later...",Toast.LENGTH_SHORT).show();
					progressDialog.dismiss();
					finish();
				}
			}
		 }.execute(null, null, null); 
	}
	
	/**
	 * Takes the result of the navigation screen. Null data means the user left, so pendingState
	 * and the saved callee are cleared and the app closes. A calleeId in the extras starts an
	 * outgoing call with request code 5.
	 */
	private void handleIntent( Intent intent ){
		if ( intent!=null ){
			Bundle bundle = intent.getExtras();
			calleeId = bundle.getString("calleeId");
			calleeName = bundle.getString("calleeName");
			UserSession.remoteId = calleeId;
			UserSession.remoteName = calleeName;
			
			if ( calleeId!=null ){
				Intent callAction = new Intent(MainActivity.this, OutgoingCallActivity.class);
				startActivityForResult(callAction , 5 );
			}
		}else{
			// Locked on this because pendingState is written here on the UI thread.
			synchronized(this){    pendingState = 0;      }
			saveCalleeId("");
			finish();
		}
	}
	
	/**
	 * Reads up to three path segments in order: callee id, callee name, event id; extra segments
	 * are ignored. For example, a path "/abc/Bob" gives id "abc", name "Bob" and an empty eventId.
	 */
	private void handleDeepLink(Uri data){
		
		List<String> params = data.getPathSegments();
		
		String encodedCalleeId = "";  
		String encodedCalleeName  = "";
		String eventId = "";
		
		for (int i=0; i<params.size(); i++){
			if ( i==0 ) 
				encodedCalleeId = params.get(0);
			if ( i==1 ) 
				encodedCalleeName = params.get(1);
			if ( i==2 ) 
				eventId = params.get(2);
		}
		
		UserSession.remoteId = calleeId = MainActivityNavigation.urlCodec( encodedCalleeId , false );
		UserSession.remoteName = calleeName = MainActivityNavigation.urlCodec( encodedCalleeName , false );
		
		// Both raw segments must be non-empty and both decoded values non-null, else the link
		// falls back to navigation.
		if ( !encodedCalleeId.equals("") && !encodedCalleeName.equals("") && calleeId!=null && calleeName!=null ){
			// Compares against UserSession.userId, which onCreate sets before calling this.
			if ( UserSession.remoteId.equals(UserSession.userId) ){
				//Calling yourself.
				Toast.makeText(getApplicationContext(), "Looks like calling youself!", Toast.LENGTH_SHORT).show();
				startNavigation();
			}else{
				//save the callee for later reference
				CallHistoryStore callStore = 
						new CallHistoryStore(this); 
					
				callStore.addContact( calleeName, calleeId ,"1", "" );
				callStore.close();
				
				Intent callAction = new Intent(MainActivity.this, OutgoingCallActivity.class);
				startActivityForResult(callAction , 5 );
			}
		}else{
			//invalid link, go to navigation activity
			startNavigation();
		} 
	}
	
	/**
	 * Uses the same credential, rootUrl and gzip settings as the call API. It sends userId, the
	 * stored email and registrationId, and a null status or an IOException yields null.
	 */
	private void registerWithServer( final String jsonString ){
		 
		new AsyncTask<String, Void, String>() {
			
			 @Override
			 protected String doInBackground(String... param) { 
				 return requestRegistration(param);
			 } 
			 @Override
			 protected void onPostExecute(String response) {
				onRegistrationResult(response);
			 }

			 private String requestRegistration(String... params){
				
				 
				GoogleAccountCredential credential = GoogleAccountCredential.usingAudience(
						MainActivity.this.getApplicationContext(), "server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				credential.setSelectedAccountName(prefs.getString("userEmail", null));
				
				RegistrationApi service = new RegistrationApi.Builder (
					AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), credential)
						.setRootUrl(prefs.getString("rootUrl", CallResponseApi.DEFAULT_ROOT_URL))
						.setGoogleClientRequestInitializer(new GoogleClientRequestInitializer(){
							@Override public void initialize(AbstractGoogleClientRequest<?> httpRequest) throws IOException{
								httpRequest.setDisableGZipContent(true);
							}
						}).build();
				
				 
				RegistrationRequest regReq = new RegistrationRequest();
				regReq.setId( userId );
				regReq.setEmail( prefs.getString("userEmail", null) );
				regReq.setRegId( registrationId );
				RegistrationResponse regRes;
				try {
						regRes = service.register(regReq).execute();
						if ( regRes.getStatus()==null ) return null;
				} catch (IOException e) {
					        return null;
				}
				
				return regRes.toString();
				 
			 }
			 
			 private void onRegistrationResult(String response){
				 if (  response != null && response!="" 
						 && registrationId!=null && registrationId!="" && userId!=null && userId!="" ){
					 // mark that registraton is completed.
					 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					 SharedPreferences.Editor editor = prefs.edit();
					 // This flag lets isRegistered skip the sign-up form on later launches.
					 editor.putBoolean("isRegisteredWithUs", true );
					 editor.commit();
					 
					 progressDialog.dismiss();
					 
					//start navigation activty
					 startNavigation();
					 
				 }else{
					 Toast.makeText(MainActivity.this, "something went wrong, try later...",Toast.LENGTH_SHORT).show();
					 progressDialog.dismiss();
					 finish();
				 }
			 } 
		 }.execute(null, jsonString, null); 
	}
	
	/**
	 * Static so callers without this activity can use it. It stores the first Google account's
	 * name as "userEmail", or returns null and stores nothing when there's no account.
	 */
	static String fetchAccountEmail(Context context) {
	   Account googleAccount = getGoogleAccount(AccountManager.get(context));
	   if ( googleAccount == null) {
		  return null;
       } 
	   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	   SharedPreferences.Editor editor = prefs.edit();
       editor.putString("userEmail", googleAccount.name);
       editor.commit();
       
       return googleAccount.name;
	 }
	
	/**
	 * Passing "" clears the stored callee.
	 */
	private void saveCalleeId(String callerId ){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("calleeId", callerId );
		editor.commit();
	}
	
	/**
	 * A recoverable problem shows the Play Services error dialog with request code 9000, and any
	 * other problem closes the activity. Either way it returns false, and onCreate then goes no
	 * further.
	 */
	private boolean checkPlayServices(){
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(status != ConnectionResult.SUCCESS) {
            if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.getErrorDialog(status, this, 9000).show();
            } else {
                finish();
            }
            return false;
        }
		return true;
	}
	@Override	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch ( requestCode ){
			case 1:
				handleIntent( data );
				break;
			case 3:  //registration completed
				// Sign-up counts as done only if the result carries a userId extra; otherwise the
				// app closes.
				if ( data==null || data.getExtras()==null || data.getExtras().getString("userId")==null ){
					//registration not completed by user
					finish();
					break;
				}else{
				    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				    SharedPreferences.Editor editor = prefs.edit();
				    editor.putBoolean( "isRegisteredWithUs", true );
					editor.commit();
					userId = data.getExtras().getString("userId");
					UserSession.userId = userId;
					startNavigation();
				}
				break;
			
			case 4://navigation activity
				    //check call made by user
					handleIntent( data );
				break;
			case 5: //outgoing call activity
				// The pending dial is logged first, whatever the outcome. Only a result with
				// userManuallyExited set returns to navigation; anything else closes the app.
				logDial();
				if ( data==null || data.getExtras()==null || data.getExtras().getBoolean("userManuallyExited", false ) == false  ){
						finish();
				}else{
						startNavigation();
				}
				break;
			default:
				break;
		}
	}
	
	 private boolean isRegistered(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()); 
		return prefs.getBoolean("isRegisteredWithUs", false);
	 }
	
	/**
	 * Returns "" when no id is stored or the app version changed since storing, which forces a new
	 * GCM registration. For example, stored appVersion 3 with current 4 gives "". A missing entry
	 * defaults to Integer.MIN_VALUE so it won't match.
	 */
	private String getRegistrationId( Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String storedId = prefs.getString("registration_id", "");
		if (storedId=="") {
		        return "";
		}
		
		//check if app got updated and register id not working
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		
		if ( registeredVersion!=currentVersion){
			return "";
		}
		
		registrationId = storedId;
		return registrationId;
	}
	
	private void saveOngoingCallState(String onGoingCall ){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("onGoingCall", onGoingCall );
		editor.commit();
		
	}
	
	/**
	 * Request code 3 routes the form's result to the registration case of onActivityResult.
	 */
	private void startRegistration(){
		
		Intent registrationIntent = new Intent(MainActivity.this, RegistrationActivity.class);
		registrationIntent.putExtra("registration_id", registrationId );
		startActivityForResult(registrationIntent, 3 );
	}
	
	/**
	 * Request code 4 sends the navigation screen's result through handleIntent.
	 */
	private void startNavigation(){
		callDeclined = false;
		Intent displayNavIntent = new Intent(MainActivity.this, MainActivityNavigation.class );
		startActivityForResult( displayNavIntent, 4 );
	}
	
	
	 /**
	  * dialLogged is static, so one dial is logged once across activity instances. OutgoingCallActivity
	  * sets it false when it places a call.
	  */
	 private void logDial(){
		 if ( dialLogged== false ){
			CallHistoryStore callStore = 
						new CallHistoryStore(this); 
			callStore.insertCall( UserSession.remoteName, UserSession.remoteId, "0", 0, "dial" );
			callStore.close();
			dialLogged = true;
		 }
	 }

	
	/**
	 * Hides the outgoing-call panel, then takes the same route as Back.
	 */
	public void ignoreCall(View view) {
		//ignore the call
		callDeclined = true;
		View layout = findViewById( R.id.relativeLayoutCallOut );
		layout.setVisibility( View.GONE );
		onBackPressed();
		
	}

	/**
	 * Back clears the saved callee, logs a pending dial and returns to navigation instead of
	 * leaving the app. The message button may be absent from the layout, hence the null check.
	 */
	@Override
	public void onBackPressed() { 
		
		//make call back button works
		saveCalleeId( "" );
		Button msgSender = (Button)findViewById( R.id.btnMsgYourFrnd );
		
		logDial();
		
		if ( msgSender!=null ) msgSender.setVisibility( View.GONE );
		
		startNavigation();
	}

 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		UserSession.userStatus   = "";
		
		// Sends one screen view per creation, tagged with the class's simple name.
		tracker = ( ( AnalyticsApplication )getApplication() ).getTracker();
		
	    // Google Analytics 
	    String tag = this.getClass().getSimpleName();
	    tracker.setScreenName(tag);
	    tracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		//Cancel the missed call notification.
		NotificationManager notificationManager =  (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE ); 
		// Uses the same id as IncomingCallActivity's missed-call notification, so opening the app
		// clears it.
		notificationManager.cancel( GcmIntentService.NOTIFICATION_ID );
		
		appContext = getApplicationContext();
		gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		userEmail = prefs.getString("userEmail",null);
		
		//get emailid here, 
		if ( userEmail == null ){
			// Only looked up when no email is stored, so the first Google account is fixed at
			// first launch.
			userEmail = fetchAccountEmail( appContext );
		}
		
		// Starting here means no call is in progress, so the flag left by a previous call is
		// reset.
		saveOngoingCallState("N");
		
		//Check device for Play Services APK. If check succeeds, proceed with GCM registration.
		if ( checkPlayServices() ){			
			if ( getRegistrationId(appContext) == "" ){
				//reg id not available
				
				progressDialog = ProgressDialog.show(MainActivity.this,  "Registering",
						"Please wait...", true);	
				
				registerWithGcm();
				
			}else{  
				
				//reg id available.
				if ( !isRegistered() ){
					//user not registered with us, So show registion form
					startRegistration();
				}else{
					userId =  prefs.getString("userId", null);
					userName = prefs.getString("userName", null );
					UserSession.userId = userId;
					UserSession.userName = userName;
					if ( userId == null ){
						//userId not available, so start registration
						startRegistration();
					}else{
						//userId available.
						Uri data = getIntent().getData();
						// Only links whose host contains one of the two known names are treated as
						// call links; others go to navigation.
						if ( data!=null && 
							(data.getHost().contains("first-host.example") || data.getHost().contains("second-host.example") )	) 
						{
							//called with deeplink
							handleDeepLink( data );
						}else{
							//start normally
							startNavigation();
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void onPause( ){
		
		super.onPause();
		 
	}
	
	@Override
	protected void onStop( ){
		super.onStop();
		
		if ( ringtonePlayer != null ){
			ringtonePlayer.stop();
			audioManager.setSpeakerphoneOn( false );
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume , AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
		}
		
		// Cancels the shared registration timer, if one is set, whenever this activity stops.
		if ( registrationTimer!=null ){
			registrationTimer.cancel();
		}
		
	}
	
	 

 
}
