/*
 * Lists PaymentProto.MenuEntry items as rows with a name, two detail lines, an optional image and
 * a navigation arrow, and forwards taps to a listener set through setOnItemClickListener. Each
 * holder wires its click once at creation and reads the position at click time, so taps report the
 * current index even after the list shifts. Images are loaded with Picasso from the entry's street
 * value when that value is non-empty.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.proto.PaymentProto;

import com.dravalor.capitec.masterpass.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

    private OnItemClickListener listener;
    private List<PaymentProto.MenuEntry> items;


    /**
     * The context argument is not kept; only the list reference is stored, so later changes to
     * that list show up only after the caller notifies the adapter.
     */
    public  MenuAdapter(Context context, List<PaymentProto.MenuEntry> items) {
        this.items = items;

    }
    @Override
    public int getItemCount(){
        return items.size();
    }
    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {

        PaymentProto.MenuEntry item = items.get(position);
        holder.nameView.setText(item.getName());
        holder.actionView.setText(item.getEmail());
        holder.extraView.setText(item.getPhone());

        // The name is compared ignoring case against one fixed label so that this placeholder
        // entry gets no arrow.
        if(item.getName().equalsIgnoreCase("More Networks Coming soon")){
            holder.navArrowView.setVisibility(View.GONE);
        }
        // A null or empty street hides the image view; otherwise the street is loaded by Picasso
        // as an image URL and the view is made visible again, which also restores rows recycled
        // from an entry without an image.
        if(item.getStreet()==null ||item.getStreet().isEmpty()){
            holder.menuImageView.setVisibility(View.GONE);
        }
        else{
            Picasso.get().load(item.getStreet()).into(holder.menuImageView);
            holder.menuImageView.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.menu_row, viewGroup, false);

        return new MenuViewHolder(itemView);
    }

    public class MenuViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView nameView, actionView, extraView;
        ImageView menuImageView, navArrowView;

        MenuViewHolder(View menuView) {
            super(menuView);

            this.itemView = menuView;

            nameView = (TextView) itemView.findViewById(R.id.name);
            actionView = (TextView) itemView.findViewById(R.id.action);
            extraView = (TextView) itemView.findViewById(R.id.extra);
            menuImageView = (ImageView) itemView.findViewById(R.id.menuImage);
            navArrowView = (ImageView) itemView.findViewById(R.id.navArrow);

            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        // Passes the holder's root view; the position comes from getAdapterPosition().
                        listener.onItemClick(MenuViewHolder.super.itemView, getAdapterPosition());
                    }
                }
            });
        }


    }
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    //Interfaces
    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

}
