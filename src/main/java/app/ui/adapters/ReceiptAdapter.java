/*
 * Shows transaction receipts as cards and tracks a multi-selection of rows by position.
 * onBindViewHolder fills the date, amount, title, status icon and type from the Receipt, then
 * updateSelectionState colours the card from the selectedItems map. toggleSelection and
 * clearAllSelections change that map and ask RecyclerView to rebind, while getSelectedItems and
 * getSelectedCount read it back. Taps and long presses go to the listener, whose long-press method
 * does nothing by default.
 */
package app.ui.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Receipt;

public class ReceiptAdapter extends RecyclerView.Adapter<ReceiptAdapter.ReceiptViewHolder> {

    private static OnReceiptClickListener listener;
    private List<Receipt> receipts;
    private Context context;
    /**
     * Position of the row last toggled, or -1 when there is none; updateSelectionState sets it
     * back to -1 once that row is rebound.
     */
    private int selectedPosition = -1;
    /**
     * Keys are adapter positions, and a key is present only while that row is selected.
     */
    private SparseBooleanArray selectedItems;


    public ReceiptAdapter(Context context, List<Receipt> receipts) {
        this.receipts = receipts;
        this.context = context;

        selectedItems = new SparseBooleanArray();
    }

    private void clearSelectedPosition() {
        this.selectedPosition = -1;
    }

    /**
     * Both branches reset selectedPosition when the bound row is the one last toggled, so that
     * marker lasts only until the row's next bind.
     */
    private void updateSelectionState(ReceiptViewHolder holder, int position) {

        if (selectedItems.get(position, false)) {
            holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.selectedItemBackgrounds));

            holder.selectedIconView.setVisibility(View.VISIBLE);

