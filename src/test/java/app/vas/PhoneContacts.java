/*
 * Serves contacts queries from the static CONTACTS map. A query on Contacts.CONTENT_URI lists each
 * name with an id equal to its 1-based position in sorted key order. Any other URI is treated as
 * the phone table and returns the number at the position that the selection's digits name. Writes
 * change nothing.
 */
package app.vas;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Map;
import java.util.TreeMap;

/**
 * The phone's address book (the device's contacts provider, which Robolectric lacks): contacts with one
 * number each, answered as ContactsContract's contacts and phone tables.
 */
public class PhoneContacts extends ContentProvider {
    /** Display name -> number. */
    static final Map<String, String> CONTACTS = new TreeMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            int id = 0;
            // Because the names come out in sorted order, an id means the same entry in both
            // tables as long as CONTACTS stays unchanged.
            for (String name : CONTACTS.keySet()) c.addRow(new Object[]{++id, name});
            return c;
        }
        MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER});
        // Every digit in selection counts and args are not read: "contact_id=3" gives 3, the third
        // name. A selection without digits makes parseInt throw.
        int wanted = Integer.parseInt(selection.replaceAll("\\D", ""));
        int id = 0;
        for (String number : CONTACTS.values()) if (++id == wanted) c.addRow(new Object[]{id, number});
        return c;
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
