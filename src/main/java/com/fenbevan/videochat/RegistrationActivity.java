/*
 * Collects a number, used as the user id, and a display name, then registers them on a background
 * task through RegistrationApi. The client is built against the "rootUrl" preference or the API
 * default. On success it stores both values in the default preferences, sets UserSession.userName
 * and finishes with the id as its result. On any failure it toasts and stays open with the entries
 * intact, so the user can press register again. The GCM id comes from the starting intent's extra,
 * and the email comes from the "userEmail" preference.
 */
package com.fenbevan.videochat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.fenbevan.backend.api.registration.RegistrationApi;
import com.fenbevan.callresponse.api.CallResponseApi;
import com.fenbevan.registration.api.RegistrationRequest;
import com.fenbevan.registration.api.RegistrationResponse;

import java.io.IOException;

/**
 * Registration form: the user's number, which is the app's user id, and a display name. It
 * registers them with the backend together with the GCM id from the "registration_id" extra and
 * returns RESULT_OK with "userId" to MainActivity (request code 3).
 */
public class RegistrationActivity extends Activity {

	/**
	 * Both fields are set in onCreate and read by register, so the layout must contain both views.
	 */
	private EditText numberEdit;
	private EditText nameEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		numberEdit = (EditText) findViewById(R.id.editNumber);
		nameEdit = (EditText) findViewById(R.id.editName);
	}

	/**
	 * Called by the register button of the layout.
	 */
	public void register(View view) {
		// Trimmed before the check, so input of only spaces counts as empty and is refused. It
		// also means the stored id and name carry no outer spaces.
		final String userId = numberEdit.getText().toString().trim();
		final String userName = nameEdit.getText().toString().trim();
		if (userId.equals("") || userName.equals("")) {
			Toast.makeText(this, "Please enter your number and name", Toast.LENGTH_SHORT).show();
			return;
		}
		// Read on the main thread before the task starts. A missing extra gives null, which is
		// then sent as the regId.
		final String registrationId = getIntent().getStringExtra("registration_id");

		new AsyncTask<Void, Void, RegistrationResponse>() {

			@Override
			protected RegistrationResponse doInBackground(Void... params) {
				GoogleAccountCredential credential = GoogleAccountCredential.usingAudience(
						getApplicationContext(), "server:client_id:YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				credential.setSelectedAccountName(prefs.getString("userEmail", null));

				// The request initializer runs for each request of this client and disables gzip,
				// so request bodies go out uncompressed.
				RegistrationApi service = new RegistrationApi.Builder(
						AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), credential)
						.setRootUrl(prefs.getString("rootUrl", CallResponseApi.DEFAULT_ROOT_URL))
						.setGoogleClientRequestInitializer(new GoogleClientRequestInitializer() {
							@Override public void initialize(AbstractGoogleClientRequest<?> httpRequest) throws IOException {
								httpRequest.setDisableGZipContent(true);
							}
						}).build();

				// The email comes from the same "userEmail" preference as the credential's
				// account. The name has no typed setter, so it goes in as an extra "name" field
				// through set.
				RegistrationRequest regReq = new RegistrationRequest()
						.setId(userId)
						.setEmail(prefs.getString("userEmail", null))
						.setRegId(registrationId)
						.set("name", userName);
				try {
					return service.register(regReq).execute();
				} catch (IOException e) {
					// Only IOException is caught. Null then tells onPostExecute that the request
					// failed.
					return null;
				}
			}

			@Override
			protected void onPostExecute(RegistrationResponse response) {
				// A response with no status counts as a failure too. In both cases the form stays
				// open for another try.
				if (response == null || response.getStatus() == null) {
					Toast.makeText(RegistrationActivity.this, "something went wrong, try later...", Toast.LENGTH_SHORT).show();
					return;
				}
				// commit writes synchronously, so the id and name are stored before the result is
				// returned by finish.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editor.putString("userId", userId);
				editor.putString("userName", userName);
				editor.commit();
				// Only the name is copied into UserSession here. The id goes back in the result
				// intent.
				UserSession.userName = userName;

				Intent data = new Intent();
				data.putExtra("userId", userId);
				setResult(RESULT_OK, data);
				finish();
			}
		}.execute();
	}
}
