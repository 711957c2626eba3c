/*
 * Shows the stored video call log as a list and lets the user act on an entry. onCreateView opens
 * a CallHistoryStore and starts LoadHistoryTask, which reads the call table off the UI thread and
 * then refills historyList in place. CallHistoryAdapter draws each HashMap row from that same
 * list, so any change to the list followed by notifyDataSetChanged updates the screen. A tap
 * offers a call or a share link, and a long press offers rename or delete. Starting a call returns
 * the chosen number and name to the host activity as its result and finishes it.
 */
package com.fenbevan.videochat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CallHistoryFragment extends Fragment {
    private ProgressDialog progressDialog;
    private ListView listView;
    CallHistoryAdapter adapter;
    /**
     * Shared with the adapter and the load task: each row maps column names to string values, and
     * its indexes match the list positions used by the click handlers.
     */
    ArrayList<HashMap<String, Object>> historyList;
    View rootView = null;
    LayoutInflater inflater;
    Activity activity = null;
    /**
     * Replaced in onCreateView and again in onResume, so dialogs and the load task use whichever
     * store was opened last.
     */
    CallHistoryStore historyStore = null;
    /**
     * The list is created once per fragment instance so the adapter and later reloads keep the
     * same object.
     */
    public CallHistoryFragment(){
        historyList = new ArrayList<HashMap<String, Object>>();
    }

    /**
     * Sends plain text holding the share URL through the system chooser.
     */
    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "click to video chat: " + MainActivityNavigation.getShareUrl());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Video Chat");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Video Chat"));
    }

    /**
     * Ends the host activity with RESULT_OK, attaching calleeId and calleeName only when both
     * values are non-null; otherwise the result carries no data.
     */
    private void finishWithCallee(String number, String name) {
        // clear userStatus before returning to the main screen
        UserSession.userStatus = "";

        Intent i = null;
        if (name != null && number != null) {
            i = new Intent();
            i.putExtra("calleeId", number);
            i.putExtra("calleeName", name);
        }
        // When the activity is embedded in a parent, the result has to be set on the parent for
        // the caller to receive it.
        if (this.activity.getParent() == null) {
            this.activity.setResult(Activity.RESULT_OK, i);
        }
        else {
            this.activity.getParent().setResult(Activity.RESULT_OK, i);
        }
        this.activity.finish();
    }

    /**
     * callIndex is the row's position in historyList, so the in-memory edits below assume the list
     * has not been reloaded while the dialog is open.
     */
    private void showEntryMenu(final String title, final String callId, final int callIndex, final String number) {

        final CharSequence[] items = {"Rename", "Delete"};
        // Creating and Building the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Rename: an empty name is ignored; otherwise the store renames the number in both
                // tables and the visible row is patched without reloading from the database.
                if (item == 0) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);

                    alert.setTitle("friend name");
                    final EditText text = new EditText(activity);
                    text.setText(title);
                    alert.setView(text);

                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String name = text.getText().toString();
                            if (!name.equals("")) {
                                historyStore.renameFriend(number, name);
                                Toast.makeText(activity, "user updated", Toast.LENGTH_SHORT).show();
                                // Only this row is updated in memory, although renameFriend
                                // changes every stored row with the same number.
                                HashMap<String, Object> row = historyList.get(callIndex);
                                row.put("friendname", name);
                                historyList.set(callIndex, row);
                                activity.runOnUiThread(new Runnable() {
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
                } else if (item == 1) {
                    // Delete removes the row from the database and from historyList, which shifts
                    // later positions down by one before the adapter is refreshed.
                    historyStore.deleteCallById(callId);
                    Toast.makeText(activity, "deleted from friend list", Toast.LENGTH_SHORT).show();
                    historyList.remove(callIndex);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        // The dialog's window attributes are read and written back with centre gravity before it
        // is shown.
        final AlertDialog menu = builder.create();
        // center the dialog on screen
        WindowManager.LayoutParams wmlp = menu.getWindow().getAttributes();
        wmlp.gravity = Gravity.CENTER;
        menu.getWindow().setAttributes(wmlp);

        menu.show();

    }

    /**
     * Builds the list view, opens the store, and sets up the adapter and both click handlers
     * around historyList.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.callhistory, container, false);
        this.activity = this.getActivity();
        listView = (ListView) rootView.findViewById(android.R.id.list);

        progressDialog = new ProgressDialog(activity);
        this.inflater = inflater;
        this.historyStore = new CallHistoryStore(activity);

        // A reload starts when the table is empty, the list is empty, or their sizes differ; with
        // an empty table the list holds one placeholder row, so count 0 against size 1 still
        // reloads.
        long count = this.historyStore.countCalls();
        if (count == 0 || historyList.size() == 0 || historyList.size() != count) {
            new LoadHistoryTask().execute();
        }
        // The adapter is built straight away over the current list; the task started above fills
        // it later and notifies the adapter.
        adapter = new CallHistoryAdapter(activity, R.layout.rowlayoutcallhistory, historyList);

        listView.setAdapter(adapter);
        listView.setClickable(true);
        listView.setLongClickable(true);

        // Long press opens the rename/delete menu for real entries; returning true consumes the
        // event, so a long press is not also handled as a tap.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View selectedView,
                                           int callIndex, long id) {

                TextView tv = (TextView) selectedView.findViewById(R.id.historyLabel);
                final String name = tv.getText().toString();
                // The placeholder row is recognised by its label text, and no menu opens for it.
                if (!name.equals("No call history found")) {
                    TextView numberView = (TextView) selectedView.findViewById(R.id.historyNumber);
                    final String number = numberView.getText().toString();
                    // The database id is taken from the backing row at the same position rather
                    // than from the view.
                    final String callId = historyList.get(callIndex).get("_id").toString();
                    showEntryMenu(name, callId, callIndex, number);
                }
                return true;
            }
        });

        // A tap opens a menu offering a video call to the number or a share of the app link.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            private void showShareMenu(final String title, final String callId, final int callIndex, final String number) {

                final CharSequence[] items = {"Video Call", "Share Link"};
                // Creating and Building the Dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                           finishWithCallee(number, title);
                        } else if (item == 1) {
                            shareApp();

                        } else if (item == 2) {
                            historyStore.deleteCallById(callId);
                            Toast.makeText(activity, "deleted from logs", Toast.LENGTH_SHORT).show();
                            historyList.remove(callIndex);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });
                final AlertDialog menu = builder.create();
                // center the dialog on screen
                WindowManager.LayoutParams wmlp = menu.getWindow().getAttributes();
                wmlp.gravity = Gravity.CENTER;
                menu.getWindow().setAttributes(wmlp);
                menu.show();

            }

            // The name and number come from the row's text views, so the call menu uses what the
            // adapter displayed.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View selectedView,
                                    int callIndex, long id) {

                TextView tv = (TextView) selectedView.findViewById(R.id.historyLabel);
                final String name = tv.getText().toString();
                if (!name.equals("No call history found")) {
                    TextView numberView = (TextView) selectedView.findViewById(R.id.historyNumber);
                    final String number = numberView.getText().toString();
                    final String callId = historyList.get(callIndex).get("_id").toString();
                    showShareMenu(name,callId,callIndex,number);
                }

            }
        });

        return rootView;
    }

    /**
     * A new store is created on every resume, so later dialogs and reloads use a fresh database
     * handle.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.historyStore = new CallHistoryStore(activity);
    }

    /**
     * Reads all call rows on a background thread, then swaps them into historyList on the UI
     * thread in onPostExecute.
     */
    public class LoadHistoryTask extends AsyncTask<String, Void, String> {

        ArrayList<HashMap<String, Object>> results = null;

        /**
         * Builds a new results list from the history cursor, newest first, turning each row into a
         * column-name-to-string map; the urls argument is not read.
         */
        protected String loadHistory(String... urls) {
            results = new ArrayList<HashMap<String, Object>>();
            Cursor cursor = historyStore.getCallHistory();
            // moveToFirst on an empty cursor leaves it after the last row, so the loop below is
            // skipped.
            cursor.moveToFirst();
            results.clear();
            while (!cursor.isAfterLast()) {
                HashMap<String, Object> row = new HashMap<String, Object>();
                // Every column is stored as a string, which is why the adapter calls toString on
                // each value it reads.
                for (int col = 0; col < cursor.getColumnCount(); col++) {
                    String stringCellValue = cursor.getString(col).toString();

                    row.put(cursor.getColumnName(col), stringCellValue);
                }
                results.add(row);
                cursor.moveToNext();
            }
            // An empty table becomes a single placeholder row whose empty callflag marks it for
            // the adapter and whose label the click handlers check.
            if (results.size() == 0) {
                HashMap<String, Object> row = new HashMap<String, Object>();
                row.put("friendname", "No call history found");
                row.put("_id", "");
                row.put("callflag", "");
                row.put("callhistory", "");
                row.put("calltime", "");
                row.put("friendnumber", "");
                results.add(row);
            }
            cursor.close();
            return null;
        }

        /**
         * Runs on the UI thread. The shared list is cleared and refilled rather than replaced,
         * because the adapter keeps its reference to this exact list.
         */
        protected void updateList(String result) {

            historyList.clear();
            historyList.addAll(results);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... arg0) {
            return loadHistory(arg0);
        }

        @Override
        protected void onPostExecute(String result) {
            updateList(result);
        }
    }

    /**
     * Binds each history map to a row layout, reusing recycled views through a view holder stored
     * in the view's tag.
     */
    public class CallHistoryAdapter extends ArrayAdapter<HashMap<String, Object>> {

        /**
         * One holder field shared by all rows; each getView call points it at the current row's
         * holder before the bind helpers use it.
         */
        RowViewHolder holder;
        private int[] altColors = {0x3003AEDA,0x30BFE8FF};
        private int[] rowColors = {0x30C4C4C4,0x30FFFFFF};

        Typeface mediumFont = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf");
        Typeface regularFont = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface italicFont = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Italic.ttf");

        public CallHistoryAdapter(Activity a, int r, ArrayList<HashMap<String, Object>> objects) {
            super(a, r, objects);
        }
        private class RowViewHolder {

            public ImageView icon;
            public ImageView responseIcon;
            public ImageView durationIcon;
            public TextView callTime;
            public TextView label;
            public TextView number;
            public TextView values;
        }


        /**
         * Writes the formatted call time into the current holder's time view.
         */
        private void bindCallTime(String dateTimeString) {
            String dateTime = formatCallDate(dateTimeString);
            holder.callTime.setText(dateTime);
        }

        /**
         * Shows the date as dd/MM/yyyy, or only the time when the call was today. Parsing with
         * yyyy-MM-dd reads just the leading date part of the stored timestamp.
         */
        private String formatCallDate(String dateTimeString) {
            SimpleDateFormat fromServerDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            // prepare the current date
            String currentTime = displayDateFormat.format(new Date());

            Date callDate = null;
            try {
                callDate = fromServerDateFormat.parse(dateTimeString );
            } catch (ParseException e) {

            }
            String parsedDate = displayDateFormat.format(callDate);
            // For a call today, the last eight characters of the stored value are taken as
            // HH:mm:ss; for example, 14:05:09 becomes 02:05PM with English AM/PM markers once the
            // space is removed.
            if (!currentTime.equals(parsedDate)) {
                return parsedDate;
            } else {
                // today so parse time only
                String time = dateTimeString.substring(dateTimeString.length() - 8, dateTimeString.length());
                return formatTime(time).replace(" ","");
            }

        }

        /**
         * Maps the dial, missed and received flags to their icons; any other flag leaves the image
         * already in the recycled view.
         */
        private void setResponseIcon(String flag) {
            if (flag.equals("dial")){
                holder.responseIcon.setImageResource(R.drawable.outgoing);
            } else if (flag.equals("missed")) {
                holder.responseIcon.setImageResource(R.drawable.missed);
            } else if (flag.equals("received")) {
                holder.responseIcon.setImageResource(R.drawable.incoming);
            }
        }

        /**
         * Turns a 24-hour HH:mm:ss string into 12-hour hh:mm with an AM/PM marker.
         */
        public String formatTime(String strTime) {

            SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a");
            SimpleDateFormat parsingFormat = new SimpleDateFormat("HH:mm:ss");

            Date time = null;
            try {
                time = parsingFormat.parse(strTime);
            } catch (ParseException e) {

            }
            return displayFormat.format(time);
        }

        /**
         * Fills one row from historyList at this position; the placeholder row only gets its
         * label.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new view is inflated and its children are looked up once; a recycled view gets
            // them back from its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rowlayoutcallhistory, null);
                holder = new RowViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.historyIcon);
                holder.label = (TextView) convertView.findViewById(R.id.historyLabel);
                holder.number = (TextView) convertView.findViewById(R.id.historyNumber);
                holder.responseIcon = (ImageView) convertView.findViewById(R.id.historyResponseIcon);
                holder.values = (TextView) convertView.findViewById(R.id.historyValues);
                holder.callTime = (TextView) convertView.findViewById(R.id.historyCallTime);
                holder.durationIcon = (ImageView) convertView.findViewById(R.id.historyDurationImage);

                convertView.setTag(holder);
            } else {
                holder = (RowViewHolder) convertView.getTag();
            }

            // Background colours alternate on even and odd positions.
            int indx = (position) % rowColors.length;

            convertView.setBackgroundColor(rowColors[indx]);

            // default profile image
            holder.icon.setImageResource(R.drawable.contact);
            String label = historyList.get(position).get("friendname").toString();
            holder.label.setText(label);
            final String callFlag =  historyList.get(position).get("callflag").toString();
            // An empty callflag means the placeholder row, so its icons are hidden and the number,
            // duration and time are not bound.
            if (callFlag.equals("")) {
                holder.icon.setVisibility(View.INVISIBLE);
                holder.durationIcon.setVisibility(View.INVISIBLE);
                convertView.setClickable(false);

            } else {

                // A recycled view may have held the placeholder, so its icons are shown again.
                holder.icon.setVisibility(View.VISIBLE);
                holder.durationIcon.setVisibility(View.VISIBLE);
                // Real call rows bind the number, direction icon, duration text and formatted
                // time.
                String number = historyList.get(position).get("friendnumber").toString();

                holder.number.setText(number);
                setResponseIcon(callFlag);
                String values = historyList.get(position).get("callhistory").toString();

                holder.values.setText(values);
                bindCallTime(historyList.get(position).get("calltime").toString());
            }

            return convertView;
        }
    }
}
