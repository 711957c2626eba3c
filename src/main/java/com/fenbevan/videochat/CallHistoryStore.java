/*
 * Wraps the call-history and contact tables behind one writable connection opened in the
 * constructor. Calls are inserted by insertCall after older rows with the same number are removed,
 * read back newest first by getCallHistory, and capped at 500 rows when a store is created.
 * Contacts are added once per exact number and looked up by substring match on the number when
 * resolving names and numbers. The connection stays open until close is called.
 */
package com.fenbevan.videochat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CallHistoryStore {

    private SQLiteDatabase database;
    private CallHistoryDbHelper dbHelper;

    private String[] historyColumns = new String[]{
            "_id", "friendname", "friendnumber", "callhistory", "calltime", "callflag"
    };

    private String[] contactColumns = new String[]{
            "friendname", "friendnumber", "flag"
    };

    private long lastRowId = -1;
    private boolean ready = false;

    /**
     * Opens the database at once; every method then uses this connection.
     */
    public CallHistoryStore(Context context) {
        dbHelper = new CallHistoryDbHelper(context);
        database = dbHelper.getWritableDb();
        long count = countCalls();
        // The trim runs only when a store is created, so the table can grow past 500 rows until
        // the next one is made.
        if (count > 500) {
            trimHistory();
        }
    }

    /**
     * Formats the moment a number of seconds before now in SQLite's timestamp layout; for example,
     * 90 gives the time 90000 ms earlier.
     */
    private String timestampSecondsAgo(int seconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long currentTime = new Date().getTime();
        long timestampDate = currentTime - (seconds * 1000);
        return formatter.format(new Date(timestampDate));
    }


    /**
     * Deletes the oldest rows by calltime so that 500 remain.
     */
    private void trimHistory() {
        String[] clause = new String[]{
                "_id"
        };
        Cursor cursor = database.query("videocallhistory", clause, null, null, null, null, "calltime ASC");
        cursor.moveToFirst();
        int len = cursor.getCount();
        if (len > 500) {
            int deleteCount = len - 500;
            // The id list begins with 0, which no autoincrement id uses, so each id can be added
            // after a comma; for 503 rows it becomes 0 followed by the three oldest ids.
            String deleteClause = "0";
            for (int i = 0; i < deleteCount; i++) {
                String rowId = cursor.getString(0);
                deleteClause = deleteClause + "," + rowId;
                cursor.moveToNext();
            }
            database.delete("videocallhistory", "_id in (" + deleteClause + ")", null);
        }
        cursor.close();
    }

    /**
     * Matches the number as a substring, so several contacts can be updated; returns how many rows
     * changed.
     */
    public int setFlag(String friendNumber, String onlineFlag) {
        ContentValues values = new ContentValues();
        values.put("flag", onlineFlag);
        String query = "friendnumber like ?";
        return database.update("contactlist", values, query, new String[]{
                "%" + friendNumber + "%"
        });
    }


    /**
     * Closes the helper and then the connection; the store cannot be used after this.
     */
    public void close() {
        dbHelper.close();
        database.close();
    }

    public void deleteCallsByNumber(String number) {
        String clause = "friendnumber = ?";
        database.delete("videocallhistory", clause, new String[]{
                String.valueOf(number)
        });
    }

    /**
     * Adds one call row, first removing every row stored under callnumber. The stored name and
     * number may be replaced using the contact table and UserSession.userStatus.
     */
    public void insertCall(String name, String callnumber, String duration, int secondsAgo, String flag) {
        // remove older entries for this number before adding the new one
        deleteCallsByNumber(callnumber);

        // The lookup key is the session's userStatus when it is not empty, and otherwise the
        // called number.
        String searchName = UserSession.userStatus != "" ? UserSession.userStatus : callnumber;
        String number = getFriendNumber(searchName);
        if (number == null)
            number = "";
        // With a userStatus set, and a lookup that returned the key itself that also contains the
        // name, both name and number are replaced by userStatus.
        if (UserSession.userStatus != "" && number.equals(searchName) && number.contains(name)) {
            number = UserSession.userStatus;
            name = number;
        }
        ContentValues cv = new ContentValues();
        cv.put("friendname", name);
        cv.put("friendnumber", number);
        // An empty or "0" duration is stored as 00:00.
        if (duration == "" || duration.equals("0")) {
            duration = "00:00";
        }
        cv.put("callhistory", duration);
        // The call time is written as now minus secondsAgo, in the same layout as the column
        // default, so string ordering by calltime still follows time.
        cv.put("calltime", timestampSecondsAgo(secondsAgo));
        cv.put("callflag", flag);
        database.insert("videocallhistory", null, cv);
    }


    public void addContact(String name, String number, String flag, String imagePath) {
        if (!hasContact(number)) {
            ContentValues cv = new ContentValues();
            cv.put("friendname", name);
            cv.put("friendnumber", number);
            cv.put("photoimage", imagePath);
            cv.put("flag", flag);
            database.insert("contactlist", null, cv);
        }
    }

    /**
     * Returns an open cursor ordered newest first; the caller has to close it.
     */
    public Cursor getCallHistory() {
        return database.query("videocallhistory", historyColumns, null, null, null, null, " calltime DESC");
    }

    public void deleteCallById(String id) {
        String clause = "_id = ?";
        database.delete("videocallhistory", clause, new String[]{
                String.valueOf(id)
        });
    }

    /**
     * Updates the name in both tables, matching the number exactly.
     */
    public void renameFriend(String number, String name) {
        ContentValues cv = new ContentValues();
        cv.put("friendname", name);
        database.update("contactlist", cv, "friendnumber = ?", new String[]{
                String.valueOf(number)
        });
        database.update("videocallhistory", cv, "friendnumber = ?", new String[]{
                String.valueOf(number)
        });
    }

    public long countCalls() {
        return DatabaseUtils.longForQuery(database, " select Count(*) from videocallhistory", null);
    }

    public void deleteContact(String number) {
        String clause = "friendnumber = ?";
        database.delete("contactlist", clause, new String[]{
                String.valueOf(number)
        });
    }

    /**
     * The search string is passed unchanged as a WHERE clause, and an empty string selects all
     * contacts. Results are sorted by flag descending, then by name ignoring case.
     */
    public Cursor getContacts(String search) {
        String query = search;
        if (search.equals("")) {
            query = null;
        }
        return database.query("contactlist", contactColumns, query, null, null, null, " flag DESC ,LOWER(friendname) ASC");
    }

    public void clearCallHistory() {
        database.delete("videocallhistory", null, null);
    }

    /**
     * Returns the first contact name whose number contains search, or search itself when no
     * contact matches.
     */
    public String getFriendName(String search) {
        String name = search;
        String query = "friendnumber like ?";
        Cursor cursor = database.query("contactlist", new String[]{
                "friendname"
        }, query, new String[]{
                "%" + search + "%"
        }, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            name = cursor.getString(0);
        }
        cursor.close();
        return name;
    }

    /**
     * Returns the first stored number containing search, or search itself when there is no match,
     * so the result is never null.
     */
    public String getFriendNumber(String search) {
        String number = search;
        String query = "friendnumber like ?";
        Cursor cursor = database.query("contactlist", new String[]{
                "friendnumber"
        }, query, new String[]{
                "%" + search + "%"
        }, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            number = cursor.getString(0);
        }
        cursor.close();
        return number;
    }

    /**
     * An exact number match, unlike the substring lookups above.
     */
    public boolean hasContact(String number) {
        long count = DatabaseUtils.longForQuery(database, " select Count(*) from contactlist where friendnumber = ?", new String[]{
                String.valueOf(number)
        });
        return count > 0;
    }
}
