/*
 * Turns a map of contacts keyed by initial into one flat list of rows for a RecyclerView, a header
 * row for each initial followed by its contacts, and narrows that list to a search text. The
 * constructor and filter both rebuild the rows through buildRows, and every position-based
 * callback reads that same list, so a rebuild has to be followed by the change notice filter
 * sends. A tap on a contact row hands its number back to the hosting activity as its result and
 * closes it.
 */
package app.ui.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import app.model.ContactEntry;

/**
 * Phone contacts grouped under their initial, sections in A-Z order. A tap on a contact ends the
 * picker with its number as the "PHONE" extra.
 */
public class ContactSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; any Character
     * in rows is shown as a header.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CONTACT = 1;

    private final Activity activity;
    private final Map<Character, List<ContactEntry>> sections;
    /** Rows as shown: a Character for a section header, a ContactEntry for a contact. */
    private final List<Object> rows = new ArrayList<>();

    public ContactSectionAdapter(Activity activity, Map<Character, List<ContactEntry>> sections) {
        this.activity = activity;
        // Copying into a TreeMap orders the sections by Character value, so digits come before 'A'
        // and uppercase initials before lowercase ones; the copy is shallow, so the contact lists
        // inside are still the caller's.
        this.sections = new TreeMap<>(sections);
        buildRows("");
    }

    /** Keeps the contacts whose name or number contains the text (case ignored). */
    public void filter(String text) {
        // A null text counts as empty and shows every contact; the query is trimmed and lowercased
        // once here because contains lowercases only the value side. The notice that follows is
        // needed because positions can change throughout the list.
        buildRows(text == null ? "" : text.trim().toLowerCase(Locale.ROOT));
        notifyDataSetChanged();
    }

    /** Adapter position of the section's header, -1 when no shown contact has that initial. */
    public int getPositionForSection(char section) {
        // Linear scan over rows in which headers are compared in uppercase, so 'a' finds an 'A'
        // header; only headers left by the last filter can be found, hence -1 for an initial whose
        // contacts were all filtered out.
        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.get(i);
            if (row instanceof Character && Character.toUpperCase((Character) row) == Character.toUpperCase(section)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds rows from scratch in section order, adding a header only when at least one of its
     * contacts matches, so no header stands alone. Example: sections A=[Anna, Alan] and B=[Ben]
     * with query "an" give rows ['A', Anna, Alan]; "ben" has no "an", so B and its header drop
     * out.
     */
    private void buildRows(String query) {
        rows.clear();
        for (Map.Entry<Character, List<ContactEntry>> section : sections.entrySet()) {
            List<ContactEntry> matches = new ArrayList<>();
            for (ContactEntry contact : section.getValue()) {
                if (query.isEmpty() || contains(contact.getName(), query) || contains(contact.getNumber(), query)) {
                    matches.add(contact);
                }
            }
            if (!matches.isEmpty()) {
                rows.add(section.getKey());
                rows.addAll(matches);
            }
        }
    }

    /**
     * A null name or number never matches; both sides are lowercase here, so the match ignores
     * case.
     */
    private static boolean contains(String value, String query) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(query);
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof Character ? TYPE_HEADER : TYPE_CONTACT;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.contact_section_header, parent, false));
        }
        return new ContactViewHolder(inflater.inflate(R.layout.contact_section_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).letterView.setText(String.valueOf(row));
        } else {
            // The holder was built for this position's view type, so a non-header row is a
            // ContactEntry.
            ContactEntry contact = (ContactEntry) row;
            ((ContactViewHolder) holder).nameView.setText(contact.getName());
            ((ContactViewHolder) holder).numberView.setText(contact.getNumber());
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView letterView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            letterView = itemView.findViewById(R.id.sectionLetter);
        }
    }

    /**
     * Not static, because the click listener reads the adapter's rows and activity.
     */
    class ContactViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView numberView;

        ContactViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.sectionContactName);
            numberView = itemView.findViewById(R.id.sectionContactNumber);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION comes back while the row is being removed or the list is laid
                    // out again, for example just after a filter; the tap is then ignored rather
                    // than reading a wrong row.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    ContactEntry contact = (ContactEntry) rows.get(position);
                    Intent data = new Intent();
                    data.putExtra("PHONE", contact.getNumber());
                    // The result goes to the activity that started this one for a result, and
                    // finish returns control to it.
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }
            });
        }
    }
}
