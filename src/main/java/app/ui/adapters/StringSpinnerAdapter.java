/*
 * Renders a spinner of plain strings, using the custom_spinner layout for both the closed view and
 * the dropdown rows. The closed view shows the selected string, tinted with the primary colour
 * unless plainText is set, plus a dropdown icon when there is more than one choice. Dropdown rows
 * use white text and no icon. Each call inflates a fresh view instead of reusing convertView.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravalor.capitec.masterpass.R;

public class StringSpinnerAdapter extends ArrayAdapter<String> {

    /**
     * Set only by the four-argument constructor; while false, the closed view's text gets the
     * primary colour.
     */
    private boolean plainText = false;

    private LayoutInflater inflater;
    private String[] items;

    public StringSpinnerAdapter(Context context, int textViewResourceId, String[] items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }


    public StringSpinnerAdapter(Context context, int textViewResourceId, String[] items, boolean plainText) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.plainText = plainText;
        this.inflater = LayoutInflater.from(context);
    }

    private View createClosedView(int position, View old, ViewGroup parent) {
        View text = inflater.inflate(R.layout.custom_spinner, parent, false);
        TextView strView = (TextView)text.findViewById(R.id.spinner_string);
        strView.setText(this.items[position]);

        if(!plainText)
            strView.setTextColor(this.getContext().getResources().getColor(R.color.primary));

        ImageView icon = (ImageView)text.findViewById(R.id.spinner_icon);
        // With a single item there is nothing to choose, so the icon is hidden; two or more items
        // show it.
        if (this.items.length > 1) {
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        return text;
    }

    private View createDropDownView(int position, View old, ViewGroup parent) {
        View text = inflater.inflate(R.layout.custom_spinner, parent, false);
        TextView strView = (TextView)text.findViewById(R.id.spinner_string);
        strView.setTextColor(this.getContext().getResources().getColor(R.color.white));
        strView.setText(this.items[position]);

        ImageView icon = (ImageView)text.findViewById(R.id.spinner_icon);
        icon.setVisibility(View.GONE);
        return text;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return createDropDownView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return createClosedView(position, convertView, parent);
    }


}
