/*
 * Renders a country spinner whose closed state shows only an icon and whose open list shows each
 * country's name and code. Both views inflate the same item_country_drop layout and only switch
 * which children are visible. convertView is never reused, so each call inflates a new row.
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

import app.model.Country;

public class CountrySpinnerAdapter  extends ArrayAdapter<Country> {

    private final LayoutInflater inflater;
    private final Country[] countries;

    public CountrySpinnerAdapter(Context context, int textViewResourceId, Country[] countries) {
        super(context, textViewResourceId, countries);
        this.countries = countries;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The position is ignored: the closed spinner looks the same whatever country is selected,
     * with both text fields emptied and hidden and only spinner_icon visible.
     */
    private View createClosedView(int position, View old, ViewGroup parent) {
        View text = inflater.inflate(R.layout.item_country_drop, parent, false);
        TextView strView = (TextView)text.findViewById(R.id.country_name);
        strView.setVisibility(View.GONE);
        strView.setText("");

        TextView strCode =  (TextView)text.findViewById(R.id.country_code);
        strCode.setText("");
        strCode.setVisibility(View.GONE);

        ImageView icon = (ImageView)text.findViewById(R.id.spinner_icon);
        icon.setVisibility(View.VISIBLE);

        return text;
    }

    /**
     * Reads from the array kept by the constructor, so position must index into countries; for
     * example position 2 shows countries[2]'s name and code with the icon hidden.
     */
    private View createDropDownView(int position, View old, ViewGroup parent) {
        View text = inflater.inflate(R.layout.item_country_drop, parent, false);
        TextView strView = (TextView)text.findViewById(R.id.country_name);
        strView.setText(countries[position].getName());
        strView.setVisibility(View.VISIBLE);

        TextView strCode = (TextView)text.findViewById(R.id.country_code);
        strCode.setText(countries[position].getCode());
        strCode.setVisibility(View.VISIBLE);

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
