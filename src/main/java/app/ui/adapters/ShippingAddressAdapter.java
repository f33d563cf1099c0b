/*
 * Lists shipping addresses by alias and marks the one whose id equals a value read from
 * CardDatabase at construction. That id is read only once, so a change in the stored value shows
 * only in a newly built adapter. Row taps report the root view and the position read at click time
 * to the listener.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.storage.CardDatabase;

import com.dravalor.capitec.masterpass.R;

import java.util.List;

import app.payment.model.ShippingAddress;

public class ShippingAddressAdapter extends RecyclerView.Adapter<ShippingAddressAdapter.ShippingViewHolder> {

    /**
     * This adapter's own listener; each new adapter needs it set.
     */
    private OnAddressClickListener listener;
    private List<ShippingAddress> addresses;
    /**
     * Compared with each address id in onBindViewHolder; nothing changes it after construction.
     */
    private long selectedId;


    /**
     * The context argument is not stored.
     */
    public ShippingAddressAdapter(Context context, List<ShippingAddress> addresses) {
        this.addresses = addresses;
        this.selectedId = CardDatabase.getConfigValue(4);
    }

    @Override
    public int getItemCount(){
        return addresses.size();
    }

    @Override
    public void onBindViewHolder(ShippingViewHolder holder, int position) {

        ShippingAddress item = addresses.get(position);

        // INVISIBLE instead of GONE keeps the marker's space so aliases line up, and setting it on
        // every bind resets recycled rows.
        holder.defaultImageView.setVisibility(this.selectedId == item.id ? View.VISIBLE : View.INVISIBLE);
        holder.aliasView.setText(item.alias);

    }

    @Override
    public ShippingViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.shipping_list_row, viewGroup, false);

        return new ShippingViewHolder(itemView);
    }

    public class ShippingViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView aliasView;
        ImageView defaultImageView;

        ShippingViewHolder(View addressView) {
            super(addressView);

            this.itemView = addressView;

            defaultImageView = (ImageView)itemView.findViewById(R.id.defaultImage);
            aliasView = (TextView)itemView.findViewById(R.id.alias);

            addressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onItemClick(ShippingViewHolder.super.itemView, getAdapterPosition());
                    }
                }
            });

        }


    }

    public void setOnItemClickListener(OnAddressClickListener listener) {
        this.listener = listener;
    }

    //Interfaces
    public interface OnAddressClickListener {
        void onItemClick(View itemView, int position);
    }
}
