/*
 * Lists option titles in a RecyclerView and hides or trims rows by matching their text against
 * string resources. Each bind first makes the title and divider visible and then applies the hide
 * rules, so recycled rows do not keep an earlier row's hidden state. Title taps go to the listener
 * set by setOnItemClickListener, with the position read at click time.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.storage.SessionCache;

import com.dravalor.capitec.masterpass.R;

import java.util.List;

public class MoreOptionsAdapter extends RecyclerView.Adapter<MoreOptionsAdapter.OptionViewHolder> {
    private static OnOptionClickListener listener;
    private Context context;
    private List<String> options;


    public MoreOptionsAdapter(Context context, List<String> options) {
        this.options = options;
        this.context = context;
    }

    @Override
    public int getItemCount(){
        return options.size();
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, int position) {

        // The checks below read the text back from the view, so they compare against the option
        // string exactly as set here.
        holder.titleView.setText(this.options.get(position));
        holder.titleView.setVisibility(View.VISIBLE);
        holder.dividerView.setVisibility(View.VISIBLE);

        // Buy-vouchers rows hide unless voucher info exists.
        if (holder.titleView.getText().toString().equalsIgnoreCase(this.context.getString(R.string.buy_vouchers))) {
            // The row is hidden, not removed, so it still counts in getItemCount and the positions
            // given to the listener include it.
            if (SessionCache.getMenus() == null || SessionCache.getMenus().getVoucherInfo() == null) {
                holder.titleView.setVisibility(View.GONE);
                holder.dividerView.setVisibility(View.GONE);
            }
        }

        // The contact-us row has no divider.
        if (holder.titleView.getText().toString().equalsIgnoreCase(this.context.getString(R.string.contact_us))) {
            holder.dividerView.setVisibility(View.GONE);
        }
    }
    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.more_options_row, viewGroup, false);

        return new OptionViewHolder(itemView);
    }

    public class OptionViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView titleView;
        View dividerView;

        OptionViewHolder(View rowView) {
            super(rowView);

            this.itemView = rowView;
            titleView = (TextView) itemView.findViewById(R.id.title);
            dividerView =  itemView.findViewById(R.id.optionDivider);

            // Only the title view is clickable, not the whole row.
            titleView.setOnClickListener((View view) -> {
                onOptionClick(view);
            });
        }

        private void onOptionClick(View view) {
            if(listener != null) {
                // super.itemView is RecyclerView's root view for the holder, the same row view
                // stored in the shadowing itemView field.
                listener.onItemClick(super.itemView, getAdapterPosition());
            }
        }
    }

    public void setOnItemClickListener(OnOptionClickListener listener) {
        this.listener = listener;
    }

    //Interfaces
    public interface OnOptionClickListener {
        void onItemClick(View itemView, int position);
    }
}
