/*
 * Binds a cursor of device contacts to list rows that show a name, a phone number and a round
 * thumbnail. CursorAdapter calls newView to inflate a row and bindView to fill it. bindView reads
 * the display name and contact id from the row's cursor. It then runs a second query against the
 * phone data table for that id and closes that cursor once it has read it. The phone text and
 * thumbnail URI shown are the values from the last phone row that has those columns.
 */
package app.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.bumptech.glide.Glide;
import com.dravalor.capitec.masterpass.R;

import android.widget.CursorAdapter;

public class ContactCursorAdapter extends CursorAdapter {

    private LayoutInflater mInflater;

    @SuppressWarnings("deprecation")
    public ContactCursorAdapter(Context context, Cursor c, SearchView sv) {

        // The false flag turns off auto-requery, so the adapter does not refresh itself when
        // contacts data changes; the caller has to swap in a new cursor.
        super(context, c, false);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {

        int nameIndex = cursor
                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

        // A missing DISPLAY_NAME column gives index -1 and leaves the name empty instead of
        // throwing.
        String contactName = (nameIndex > -1) ? cursor.getString(nameIndex)
                : "";

        String contactPhone = "";
        // Cleared first, so a recycled row bound to a contact with no phones shows none.
        ((TextView) convertView.findViewById(R.id.tv_phone)).setText(contactPhone);

        String contactThumb = "";

        int contactIdIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);

        int hasPhoneIndex = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);

        // Phones are queried only when both the id and HAS_PHONE_NUMBER columns exist; the flag's
        // value itself is not read, so a contact with no phones just yields an empty phone cursor.
        if(contactIdIndex > -1 && hasPhoneIndex > -1) {

                long contactId = cursor.getLong(contactIdIndex);

                Cursor phones = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
                                + contactId, null, null);

                while (phones.moveToNext()) {

                    int phoneIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);

                    if(phoneIndex > -1) {
                        contactPhone = phones.getString(phoneIndex);

                        TextView phoneView = (TextView) convertView.findViewById(R.id.tv_phone);
                        // The phone text is set again for each number found.
                        phoneView.setText(contactPhone);
                    }

                    int thumbIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);

                    // Like the phone text, the thumbnail URI is overwritten on each phone row, so
                    // the last row that has PHOTO_URI decides the photo.
                    if(thumbIndex > -1)
                     contactThumb = phones.getString(thumbIndex);
                }

                phones.close();
        }

        ImageView thumb = (ImageView) convertView.findViewById(R.id.thumb);
        // The same contact_thumb drawable is both placeholder and error image, so a row shows the
        // default picture while loading and when a load fails; circleCrop rounds the result.
        Glide.with(context).load(contactThumb)
                .error(com.dravalor.capitec.masterpass.R.drawable.contact_thumb).circleCrop()
                .placeholder(R.drawable.contact_thumb).into(thumb);

        TextView nameView = (TextView) convertView.findViewById(R.id.tv_name);
        nameView.setText(contactName);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // attachToRoot is false because the AdapterView adds the row itself; parent is passed only
        // so the layout params resolve.
        return mInflater.inflate(R.layout.contact_item_layout, parent, false);

    }

}