            if (selectedPosition == position) {
                clearSelectedPosition();
            }

        } else {

            holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.itemBackgrounds));

            holder.selectedIconView.setVisibility(View.GONE);

            if (selectedPosition == position) {
                clearSelectedPosition();
            }
        }
    }

    @Override
    public void onBindViewHolder(ReceiptViewHolder holder, int position) {

        Receipt item = receipts.get(position);
        String[] receiptDate = item.getPreview2().split(" ");

        // When the wallet_id string resource equals the fixed value compared here, only the first
        // two space-separated words of preview2 are shown, e.g. "A B C - Card" shows "A B";
        // otherwise the whole preview2 is shown.
        if (context.getResources().getString(R.string.wallet_id).equalsIgnoreCase("CAPITEC"))
            holder.dateView.setText(receiptDate[0] + " " +receiptDate[1]);
        else
            holder.dateView.setText(item.getPreview2());
        // A null or empty amount makes the view INVISIBLE rather than GONE, so the row keeps the
        // space the amount would use.
        if(item.getAmount() != null && !item.getAmount().equals("")) {
            holder.amountView.setText(item.getAmount());
            holder.amountView.setVisibility(View.VISIBLE);
        } else
            holder.amountView.setVisibility(View.INVISIBLE);

        holder.titleView.setText(item.getPreview1());

        //set the image based on the tx status
        if(item.getStatus().equalsIgnoreCase(context.getString(R.string.status_failed))) {
            // Statuses are compared ignoring case with localized strings; for the matched wallet
            // the icon is set as the view's background, for others as its image source.
            if (context.getResources().getString(R.string.wallet_id).equalsIgnoreCase("CAPITEC"))
                holder.statusView.setBackgroundResource(R.drawable.transaction_failed_icon);
            else
                holder.statusView.setImageResource(R.drawable.receipt_fail_light);
        } else if (item.getStatus().equalsIgnoreCase(context.getString(R.string.status_success))) {
            if (context.getResources().getString(R.string.wallet_id).equalsIgnoreCase("CAPITEC"))
                holder.statusView.setBackgroundResource(R.drawable.transaction_success_icon);
            else
                holder.statusView.setImageResource(R.drawable.receipt_successful_light);
        } else if (item.getStatus().equalsIgnoreCase(context.getString(R.string.status_pending))) {
            // Pending uses the image source whatever the wallet.
            holder.statusView.setImageResource(R.drawable.transaction_pending_icon);
        } else {
            // Any status that matches none of failed, success or pending gets the same icon as
            // failed.
            if (context.getResources().getString(R.string.wallet_id).equalsIgnoreCase("CAPITEC"))
                holder.statusView.setBackgroundResource(R.drawable.transaction_failed_icon);
            else
                holder.statusView.setImageResource(R.drawable.receipt_fail_light);
        }

        //set the tx type
        String receiptType = item.getPreview2().substring(item.getPreview2().lastIndexOf("-")+2);

        // receiptType is everything from two characters after the last '-' in preview2, e.g. "A B
        // - Card" gives "Card"; with no '-' lastIndexOf returns -1 and the substring starts at
        // index 1.
        if(!receiptType.isEmpty()){
            if (receiptType.equalsIgnoreCase(context.getString(R.string.card_failed)))
                holder.typeView.setText(R.string.card_success);
            else
                holder.typeView.setText(receiptType);
        }

        // Runs on every bind so a recycled card always gets the colour and selected icon for its
        // current position.
        updateSelectionState(holder, position);
    }

    @Override
    public ReceiptViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.receipt_row_new, viewGroup, false);

        return new ReceiptViewHolder(itemView);
    }

    /**
     * Removes from the list the adapter shares with its caller and resets selectedPosition; it
     * makes no notify call, so the caller has to tell RecyclerView about the removal.
     */
    public void removeItem(int position) {

        this.receipts.remove(position);
        clearSelectedPosition();
    }


    @Override
    public int getItemCount() {
        return receipts.size();
    }

    public class ReceiptViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        TextView dateView;
        TextView titleView;
        TextView amountView;
        ImageView statusView;
        CardView cardView;
        ImageView selectedIconView;
        TextView typeView;

        ReceiptViewHolder(View receiptView) {
            super(receiptView);

            this.itemView = receiptView;

            dateView = (TextView) itemView.findViewById(R.id.tvReceiptDate);
            titleView = (TextView) itemView.findViewById(R.id.tvReceiptTitle);
            amountView = (TextView) itemView.findViewById(R.id.tvAmount);
            statusView = (ImageView)itemView.findViewById(R.id.imgStatus);
            cardView = (CardView)itemView.findViewById(R.id.card_view);
            selectedIconView = (ImageView)itemView.findViewById(R.id.imgSelectedIcon);
            typeView = (TextView)itemView.findViewById(R.id.tvReceiptType);

            receiptView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        // Clicks report the row's root view and the position read at click time,
                        // which is NO_POSITION (-1) if the holder is no longer bound to an item.
                        listener.onItemClick(ReceiptViewHolder.super.itemView, getAdapterPosition());
                    }
                }
            });

            receiptView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(listener != null) {
                        listener.onItemLongClick(view, getAdapterPosition());
                        return  true;
                    }
                    return false;
                }
            });

        }


    }

    /**
     * Records position as selectedPosition and flips its key in selectedItems, e.g. toggling 3
     * twice selects and then deselects it; notifyItemChanged rebinds just that row so
     * updateSelectionState repaints it.
     */
    public void toggleSelection(int position) {
        this.selectedPosition = position;

        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);

        } else
            selectedItems.put(position, true);

        notifyItemChanged(position);

    }

    /**
     * Removes every key and rebinds all rows; selectedPosition is not touched here and is reset
     * when the matching row rebinds.
     */
    public void clearAllSelections() {

        selectedItems.clear();
        notifyDataSetChanged();

    }

    public int getSelectedCount() {

        return selectedItems.size();

    }

    /**
     * Returns positions in SparseBooleanArray key order, which is ascending, e.g. selecting 5 and
     * then 2 gives [2, 5].
     */
    public List<Integer> getSelectedItems() {

        List<Integer> items = new ArrayList<Integer>(selectedItems.size());

        for (int i = 0; i < selectedItems.size(); i++) {

            items.add(selectedItems.keyAt(i));

        }

        return items;

    }


    /**
     * Replaces the list reference and rebinds everything; selectedItems is kept, so the same
     * positions stay selected against the new list.
     */
    public void updateReceipts(List<Receipt> receipts) {
        this.receipts = receipts;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnReceiptClickListener listener) {
        this.listener = listener;
    }

    //Interfaces
    public interface OnReceiptClickListener {
        void onItemClick(View itemView, int position);
        /**
         * The empty default lets listeners that handle only taps skip long presses; the long-press
         * handler still returns true for them.
         */
        default void onItemLongClick(View itemView, int position) {
        }
    }



}
