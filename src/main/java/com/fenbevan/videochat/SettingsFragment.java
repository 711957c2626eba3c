/*
 * Shows the app's settings as a list of five rows and runs an action for each one. onCreateView
 * stores the activity and inflater, fills the shared items list, and attaches a SettingsAdapter
 * that draws each row from that list. A row click reads the row's label text back from its view
 * and passes it to onSettingSelected. That method opens a dialog, the store page or a share
 * chooser, matching on the exact label string. The dialogs write the "userName" and
 * "notificationStatus" keys in default SharedPreferences, and the notification dialog rebuilds the
 * list so its row shows the new value.
 */
package com.fenbevan.videochat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsFragment extends Fragment {
	View rootView = null;
	LayoutInflater inflater;
	/**
	 * Shared with the adapter, which reads rows from this field directly, so it must be refilled
	 * in place and never reassigned.
	 */
	ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    private SettingsAdapter adapter;
    private ListView listView;
    private FragmentActivity activity;

	private String pendingLabel = null;


	/**
	 * Builds five rows in a fixed order. Only the notification row reads a stored value, which
	 * defaults to "ON". onSettingSelected matches these exact label strings, so renaming a label
	 * here needs the same change there.
	 */
	private void loadSettingItems() {

		SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
		String notificationStatus = prefs.getString("notificationStatus", "ON");

		HashMap<String, Object> map;

		// Without the clear, each reload from the notification dialog would append another five
		// rows, giving ten after the first change.
		items.clear();

		// add profile
		map = new HashMap<String, Object>();
		map.put("label", "My Profile");
		map.put("desc", "edit your display name");
		map.put("values", "");
		// Stored as an int resource id; getView turns it back into an int with toString and
		// parseInt, so this value must stay a plain integer.
		map.put("image", R.drawable.contact);
		items.add(map);

		map = new HashMap<String, Object>();
		map.put("label", "Chat Notification");
		map.put("desc", "set ring notification");
		map.put("values", notificationStatus);
		map.put("image", R.drawable.settings_notifications);
		items.add(map);
		
		map = new HashMap<String, Object>();
		map.put("label", "Clear Chat History");
		map.put("desc", "clears video chat history");
		map.put("values", "");
		map.put("image", R.drawable.ic_delete_pressed);
		items.add(map);

		map = new HashMap<String, Object>();
		map.put("label", "Share");
		map.put("desc", "share with friends");
		map.put("values", "");
		map.put("image", R.drawable.share);
		items.add(map);
		
		map = new HashMap<String, Object>();
		map.put("label", "Rate Us");
		map.put("desc", "rate our app for better user experience");
		map.put("values", "");
		map.put("image", R.drawable.settings_rating);
		items.add(map);
	}
	
	/**
	 * Prefills the input with the stored name, or empty if none is stored. Ok saves only non-empty
	 * text, both to UserSession.userName and to the "userName" preference; Cancel leaves both
	 * unchanged.
	 */
	private void showDisplayNameDialog() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		String userName = prefs.getString("userName", "");

		// Alert dialog here
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle("Display name");
		final EditText input = new EditText(activity);
		input.setText(userName);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				// new value for name
				String displayName = input.getText().toString();

				// Only the exact empty string is rejected; text of only spaces is not trimmed and
				// gets saved.
				if (!displayName.equals("")) {

					UserSession.userName = displayName;

					SharedPreferences.Editor prefsEditor = PreferenceManager
							.getDefaultSharedPreferences(activity).edit();
					prefsEditor.putString("userName", displayName);
					// commit writes synchronously, so the new name is stored before the toast
					// shows; its boolean result is not checked.
					prefsEditor.commit();

					Toast.makeText(activity, "Display name updated", Toast.LENGTH_SHORT).show();
					
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});
					
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		alert.show();
	}

	private void showNotificationDialog() {
		// This local array hides the fragment's items field inside this method. The listener's
		// index picks from it, so 0 means "ON" and 1 means "OFF".
		final CharSequence[] items = {"ON","OFF"};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Chat Notification");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {

				SharedPreferences.Editor prefsEditor = PreferenceManager
						.getDefaultSharedPreferences(getActivity()).edit();

				if (item == 0) {
					prefsEditor.putString("notificationStatus", "ON");
				} else if (item == 1) {
					prefsEditor.putString("notificationStatus", "OFF");
				}

				prefsEditor.commit();
				
		    	// Rebuilding the list puts the new status into the notification row's "values"
		    	// text, and notifyDataSetChanged redraws it.
		    	loadSettingItems();
		    	adapter.notifyDataSetChanged();
		    }
		});
		AlertDialog alert = builder.create();
		// The gravity is set on the dialog's window before show, so the dialog opens centered.
		WindowManager.LayoutParams wmlp = alert.getWindow().getAttributes();
		wmlp.gravity = Gravity.CENTER;
		alert.getWindow().setAttributes(wmlp);
		alert.show();
	}
	
	private void showClearHistoryDialog(){
		
		// Alert dialog here
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle("Chat History");
		// Yes clears the stored call history and shows a toast; No just cancels the dialog.
		alert.setMessage("Are you sure want to clear chat history?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
               	public void onClick(DialogInterface dialog, int id) {
               		clearChatHistory();
               		
    				Toast.makeText(activity, "Chat history cleared", Toast.LENGTH_SHORT).show();
               	}
           }).setNegativeButton("No", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
               }
           });
           
		alert.show();
	}
	
	/**
	 * Each call opens its own CallHistoryStore, clears it and closes it again, so no store stays
	 * open between calls.
	 */
	private void clearChatHistory(){
		
		CallHistoryStore callHistoryStore = new CallHistoryStore(activity);
		callHistoryStore.clearCallHistory();
		callHistoryStore.close();
		
	}

	/**
	 * Dispatches on the exact label text. A label with no match does nothing. For Rate Us, a
	 * device with no app that handles market: links throws ActivityNotFoundException, which is
	 * caught so the tap does nothing.
	 */
	private void onSettingSelected(String label){
		if(label.equals("Chat Notification")){
			showNotificationDialog();	
		}else if(label.equals("My Profile")){
			showDisplayNameDialog();
		}else if(label.equals("Clear Chat History")){			
			showClearHistoryDialog();
		}else if(label.equals("Rate Us")){
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
						+ activity.getPackageName())));
			} catch (ActivityNotFoundException e) {
				// no app store on this device
			}
		}else if(label.equals("Share")){
			shareApp();
		}	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.settings, container, false);
		// The settings layout must contain a ListView with the android.R.id.list id.
		listView = (ListView) rootView.findViewById(android.R.id.list);

		// This must run before the adapter is built, because the adapter's field initializers load
		// fonts from this activity's assets.
		activity = getActivity();

		loadSettingItems();

		// getView inflates rows with this stored inflater, so it must be set before the list draws
		// any row.
		this.inflater = inflater;
		adapter = new SettingsAdapter(activity, R.layout.rowlayoutsetting, items);

		listView.setFocusable(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The label comes from the clicked row's view, not from items by position, so
				// dispatch follows whatever text the row shows.
				String label = ((TextView) view.findViewById(R.id.labelSetting))
						.getText().toString();
				onSettingSelected(label);
			}
		});
		
		return rootView;
	}

	/**
	 * Adapter for the fragment's rows. Its typefaces and text style are built once when it is
	 * created.
	 */
	public class SettingsAdapter extends ArrayAdapter<HashMap<String, Object>> {

		ViewHolder holder;

		private int[] alternateColors = { 0x3003AEDA, 0x30BFE8FF };
		private int[] rowColors = { 0x30C4C4C4, 0x30FFFFFF };

		/**
		 * Loaded from the app's assets; the font files must exist under assets/fonts.
		 */
		Typeface mediumFont = Typeface.createFromAsset(
				activity.getAssets(), "fonts/Roboto-Medium.ttf");
		Typeface regularFont = Typeface.createFromAsset(
				activity.getAssets(), "fonts/Roboto-Regular.ttf");
		Typeface italicFont = Typeface.createFromAsset(
				activity.getAssets(), "fonts/Roboto-Italic.ttf");

		android.content.res.ColorStateList blueColorStateList = new android.content.res.ColorStateList(
				new int[][] { new int[] {} }, new int[] { 0xFF03AEDA });
		android.text.style.TextAppearanceSpan unreadLabelStyle = new android.text.style.TextAppearanceSpan(
				null, Typeface.BOLD, -1, blueColorStateList, null);

		public SettingsAdapter(Activity context, int layout,
				ArrayList<HashMap<String, Object>> data) {
			super(context, layout, data);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// The ViewHolder will buffer the assess to the individual
				// fields of the row
				// layout
				convertView = inflater.inflate(R.layout.rowlayoutsetting, null);
				holder = new ViewHolder();
				holder.labelText = (TextView) convertView
						.findViewById(R.id.labelSetting);
				holder.descText = (TextView) convertView
						.findViewById(R.id.valuesSetting);
				holder.valuesText = (TextView) convertView
						.findViewById(R.id.settedSettings);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.iconSetting);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Hook into the model class and populate row contents
			// Rows are read from the fragment's items list rather than getItem(position); this is
			// the same list passed to the constructor, so both stay in step as long as
			// loadSettingItems clears and refills it in place instead of replacing it.
			String labelText = items.get(position).get("label").toString();
			holder.labelText.setText(labelText);

			String descText = items.get(position).get("desc").toString();
			holder.descText.setText(descText);

			String valuesText = items.get(position).get("values").toString();
			holder.valuesText.setText(valuesText);

			// Alternates the row background by position: row 0 gets 0x30C4C4C4, row 1 gets
			// 0x30FFFFFF, row 2 gets grey again.
			int rowColorSelect = position % rowColors.length;
			convertView.setBackgroundColor(rowColors[rowColorSelect]);

			String imageString = items.get(position).get("image").toString();
			// For example, the Integer stored in "image" becomes its digit string here and is
			// parsed back to the same id.
			int imageRes = Integer.parseInt(imageString);

			// A 0 id falls back to a transparent icon so the row's text stays aligned.
			if (imageRes != 0) {
				holder.iconView.setImageResource(imageRes);
			} else {
				//  dummy image for maintain alignment only
				holder.iconView.setImageResource(R.drawable.icontrans);
			}

			// Typefaces are set on every bind, so recycled views always get the same fonts.
			holder.labelText.setTypeface(regularFont);
			holder.descText.setTypeface(italicFont);
			holder.valuesText.setTypeface(italicFont);

			return convertView;
		}

		private class ViewHolder {
			public TextView labelText;
			public TextView descText;
			public TextView valuesText;
			public ImageView iconView;
		}

	}
	
    /**
     * Sends a plain-text ACTION_SEND with a message built from
     * MainActivityNavigation.getShareUrl(), shown through a chooser titled "Video Chat".
     */
    public void shareApp() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "click to video chat with me: "
                + MainActivityNavigation.getShareUrl());
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Video Chat");
        sharingIntent.setType("text/plain");
        startActivity(Intent.createChooser(sharingIntent, "Video Chat"));
    }

	/**
	 * Only calls the superclass; the fragment has no extra cleanup.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
