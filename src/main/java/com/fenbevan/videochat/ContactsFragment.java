/*
 * Shows the saved contacts in a fragment, lets the user filter them by typed text or by
 * phone-keypad digits, and returns the chosen contact to the host activity as a call result.
 * LoadContactsTask reads rows with flag = 1 from CallHistoryStore off the main thread and copies
 * them into contacts. filteredContacts is the subset the ContactAdapter displays, and the search
 * watcher rebuilds it on every edit. In keypad mode digits are expanded to letter strings and
 * matched against contactsText; the indices found there map back to contacts, and matchKey keeps
 * any contact from being listed twice. Long-pressing a row renames it or deletes it, both in the
 * store and in the lists.
 */
package com.fenbevan.videochat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Listens for clicks on the search field and the keyboard button. onCreateView must run before the
 * adapter, the store or any handler is used, because it sets activity, inflater and contactStore.
 */
public class ContactsFragment extends Fragment implements View.OnClickListener{

	private String selectedId ;
	LayoutInflater inflater;

    EditText searchEdit;
    /**
     * Every contact loaded from the store, in load order; indices into this list are the numbers
     * written into contactsText and matchKey.
     */
    ArrayList<HashMap<String, Object>>  contacts= new ArrayList<HashMap<String, Object>>();
    /**
     * Rows currently shown. The adapter is built over this very list, so it is changed in place
     * and followed by notifyDataSetChanged rather than replaced. Its entries are the same HashMap
     * objects as in contacts.
     */
    ArrayList<HashMap<String, Object>>  filteredContacts = new ArrayList<HashMap<String, Object>>(contacts);
    ArrayList<Integer> matchIndices = new ArrayList<Integer>();
    
    /**
     * True while the search field takes phone-keypad input; only then does afterTextChanged run
     * the letter expansion.
     */
    private boolean numericMode = false;
    /**
     * Indices already added to filteredContacts during the current search, each wrapped as $i$ so
     * that index 1 is not found inside $11$; it is reset at the start of each edit.
     */
    private String matchKey="";
    /**
     * Lowercased current query, read by the adapter to highlight the matching part of each row.
     */
    private String searchQuery = "";
    
    // "\n<index>\r<lowercased name>" for every contact, used by the keypad search
    private String contactsText;
    Context context = null;
    FragmentActivity	activity  = null;
    View rootView = null;
    
    CallHistoryStore contactStore = null;
    private ListView listView;
    private ProgressDialog progressDialog;
    
    /**
     * Letters on each phone key; keys 0, 1, +, # and * map to themselves. letterCombinations looks
     * up each typed digit here.
     */
    static final HashMap <Character,String> keypadLetters = new HashMap <Character,String>(){
        {
            put('0',"0");
            put('1',"1");
            put('2',"abc");
            put('3',"def");
            put('4',"ghi");
            put('5',"jkl");
            put('6',"mno");
            put('7',"pqrs");
            put('8',"tuv");
            put('9',"wxyz");
            put('+',"+");
            put('#',"#");
            put('*',"*");
        }
    };

    /**
     * Loads contacts in doInBackground and hands them over in onPostExecute, which runs on the
     * main thread, so contacts, filteredContacts and the adapter are only touched there. The task
     * starts in onCreateView before the adapter is created, but onPostExecute cannot run until
     * onCreateView has returned, so adapter is set by then.
     */
    public class LoadContactsTask extends AsyncTask
    {
        private ArrayList<HashMap<String, Object>> loaded = new ArrayList<HashMap<String, Object>>();

        protected String loadContacts(String... params) {
            // Only rows whose flag column is 1 are loaded.
            Cursor contactCursor=contactStore.getContacts("flag = 1");
            contactCursor.moveToFirst();
            HashMap<String, Object>  contactInfo;
            // An empty result still yields one placeholder row named (none), which the adapter
            // draws in italics and the long-click handler ignores.
            if(contactCursor.getCount() == 0){
                contactInfo = new HashMap<String, Object> ();
                contactInfo.put("friendname","(none)");
                contactInfo.put("friendnumber","");
                contactInfo.put("flag","");
                loaded.add(contactInfo);
            }

            while (!(contactCursor.isAfterLast())) {
                contactInfo = new HashMap<String, Object> ();
                int colAll = contactCursor.getColumnCount();
                for (int ii=0; ii < colAll; ii++) {
                    // Each column becomes a map entry keyed by its column name, so later code
                    // relies on the store having friendname, friendnumber and flag columns.
                    contactInfo.put(contactCursor.getColumnName(ii), contactCursor.getString(ii));
                }
                loaded.add(contactInfo);
                contactCursor.moveToNext();
            }
            contactCursor.close();
            return null;
        }


