package com.fenbevan.videochat;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Navigation screen with three tabs: contacts, call history and settings. A tab that picks a
 * callee sets this screen's result and finishes it, which returns to MainActivity (request code
 * 4); back finishes it with no result.
 */
public class MainActivityNavigation extends FragmentActivity {

	/**
	 * URL-encodes (encode true) or decodes (encode false) one part of a link; a part that can't be
	 * decoded gives null.
	 */
	public static String urlCodec(String part, boolean encode) {
		try {
			return encode ? URLEncoder.encode(part, "UTF-8") : URLDecoder.decode(part, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The link that MainActivity's deep-link handling turns back into a call to this user:
	 * https://first-host.example/<user id>/<user name>.
	 */
	public static String getShareUrl() {
		return new Uri.Builder().scheme("https").authority("first-host.example")
				.appendPath(urlCodec(UserSession.userId, true))
				.appendPath(urlCodec(UserSession.userName, true)).build().toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation);
		if (savedInstanceState == null) {
			showTab(new ContactsFragment());
		}
	}

	/**
	 * Called by the three tab buttons of the layout.
	 */
	public void onTabClick(View tab) {
		switch (tab.getId()) {
		case R.id.tabHistory:
			showTab(new CallHistoryFragment());
			break;
		case R.id.tabSettings:
			showTab(new SettingsFragment());
			break;
		default:
			showTab(new ContactsFragment());
			break;
		}
	}

	private void showTab(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.tabContent, fragment).commit();
	}
}
