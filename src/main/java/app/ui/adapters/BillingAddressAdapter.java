package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;

import java.util.ArrayList;

import app.payment.model.BillingAddress;
import app.storage.CardDatabase;

/**
 * Lists saved billing addresses, marking the one whose id matches stored config value 3.
 */
public class BillingAddressAdapter extends RecyclerView.Adapter<BillingAddressAdapter.BillingViewHolder> {

    /**
     * This adapter's own listener; BillingFragment sets it again on each adapter it rebuilds.
     */
    private OnItemClickListener listener;
    private final ArrayList<BillingAddress> addresses;
    /**
     * Read once in the constructor, so a default chosen later is marked only by an adapter built
     * after it.
     */
    private final long selectedId;

    public BillingAddressAdapter(ArrayList<BillingAddress> addresses) {
        this.addresses = addresses;
        this.selectedId = CardDatabase.getConfigValue(3);
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public void onBindViewHolder(BillingViewHolder holder, int position) {
        BillingAddress item = addresses.get(position);
        // INVISIBLE rather than GONE keeps the mark's space, so marked and unmarked rows line up
        // the same.
        holder.defaultImageView.setVisibility(this.selectedId == item.id ? View.VISIBLE : View.INVISIBLE);
        holder.aliasView.setText(item.alias);
    }

    @Override
    public BillingViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.billing_list_row, viewGroup, false);
        return new BillingViewHolder(itemView);
    }

    /**
     * Inner class, not static, so each click reads this adapter's current listener.
     */
    public class BillingViewHolder extends RecyclerView.ViewHolder {
        TextView aliasView;
        ImageView defaultImageView;

        BillingViewHolder(View addressView) {
            super(addressView);
            defaultImageView = addressView.findViewById(R.id.defaultImage);
            aliasView = addressView.findViewById(R.id.alias);
            addressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks before a listener is set are dropped. The position can be NO_POSITION
                    // while rows change, and it is passed on as is.
                    if (listener != null) {
                        listener.onItemClick(view, getAdapterPosition());
                    }
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }
}
