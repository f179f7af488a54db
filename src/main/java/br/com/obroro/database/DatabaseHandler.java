/*
 * Keeps three SQLite tables of call-related contacts: recents, top calls ranked by a counter, and
 * favorites. It offers insert, query, update and delete methods over them, and each method opens
 * the database through the helper, runs its statements and closes it again. The three list getters
 * build ContactInfo objects from the rows and return the list at once. They also start a
 * ProcessInfo background task on that same list, which fills in names, photo ids and labels from
 * the device contacts. That task posts a data-changed notification every 15 entries and at the
 * end, while erasing a whole table posts the same notification with a different state value.
 */
package br.com.obroro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.provider.CallLog;

import br.com.obroro.nomad.mip.MipNotificationManager;
import br.com.obroro.nomad.NomadResponseData;
import br.com.obroro.nomad.adapters.ContactInfo;
import br.com.obroro.nomad.utils.ContactUtil;

import java.util.ArrayList;

/**
 * SQLiteOpenHelper runs onCreate the first time the database is opened, and runs onUpgrade or
 * onDowngrade when DATABASE_VERSION differs from the stored version. Both of those hooks drop
 * every table, so a version change loses all stored rows.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "contactsManager";

    // Recents table name and columns
    private static final String TABLE_RECENTS = "recents";
    /**
     * These column names are shared by all three tables. The getters read columns by position, not
     * by name: id is 0, name 1, phone number 2, then date or counter at 3 and type at 4.
     * Reordering the CREATE statements would break every getter.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_PH_NO = "phone_number";
    private static final String KEY_DATE = "date";
    private static final String KEY_TYPE = "type";

    // Top Calls table and columns
    private static final String TABLE_TOPCALLS = "calls";
    /**
     * Holds how many times a number was called; getAllTopCalls sorts on it in descending order.
     */
    private static final String KEY_COUNTER = "counter";
    /**
     * Caps the rows getAllTopCalls returns; with 8 stored numbers, only the 5 with the highest
     * counters come back.
     */
    private static final int TOP_CALLS_LIMIT = 5;

    // Favorites table and columns
    private static final String TABLE_FAVORITES = "favorites";

    // Database indexes
    public final static int INDEX_TOPCALLS_TABLE = 1;
    /**
     * These values select a table for deleteRow and eraseTable, with top calls being 1. Any other
     * int matches no table, and those methods then change nothing.
     */
    public final static int INDEX_FAVORITES_TABLE = 2;
    public final static int INDEX_RECENTS_TABLE = 3;


    // Context
    private Context mContext;

    /**
     * The context is kept so ProcessInfo can query the device contacts long after this constructor
     * returns.
     */
    public DatabaseHandler(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Declaring "id INTEGER PRIMARY KEY" makes SQLite assign the id itself, which is why no
        // insert method puts KEY_ID. The date column is read back with getLong in getAllRecents.
        String CREATE_RECENTS_TABLE = "CREATE TABLE " + TABLE_RECENTS + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_NAME + " TEXT,"
                + KEY_PH_NO + " TEXT,"
                + KEY_DATE + " DATETIME,"
                + KEY_TYPE + " INTEGER" + ")";

        String CREATE_TOPCALLS_TABLE = "CREATE TABLE " + TABLE_TOPCALLS + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_NAME + " TEXT,"
                + KEY_PH_NO + " TEXT,"
                + KEY_COUNTER + " INTEGER" + ")";

        String CREATE_FAVORITES_TABLE = "CREATE TABLE " + TABLE_FAVORITES + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_NAME + " TEXT,"
                + KEY_PH_NO + " TEXT" + ")";

        db.execSQL(CREATE_RECENTS_TABLE);
        db.execSQL(CREATE_TOPCALLS_TABLE);
        db.execSQL(CREATE_FAVORITES_TABLE);
    }

    /**
     * Rows are discarded here rather than migrated. onDowngrade below does the same; without it,
     * SQLiteOpenHelper's default would throw when a lower version opens the file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOPCALLS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);

        // Create tables again
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOPCALLS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);

        // Create tables again
        onCreate(db);
    }

    // Adding a new recent
    public void addRecent(ContactInfo contact) {
        // The id is left out so SQLite assigns it. Date and call type are stored exactly as the
        // ContactInfo holds them.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, contact.getName());
        values.put(KEY_PH_NO, contact.getPhoneNumber());
        values.put(KEY_DATE, contact.getDate());
        values.put(KEY_TYPE, contact.getCallType());

        db.insert(TABLE_RECENTS, null, values);
        db.close();
    }

    // Getting the most recent outgoing call
    public ContactInfo getFirstRecent() {
        ContactInfo contact = new ContactInfo();

        // Only outgoing calls are considered, newest by date first. When nothing matches, the returned
        // contact is empty rather than null.
        String selectQuery = "SELECT  * FROM " + TABLE_RECENTS + " WHERE " + KEY_TYPE + "= ? " + " ORDER BY " + KEY_DATE + " DESC LIMIT 1";

        SQLiteDatabase db = this.getWritableDatabase();
        // OUTGOING_TYPE is bound as text, but the column's INTEGER affinity makes SQLite compare
        // it numerically with the stored call types.
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(CallLog.Calls.OUTGOING_TYPE) });
        if (cursor.moveToFirst()) {
            // Only the phone number (column 2) is copied; name, id, date and type stay unset on
            // the returned contact.
            contact.setPhoneNumber(cursor.getString(2));
        }
        db.close();
        if (cursor != null)
            cursor.close();
        return contact;
    }

    // Getting all recents
    public ArrayList<ContactInfo> getAllRecents() {
        ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
        // Sorting on the stored date puts the newest call first.
        String selectQuery = "SELECT  * FROM " + TABLE_RECENTS + " ORDER BY " + KEY_DATE + " DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                // The id is read as text and parsed, since getString returns the integer column's
                // value as a string.
                int id = Integer.parseInt(cursor.getString(0));
                String name = cursor.getString(1);
                String number = cursor.getString(2);
                long date = cursor.getLong(3);
                int callType = cursor.getInt(4);

                ContactInfo contact = new ContactInfo();
                contact.setID(id);
                contact.setName(name);
                contact.setPhoneNumber(number);
                contact.setDate(date);
                contact.setCallType(callType);

                contactList.add(contact);
            } while (cursor.moveToNext());
        }
        db.close();
        if (cursor != null)
            cursor.close();

        // The list is returned before the task finishes. The task then changes these same
        // ContactInfo objects in place, and a data-changed notification tells listeners when to
        // redraw.
        ProcessInfo processInfo = new ProcessInfo(contactList);
        processInfo.execute();

        return contactList;
    }

    // Adding a new top call
    public void addTopCall(ContactInfo contact) {
        // The row is inserted without checking for the number, so calling this twice creates two
        // rows. getTopCall followed by updateTopCall is the path for raising an existing counter.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, contact.getName());
        values.put(KEY_PH_NO, contact.getPhoneNumber());
        values.put(KEY_COUNTER, contact.getCount());

        db.insert(TABLE_TOPCALLS, null, values);
        db.close();
    }

    // Getting all Top Calls
    public ArrayList<ContactInfo> getAllTopCalls() {
        ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
        // The result is ordered by counter and cut to TOP_CALLS_LIMIT. Rows with equal counters
        // come back in no fixed order.
        String selectQuery = "SELECT  * FROM " + TABLE_TOPCALLS + " ORDER BY " + KEY_COUNTER + " DESC LIMIT " + TOP_CALLS_LIMIT;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                ContactInfo contact = new ContactInfo();
                contact.setID(Integer.parseInt(cursor.getString(0)));
                contact.setName(cursor.getString(1));
                contact.setPhoneNumber(cursor.getString(2));
                // The counter is parsed from its text form, in the same way as the id.
                contact.setCount(Integer.parseInt(cursor.getString(3)));
                contactList.add(contact);
            } while (cursor.moveToNext());
        }
        db.close();
        if (cursor != null)
            cursor.close();
        ProcessInfo processInfo = new ProcessInfo(contactList);
        processInfo.execute();
        return contactList;
    }

    // Getting a top call
    public ContactInfo getTopCall(ContactInfo contact) {
        // The method returns null when the number has no row. Otherwise only the first matching
        // row is read. String.valueOf turns a null phone number into the text "null".
        ContactInfo oldData = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_TOPCALLS + " WHERE " + KEY_PH_NO + " = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(contact.getPhoneNumber()) });

        if(cursor != null && cursor.getCount()!=0) {
            cursor.moveToFirst();
            int id = Integer.parseInt(cursor.getString(0));
            String number = cursor.getString(2);
            int count = Integer.parseInt(cursor.getString(3));
            String name = cursor.getString(1);

            // The constructor takes its arguments in the order id, number, count, name, which
            // differs from the column order.
            oldData = new ContactInfo(id, number, count, name);
            db.close();
            if (cursor != null)
                cursor.close();
        } else {
            db.close();
            if (cursor != null)
                cursor.close();
        }
        return oldData;
    }

    // Updating the counter of a top call
    public void updateTopCall(ContactInfo contact) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_COUNTER, contact.getCount());
        // Only the counter of the row whose id equals the contact's id is rewritten. The contact
        // must therefore carry a row id, such as the one from getTopCall; an id that matches no
        // row changes nothing.
        db.update(TABLE_TOPCALLS, values, KEY_ID + "=" + contact.getID(), null);
        db.close();
    }

    // Adding a new favorite contact
    public void addFavorite(ContactInfo contact) {
        // The row is inserted with no duplicate check; getFavorite reports whether the number is
        // already stored.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, contact.getName());
        values.put(KEY_PH_NO, contact.getPhoneNumber());
        db.insert(TABLE_FAVORITES, null, values);
        db.close();
    }

    // Returns true if the contact's number is not yet a favorite
    public boolean getFavorite(ContactInfo contact) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The number must match the stored text exactly, so the same number written with different
        // spacing or a prefix counts as a different favorite.
        String selectQuery = "SELECT * FROM " + TABLE_FAVORITES + " WHERE " + KEY_PH_NO + "= ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(contact.getPhoneNumber()) });

        if(cursor != null && cursor.getCount()!=0) {
            db.close();
            if (cursor != null)
                cursor.close();
            return false;
        } else {
            db.close();
            if (cursor != null)
                cursor.close();
            return true;
        }
    }

    // Getting all favorites
    public ArrayList<ContactInfo> getAllFavorites() {
        ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
        // The order comes from the stored names. Names replaced later by the background lookup do
        // not re-sort the list.
        String selectQuery = "SELECT  * FROM " + TABLE_FAVORITES + " ORDER BY " + KEY_NAME + " ASC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                ContactInfo contact = new ContactInfo();
                contact.setID(Integer.parseInt(cursor.getString(0)));
                // The stored name stands until the background lookup finds the number in the
                // contacts.
                contact.setName(cursor.getString(1));
                contact.setPhoneNumber(cursor.getString(2));

                contactList.add(contact);
            } while (cursor.moveToNext());
        }
        db.close();
        if (cursor != null)
            cursor.close();
        ProcessInfo processInfo = new ProcessInfo(contactList);
        processInfo.execute();
        return contactList;
    }

    // Deleting one row in a specific table
    // Table indexes: 1 = Top Calls / 2 = Favorites / 3 = Recents
    public void deleteRow(ContactInfo contact, int table) {
        String currentTable = null;
        // The database is opened and closed even when the table index matches nothing.
        SQLiteDatabase db = this.getWritableDatabase();

        // Gets the current table name
        switch (table) {
            case INDEX_TOPCALLS_TABLE:
                currentTable = TABLE_TOPCALLS;
                break;
            case INDEX_FAVORITES_TABLE:
                currentTable = TABLE_FAVORITES;
                break;
            case INDEX_RECENTS_TABLE:
                currentTable = TABLE_RECENTS;
                break;
            default:
                break;
        }
        if (currentTable != null)
            db.delete(currentTable,KEY_ID + " = ?",new String[] { String.valueOf(contact.getID()) });

        db.close();
    }

    // Table indexes: 1 = Top Calls / 2 = Favorites / 3 = Recents
    public boolean eraseTable(int table) {
        // Returns true only when at least one row was removed. Erasing an empty table returns
        // false and posts no notification.
        String currentTable = null;
        boolean success = false;
        SQLiteDatabase db = this.getWritableDatabase();

        // Gets the current table name
        switch (table) {
            case INDEX_TOPCALLS_TABLE:
                currentTable = TABLE_TOPCALLS;
                break;
            case INDEX_FAVORITES_TABLE:
                currentTable = TABLE_FAVORITES;
                break;
            case INDEX_RECENTS_TABLE:
                currentTable = TABLE_RECENTS;
                break;
            default:
                break;
        }
        if (currentTable != null) {
            // The where clause "1" matches every row, which makes delete return the number of rows
            // removed, so the check above can test for a count over zero.
            if (db.delete(currentTable, "1", null) > 0) {
                success = true;
                // This posts state 101, whereas ProcessInfo posts 100.
                refreshLists(101);
            }
        }
        db.close();
        return success;
    }

        /**
         * The mode is wrapped as the state of a NomadResponseData and posted under the
         * "DATA_CHANGED_NOTIFICATION" key through the shared MipNotificationManager instance.
         */
        private void refreshLists(int mode) {
            NomadResponseData responseData = new NomadResponseData();
            responseData.setState(mode);
            MipNotificationManager.getInstance().postNotification("DATA_CHANGED_NOTIFICATION", responseData);
        }

    /**
     * As an AsyncTask, its doInBackground runs off the UI thread, while onProgressUpdate and
     * onPostExecute run on it. All three work on the list object the getter handed back to its
     * caller.
     */
    public class ProcessInfo extends AsyncTask<Integer, Void, Integer> {

        private ArrayList<ContactInfo> contactList;

        public ProcessInfo(ArrayList<ContactInfo> contactList) {
            this.contactList = contactList;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Each entry is looked up in the device contacts by its phone number, one at a time.
            for (int i = 0; i < contactList.size(); i++) {

                // Call util method to find the contact based on its phone number
                String[] contactInfo = ContactUtil.getContactDataFromNumber(mContext, contactList.get(i).getPhoneNumber());
                // A null result leaves the name from the table in place, and leaves photo and
                // label unset.
                if (contactInfo != null) {
                    // Save contact info to the array list
                    contactList.get(i).setName(contactInfo[ContactUtil.INDEX_NAME]);
                    // Photo id and label type arrive as strings and are parsed here. A non-numeric
                    // value throws NumberFormatException and ends the task early.
                    contactList.get(i).setPhotoID(Long.valueOf(contactInfo[ContactUtil.INDEX_PHOTO_ID]));
                    contactList.get(i).setLabelType(Integer.valueOf(contactInfo[ContactUtil.INDEX_LABEL_TYPE]));
                    contactList.get(i).setCustomLabel(contactInfo[ContactUtil.INDEX_CUSTOM_LABEL]);
                }

                // Progress is posted at i = 15, 30 and so on, never at 0. A list of 40 gets two
                // mid-way posts plus the final one from onPostExecute; a list of 10 gets only the
                // final one.
                if (i % 15 == 0 && i > 0) {
                    publishProgress();
                }
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            // Listeners are told on the UI thread that part of the list has been filled in.
            refreshLists(100);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // This posts once more after the last entry, so lists shorter than 16 entries still
            // trigger a redraw.
            refreshLists(100);
        }
    }
}