        protected void showContacts(String result) {
            if(progressDialog != null)
              progressDialog.dismiss();

            contacts.clear();
            contacts.addAll(loaded);
            // Clearing contactsText makes the next search rebuild the keypad index from the new
            // list.
            contactsText = null;
            filteredContacts.clear();
            filteredContacts.addAll(contacts);
            adapter.notifyDataSetChanged();
        }


        @Override
        protected void onPreExecute(){
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return  loadContacts((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showContacts((String) result);
        }
    }

	public class ContactAdapter extends ArrayAdapter<HashMap<String, Object>> {
		Typeface robotoMedium ;
		Typeface robotoRegular;
		Typeface robotoItalic ;
		TextAppearanceSpan highlightSpan;
		
		/**
		 * Backgrounds for rows whose flag is 1 and the alternating stripe for other rows; both are
		 * picked by position modulo 2.
		 */
		private int[] flagColors = {Color.parseColor("#30FFFFFF"),Color.parseColor("#30C4C4C4")};
		private int[] stripeColors = {Color.parseColor("#30C4C4C4"),Color.parseColor("#30FFFFFF")};
		
		ViewHolder holder;

		public ContactAdapter(Activity context, int textViewResourceId,
				ArrayList<HashMap<String, Object>> filteredContacts) {
			super(context, textViewResourceId, filteredContacts);

			// Reads the outer fragment's activity field, not the constructor argument, so activity
			// must be set before the adapter is built.
			robotoMedium = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf");
			robotoRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");
			robotoItalic = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Italic.ttf");
			ColorStateList blueColor = new ColorStateList(
			        new int[][] { new int[] { } },
			        new int[] { 0xFF03AEDA }
			);
			
			 // One bold span in a fixed blue, reused to mark the part of a name or number that
			 // matches the query.
			 highlightSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1,
			            blueColor, null);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			
			View rowView = convertView;
			
			// A recycled row already carries its ViewHolder in its tag, so the child lookups only
			// happen for newly inflated rows.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.rowlayoutcontact, null);
				holder = new ViewHolder();
				holder.labelView = (TextView) rowView.findViewById(R.id.label);
				holder.valuesView = (TextView) rowView
						.findViewById(R.id.values);
				holder.iconView = (ImageView) rowView.findViewById(R.id.icon);

				holder.tinyIconView = (ImageView) rowView.findViewById(R.id.tinyicon);

				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();

			}

			String name = (String) this.getItem(position).get("friendname");
			// With an empty query indexOf returns 0 and the span covers zero characters, so the
			// name appears unmarked. Example: name Anna and query nn give mStart 1 and mEnd 3.
			int mStart = name.toLowerCase(Locale.US).indexOf(searchQuery.toLowerCase(Locale.US));
			int mEnd = mStart+searchQuery.length();
			
			if(mStart != -1)  {
				Spannable sb = new SpannableString(name);
				
				sb.setSpan(highlightSpan, mStart, mEnd,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				holder.labelView.setText(sb);
			}
			else {
				holder.labelView.setText(name);
			}
			
			
			String number = this.getItem(position).get("friendnumber").toString();
			mStart = number.toLowerCase(Locale.US).indexOf(searchQuery.toLowerCase(Locale.US));
			mEnd = mStart+searchQuery.length();
			
			// The number is marked only for a non-empty query.
			if(mStart > -1 && !searchQuery.equals(""))
			{	
				Spannable sb = new SpannableString(number);
				sb.setSpan(highlightSpan, mStart, mEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.valuesView.setText(sb);
			}
			else {
				holder.valuesView.setText(number);
			}
			  
			  // Even positions get the first stripe color and odd positions the second; the
			  // header, placeholder and flag branches below may then overwrite this background.
			  int colorPos = position % stripeColors.length;
			  rowView.setBackgroundColor(stripeColors[colorPos]); 
			  
			// Header rows get a transparent icon, the medium font and a dark background. A
			// clickable row view handles its own clicks, so header and placeholder rows do not
			// reach the list's item listeners, while ordinary contacts are left non-clickable so
			// they do.
			if(name.equals("All Contacts") || name.equals("Friends on Video Calling")){	
				holder.iconView.setImageResource(R.drawable.icontrans);
				holder.labelView.setTypeface(robotoMedium);
				rowView.setBackgroundColor(Color.parseColor("#30011551"));
				rowView.setClickable(true);
				
			}
			else if(name.equals("(none)")){
				holder.iconView.setImageResource(R.drawable.icontrans);
				holder.labelView.setTypeface(robotoItalic);
				rowView.setClickable(true);
			}
			else{
				holder.labelView.setTypeface(robotoRegular);
				holder.iconView.setImageResource(R.drawable.contact);
				rowView.setClickable(false);
			}
			

			// A flag of 1 adds the small app icon and replaces the stripe with a flag color; for
			// example, position 3 gives 3 % 2 = 1, the second entry of flagColors.
			String fullFlagVal = getItem(position).get("flag").toString();
			if(fullFlagVal.equals("1")){
				holder.tinyIconView.setImageResource(R.drawable.icon);
				int colorPosB = position % flagColors.length;
				  rowView.setBackgroundColor(flagColors[colorPosB]); 
			}
			else{
				holder.tinyIconView.setImageResource(R.drawable.icontrans);
			}
			return rowView;	

		}
		
		/**
		 * Holds a row's child views so getView can refill them without searching the layout again.
		 */
		private class ViewHolder {

			public TextView labelView;
			public TextView valuesView;
			public ImageView iconView;
			public ImageView tinyIconView;

		}

	}
 
	ContactAdapter adapter;
	
	public ContactsFragment() {
		
	}

	/**
	 * For each contact i, appends a newline, i, a carriage return and the name, then lowercases
	 * the whole text, so names can be searched as letters with the index just before each name.
	 * Example: a contact Ann at index 0 adds \n0\rann. Callers run it only when contactsText is
	 * null.
	 */
	private void buildContactsText(){
		
    	  for(int i=0; i < contacts.size(); i++){
    		  String  friendname = contacts.get(i).get("friendname").toString();
	    
    		   contactsText += "\n" + i + "\r" +  friendname;
	    	}
    		
    		if(contactsText != null)
    			contactsText = contactsText.toLowerCase();
	}
	
    /**
     * Explains that the list fills as invitations are accepted; OK opens the share chooser before
     * closing the dialog.
     */
    private void showAddFriendsDialog(){
		AlertDialog aboutDialog = new AlertDialog.Builder(activity).create();
		aboutDialog.setTitle("Add Friends");
		aboutDialog.setMessage("Contact list updated once your friend accept your invitation. Share and Invite your friends now!");
		aboutDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				shareApp();
				dialog.dismiss();
			}
		});

