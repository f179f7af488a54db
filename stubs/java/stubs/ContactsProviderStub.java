/*
 * A stand-in for the phone's contacts provider, which the Robolectric host lacks. One in-memory
 * table holds a row per phone number, with the ContactsContract column names of Phone, and the
 * photo blob (data15) in the same row, so a contact's photo id is its own row id. It answers the
 * queries the app makes: Phone rows (selection, sort and the "limit" parameter), the Phone filter
 * URI (name or number digits contain the text), PhoneLookup by number (digits equal) and Data/<id>.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.List;

public class ContactsProviderStub extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers a new, empty provider under ContactsContract.AUTHORITY. */
    public static ContactsProviderStub install() {
        return Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    /** Adds one phone row (type as Phone.TYPE_*, label for TYPE_CUSTOM) and returns its id. */
    public long addContact(String name, String number, int type, String label, byte[] photoPngOrNull) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("data1", number);
        v.put("data2", type);
        v.put("data3", label);
        v.put("data15", photoPngOrNull);
        v.put("digits", digits(number));
        long id = db.insert("data", null, v);
        if (photoPngOrNull != null) {
            db.execSQL("UPDATE data SET photo_id = _id WHERE _id = " + id);
        }
        return id;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT,"
                + " data2 INTEGER, data3 TEXT, photo_id INTEGER, data15 BLOB, digits TEXT)");
        db.execSQL("CREATE VIEW phone_lookup AS SELECT _id, display_name, photo_id, data1 AS number,"
                + " data2 AS type, data3 AS label, digits FROM data");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        String table = "data";
        String last = uri.getLastPathSegment();
        if (path.get(0).equals("phone_lookup")) {
            table = "phone_lookup";
            selection = "digits = ?";
            args = new String[] {digits(last)};
        } else if (path.size() == 4) {
            selection = "display_name LIKE ? OR digits LIKE ?";
            args = new String[] {"%" + last + "%", "%" + last + "%"};
        } else if (path.size() == 2 && !last.equals("phones")) {
            selection = "_id = ?";
            args = new String[] {last};
        }
        return db.query(table, projection, selection, args, null, null, sort,
                uri.getQueryParameter(ContactsContract.LIMIT_PARAM_KEY));
    }

    private static String digits(String number) {
        return number.replaceAll("[^\\d+*#]", "");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
