/*
 * Shows a fixed list of contact entries in a RecyclerView and hands the tapped contact's number
 * back to the calling activity. onBindViewHolder passes the list size and position to the holder
 * so it can hide the divider on the last row. The click listener set in bind ends the activity
 * with RESULT_OK and the number in the CONTACT_NUMBER extra.
 */
package app.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;

import java.util.List;

import app.model.ContactEntry;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> {

    private List<ContactEntry> contacts;
    /**
     * Passed to each holder as the Context that gets finished, so it must be the activity whose
     * result should carry the number.
     */
    private Activity activity;

    public ContactListAdapter(List<ContactEntry> contacts, Activity activity) {
        this.contacts = contacts;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return this.contacts.size();
    }

    @Override
    public void onBindViewHolder(ContactViewHolder contactViewHolder, int position) {
        ContactEntry contact = contacts.get(position);
        contactViewHolder.bind(contact, this.activity, this.contacts.size(), position);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_contact, viewGroup, false);

        return new ContactViewHolder(itemView);
    }

    static class ContactViewHolder extends RecyclerView.ViewHolder  {

        /**
         * Casts the context to Activity, so it works only when bind was given an Activity; the
         * result Intent carries just the number, and finish() delivers it to whoever started the
         * activity for a result.
         */
        private static void finishWithNumber(ContactEntry contact, Context context, View v) {
            Intent i = new Intent();

            i.putExtra("CONTACT_NUMBER", contact.getNumber());
            Activity activity = (Activity) context;
            activity.setResult(Activity.RESULT_OK, i);
            activity.finish();
        }

        private TextView nameView;
        private TextView numberView;
        private View dividerView;


        public ContactViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.contactName);
            numberView = (TextView) itemView.findViewById(R.id.contactNumber);
            dividerView = itemView.findViewById(R.id.divider);


        }

        public void bind(final ContactEntry contact, final Context context, int size, int position) {
            nameView.setText(contact.getName());
            numberView.setText(contact.getNumber());
            // Only the last row hides its divider.
            if(position == size - 1) {
                dividerView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }

            // The listener is replaced on every bind, so a recycled holder always reports the
            // contact it currently shows rather than an earlier one.
            itemView.setOnClickListener((View v) -> {
                finishWithNumber(contact, context, v);
            });
        }
    }
}