		aboutDialog.show();
    }
	
    
    /**
     * Returns the indices of contacts whose entry in contactsText contains item, skipping any
     * already in matchKey and recording the new ones. For each hit it looks back to the newline
     * and carriage return around it and parses the digits between them. It then cuts the text at
     * the next newline, so the next search starts in the following entry. Example: in
     * \n0\rann\n1\rbob, bo is found at 9, the newline before it is at 6 and the carriage return at
     * 8, so 1 is parsed and the text left is empty.
     */
    private ArrayList<Integer> findIndices(String item){
    	
		ArrayList<Integer>  itemIndices = new ArrayList<Integer> ();
		String nums  = "";
		String it = contactsText;
		int ind = it.indexOf(item);
		
		while (ind > -1) {

			int start = it.lastIndexOf('\n', ind);
			int end  = it.lastIndexOf('\r', ind +1);

			if(start > -1 && end> -1){
				
				nums = it.substring(start+1,end);	
				
				try{
					int intVal = Integer.parseInt(nums);
					
					if(matchKey.indexOf("$" +intVal +"$") == -1){
						itemIndices.add(intVal);
						matchKey += "$" +intVal +"$";
					}
						
				}catch(Exception e){
					e.printStackTrace();
				}
					
			}

			start = it.indexOf('\n', ind);
			if(start > -1){
				// The kept text starts with that newline, so the look-back on the next hit still
				// finds its entry's start.
				it = it.substring(start);
			}
			else{
				it = "";
			}

			ind = it.indexOf(item);
		}
		return itemIndices;
    }
   
	/**
	 * Replaces the field's filters with a length limit of num and a filter that drops a whole
	 * insertion if any character is outside 0-9, +, * and #; returning null keeps the input as
	 * typed.
	 */
	private void restrictInputLength(int num){
		InputFilter[] fArray = new InputFilter[2]; 
		fArray[0] = new InputFilter.LengthFilter(num);
		fArray[1] = new InputFilter(){
		     public CharSequence filter(CharSequence source,int start,int end, Spanned dest,int dstart,int dend) {
		         if(end>start) {
		                      
		             char[] acceptedCharacters = new char[] {
		                 '0','1','2','3','4','5','6','7','8','9','+','*','#'
		             };
		              
		             for(int index = start; index < end; index++) {
		                  
		                 if(!(new String(acceptedCharacters)).contains(String.valueOf(source.charAt(index)))) {
		                     return "";
		                 }
		             }
		         }
		         return null;
		     }
		 };
		 searchEdit.setFilters(fArray);		   
	}
    
    /**
     * With a null id or name no data intent is returned, only RESULT_OK. When the host activity
     * sits inside a parent, the result is set on the parent.
     */
    private void finishWithResult(String id,String name){
 	   
 	   Intent data = null;
 		if(id != null  && name != null){    		
			data = new Intent();
			data.putExtra("calleeId", id);
			data.putExtra("calleeName", name);
		}
   
 	 if(activity.getParent() == null){
 		 activity.setResult(Activity.RESULT_OK, data);
	 }  
 	 else{
 		 activity.getParent().setResult(Activity.RESULT_OK, data);
	 }
		activity.finish();
    }
	

  	
   /**
    * position is the row's index in filteredContacts, and number is the text in the row's number
    * field, which the store uses to find the contact.
    */
   private void showContactMenu(final String strName,final String flag,final int position,final String number){
		 CharSequence[] items = {"Rename", "Delete"};

		 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		 builder.setTitle(strName);
		 builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialogInterface, int item) {
		       if(item == 0){
		    	   
		    	   AlertDialog.Builder inputAlert = new AlertDialog.Builder(activity);
		    	   inputAlert.setTitle("friend name");
				   final EditText userInput = new EditText(activity);
		           userInput.setText(strName);
				   inputAlert.setView(userInput);
				   inputAlert.setPositiveButton("Ok",
		                   new DialogInterface.OnClickListener() {
		                       public void onClick(DialogInterface dialog, int whichButton) {
		                           // An empty name is ignored and the dialog just closes.
		                           String newName = userInput.getText().toString();
		                           if(!newName.equals("")){
		                        	   contactStore.renameFriend(number, newName);
		        					   Toast.makeText(activity, "user updated", Toast.LENGTH_SHORT).show();
		        					   // The map is shared with contacts, so renaming it here also
		        					   // renames it in the full list; clearing contactsText makes
		        					   // the keypad index pick up the new name.
		        					   HashMap<String, Object>  aContact  =  filteredContacts.get(position);
		        					   aContact.put("friendname", newName);

		        					   filteredContacts.set(position, aContact);
		        					   contactsText = null;
		        					   activity.runOnUiThread(new Runnable() {

		        							@Override
		        							public void run() {
		        								adapter.notifyDataSetChanged();									
		        							}
		        						});
		                           }
		                       }
		                   });

				   inputAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	
			            }
			        });
				   inputAlert.show();
		       }
		       else if(item == 1) {
		    	   contactStore.deleteContact(number);
		    	   Toast.makeText(activity, "deleted from friend list", Toast.LENGTH_SHORT).show();
		    	   // The shown list and contacts both lose the row, and the keypad index is rebuilt.
		    	   contacts.remove(filteredContacts.remove(position));
		    	   contactsText = null;
		    	   activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							adapter.notifyDataSetChanged();
							
						}
					});
		       }
		             
		    }
		});

    		// The menu dialog is centered on screen.
    		AlertDialog alert = builder.create();
		    WindowManager.LayoutParams wmlp = alert.getWindow().getAttributes();
		    wmlp.gravity = Gravity.CENTER;
	   	    alert.getWindow().setAttributes(wmlp);	   		
	   	    alert.show(); 
		}
   
   // Expands keypad digits into letter strings; keeps the full-length ones that occur in contactsText
   private ArrayList<String> letterCombinations(String digits) {
	    // result collects the candidates for the last digit that occur anywhere in contactsText;
	    // ret holds every prefix built so far and next the prefixes for the current digit.
	    ArrayList<String> result = new ArrayList<String>();
	    ArrayList<String> ret = new ArrayList<String>();
	    ArrayList<String> next = new ArrayList<String>();
	    
	    ret.add("");
	    for (int i = 0; i < digits.length(); ++i) {
	        for (String s : ret) {
	        	
	            // afterTextChanged only passes queries without 0 or 1, so each digit here maps to
	            // three or four letters. Example: 26 first gives a, b, c, then the nine pairs am
	            // through co.
	            String letters = keypadLetters.get(digits.charAt(i));
	            for (int j = 0; j < letters.length(); ++j) {
	            	String candidate = s +letters.charAt(j);
	                
	                next.add(candidate);
	                
                    // The lookup runs for every candidate but only full-length ones are kept;
                    // shorter prefixes stay in next even if they match nothing, so the count
                    // multiplies with each digit, e.g. 3 x 3 = 9 for 26.
                    int finOcc = contactsText.indexOf(candidate);
                   
                    if(finOcc > -1 && i == digits.length()-1){
                    	result.add(candidate);
                    }
	            }
	        	       
	        }
	       ret = next;
	       next = new ArrayList<String>();
	    }
	    
	    return result;
	}
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        
		  rootView =   inflater.inflate(R.layout.contacts, container, false);
		  // The soft keyboard starts hidden; it is shown by the keyboard button or a tap on the
		  // search field.
		  int softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
		  getActivity().getWindow().setSoftInputMode(softInputMode);
		  listView =(ListView) rootView.findViewById(android.R.id.list);

		  FloatingActionButton fab = (FloatingActionButton)rootView.findViewById(R.id.fab);
		  fab.attachToListView(listView);
		  
		  searchEdit  = (EditText) rootView.findViewById(R.id.search_edt);
		  searchEdit.setOnClickListener(this);
		  rootView.findViewById(R.id.keyboardButton).setOnClickListener(this);

		  fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The first click shows the explanation dialog; after that the flag is set, so
					// later clicks share at once.
					if(UserSession.addFriendsDialogShown)
						shareApp();
					else
						showAddFriendsDialog();
					UserSession.addFriendsDialogShown = true;
				}
			});
		
		  // activity, contactStore and inflater are set here and are needed by the adapter, the
		  // click handlers and onResume.
		  activity =  getActivity();
		  
	      context = activity.getApplicationContext();
	     
	      contactStore = new CallHistoryStore(activity);
	      progressDialog = new ProgressDialog(activity);
	      
	      // Contacts load only when the list is empty, so a view recreated on the same fragment
	      // instance reuses the loaded list.
	      if(contacts.size() == 0)
	      {
	      	  progressDialog.setTitle("Loading contacts");
	    	  progressDialog.setMessage("Please wait....");
	    	  progressDialog.show();
	    	  
	    	  LoadContactsTask loadContacts = new LoadContactsTask();
	    	  loadContacts.execute(new String[0]);
	      }
	      
	      // The adapter inflates its rows with this inflater.
	      this.inflater = inflater;
	      
	      adapter = new ContactAdapter(activity,R.layout.rowlayoutcontact,filteredContacts);
	     
	      listView.setFocusable(true);
	      listView.setAdapter(adapter);
	      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	              @Override
	              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	  // The row's number text is used as the callee id and its label as the name.
	            	  TextView valuesView = (TextView) view.findViewById(R.id.values);
	            
	      				selectedId = valuesView.getText().toString();
	            
	      				String label = ((TextView) view.findViewById(R.id.label)).getText().toString();
	      				// Header rows do nothing when chosen.
	      				if(label.equals("All Contacts")){
	      					
	      				}else if(label.equals("Friends on Video Calling")){
	      											
	      				}
	      				else{
	      					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	    	      		    String  userId = preferences.getString("userId",null);

	      					  // The callee id is compared with the userId in default preferences;
	      					  // a match shows a toast instead of closing with a result.
	      					  if(userId.equals(selectedId)){
	      						  Toast.makeText(context,"Looks like calling youself!", Toast.LENGTH_SHORT).show();
	      					  }
	      					  else{
	      						  finishWithResult(selectedId,label);
	      					  }
	      				}
	      			
	              }
	      });
	      
	      listView.setLongClickable(true);
	      listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

	    	  @Override
	    	  public boolean onItemLongClick(AdapterView<?> parent, View view,
	    			  int position, long id) {
	    	
	    		  String strName = ((TextView) view.findViewById(R.id.label)).getText().toString();
	   
	    		  // The (none) placeholder gets no menu; true is returned in every case so the
	    		  // long press is consumed and does not also count as a click.
	    		  if(!strName.equals("(none)")){
	    			  String number = ((TextView) view.findViewById(R.id.values)).getText().toString();
	    			  showContactMenu(strName,"0",position,number);
	    		  }
	    		 
	    		  return true;
	    	  }
	    	  });   
	      
	    
			  searchEdit.addTextChangedListener(new TextWatcher() {

				@Override
				  public void onTextChanged(CharSequence s, int start,
				                              int before, int count) {
				    }

				    @Override
				    public void beforeTextChanged(CharSequence s, int start, int count,
				        int after) {
				    }

				    @Override
				    public void afterTextChanged(Editable s) {
				    	// Each edit starts a fresh search: matchKey is cleared, the query is
				    	// lowercased, and contactsText is rebuilt if a load, rename or delete
				    	// cleared it.
				    	matchKey = "";
				    	String filterStr = searchEdit.getText().toString().toLowerCase(); 
				    	
				    	filteredContacts.clear();
				    	searchQuery = filterStr;
				    	if(contactsText == null)
				    		buildContactsText();
				    	
				        int contactLen= contacts.size();
						 for (int i=0; i<contactLen; i++) {
							
							  // The query is matched against the name and the number.
							  String  nameAndNumber = contacts.get(i).get("friendname") + "\n" + contacts.get(i).get("friendnumber");
							  String loopStr =  nameAndNumber.toLowerCase();
				    		  int matchPos = loopStr.indexOf(filterStr);
				    		  // A contact matches when the query occurs in its lowercased name or
				    		  // number; for example, query an matches Anna. Its index is recorded
				    		  // so the keypad search below does not add it again.
				    		  if(filterStr.length() <= loopStr.length() && matchPos > -1){
				    			  	filteredContacts.add(contacts.get(i));
				    			  	matchKey+= "$" +i +"$";
							  }
				    	}
					
			            boolean isAllNums = false;
			            // In keypad mode the length filter allows ten characters, and a ten-digit
			            // query is cut to its first nine before expansion.
			            if(numericMode && filterStr.length() >= 10)
			              filterStr = filterStr.substring(0, 10 - 1);
			              
			            // An empty query, or one with 0, 1, *, # or +, has no letter form, so the
			            // keypad search is skipped; in keypad mode the length limit is raised to
			            // 13.
			            if(filterStr.equals("") || filterStr.indexOf("0") > -1 || filterStr.indexOf("1") > -1 || filterStr.indexOf("*") > -1 || filterStr.indexOf("#") > -1 || filterStr.indexOf("+") > -1){
			            	
			            	if(numericMode)
			            		restrictInputLength(13);
			            
			            }
			            else{
			            	// Otherwise keypad expansion runs only in numeric mode and only for a
			            	// plain digit string.
			            	isAllNums = (numericMode && filterStr.matches("-?\\d+(\\.\\d+)?"));
			            }
			            
			         
			            // Each letter combination is looked up in contactsText and the matching
			            // contacts are appended after the plain matches; for example, 26 finds a
			            // contact named Ann through an.
			            if(isAllNums){
			            	ArrayList<String> lCombos = letterCombinations(filterStr);
				              int lCombosLen = lCombos.size();
				              for (int k=0; k < lCombosLen; k++) {
				           
				                 String str = lCombos.get(k);
				                 ArrayList<Integer>  resultIndices =  findIndices(str);
				                 
				                 int indicesCnt = resultIndices.size();
					        		for(int j =0;j < indicesCnt;j++){
					        			
					        			 int ii = resultIndices.get(j);
					        			filteredContacts.add(contacts.get(ii));
					        		
					        		}
									}
								}		
				    	
					adapter.notifyDataSetChanged();
				  }
				    
				});
			  
	        return rootView;
	    }
	 
	@Override
		public void onResume() {
			super.onResume();	
			// A new store is opened each time the fragment resumes, using the activity set in
			// onCreateView.
			contactStore = new CallHistoryStore(activity);
		
		}    
	  
	 /**
	  * Opens a chooser to share plain text carrying the link from MainActivityNavigation.
	  */
	 public void shareApp(){
	
		  Intent sharingIntent = new Intent();
		  sharingIntent.setAction(Intent.ACTION_SEND);
		  sharingIntent.putExtra(Intent.EXTRA_TEXT, "click to video chat : "+MainActivityNavigation.getShareUrl());
		  sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Video Chat");
		  sharingIntent.setType("text/plain");
		 
		  startActivity(Intent.createChooser(sharingIntent, "Video Chat"));
	 }
	


	/**
	 * Tapping the search field leaves keypad mode: text input, keyboard shown and a 20-character
	 * limit. In text mode it does nothing.
	 */
	public void switchToTextMode(View view){
			  
		  if(numericMode){
			  numericMode = false;
			  searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			  InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			  imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
			
			  InputFilter[] FilterArray = new InputFilter[1];
			  FilterArray[0] = new InputFilter.LengthFilter(20);
			  searchEdit.setFilters(FilterArray);
		  }
	  }
	 
	/**
	 * Flips between text mode with a 20-character limit and keypad mode with phone input, a
	 * 10-character limit and the keypad character filter; the keyboard is asked to show in both
	 * cases.
	 */
	public void toggleKeypad(View view){

		  if(numericMode){
			  numericMode = false;
			  searchEdit.setInputType(InputType.TYPE_CLASS_TEXT);
			  
			  InputFilter[] FilterArray = new InputFilter[1];
			  FilterArray[0] = new InputFilter.LengthFilter(20);
			  searchEdit.setFilters(FilterArray);
		  }
		  else
		  {
			  numericMode = true;
			  searchEdit.setInputType(InputType.TYPE_CLASS_PHONE);
			  InputFilter[] fArray = new InputFilter[2]; 
			  
			  fArray[0] = new InputFilter.LengthFilter(10);
				
			  fArray[1] = new InputFilter(){

				     public CharSequence filter(CharSequence source,int start,int end, Spanned dest,int dstart,int dend) {
				         if(end>start) {
				                      
				             char[] acceptedCharacters = new char[] {
				                 '0','1','2','3','4','5','6','7','8','9','+','*','#'
				             };
				              
				             for(int index = start; index < end; index++) {
				                  
				                 if(!(new String(acceptedCharacters)).contains(String.valueOf(source.charAt(index)))) {
				                     return "";
				                 }
				             }
				         }
				         return null;
				     }
				 };
				 searchEdit.setFilters(fArray);		
		  }
		  
		  InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		  imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Dispatches clicks on the search field and the keyboard button, which onCreateView registered
	 * with this fragment.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id) {
		case R.id.search_edt:
			switchToTextMode(v);
			break;
		case R.id.keyboardButton:
			toggleKeypad(v);
			break;

		default:
			break;
		}
		
		
	}
	   
 
}
