package app.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;

import java.util.List;

import app.core.AppHelper;
import app.model.Card;
import app.storage.CardDatabase;

/**
 * Lists the user's cards: the card's stored image (else an icon of its scheme), its masked number
 * and name, and a mark on the default card. In select mode, cards the product does not take are
 * shown faded.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

    /**
     * Alpha of rows the product does not accept, used only in select mode.
     */
    private static final float DISABLED_ALPHA = 0.4f;

    private List<Card> cards;
    private final String acceptedCards;
    private final String acceptedPayments;
    private final boolean selectMode;
    private CardClickListener listener;

    public CardAdapter(Context context, List<Card> cards, String acceptedCards, String acceptedPayments,
                       Boolean onUs, boolean selectMode) {
        this.cards = cards;
        this.acceptedCards = acceptedCards;
        this.acceptedPayments = acceptedPayments;
        this.selectMode = selectMode;
    }

    public void setCards(List<Card> cards) {
        // Replaces the list without notifying; the caller must call a notify method for the rows
        // to change.
        this.cards = cards;
    }

    public void setClickListener(CardClickListener listener) {
        this.listener = listener;
    }

    public void setOnCardClickListener(CardClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_row, viewGroup, false);
        return new CardViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        Card card = cards.get(position);
        // A missing image, or bytes that do not decode (decodeByteArray returns null), fall back
        // to the scheme icon.
        Bitmap image = null;
        byte[] stored = CardDatabase.getCardImage(card.imageId);
        if (stored != null) {
            image = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        }
        // Both branches set the image, because a recycled holder may still show another card's
        // picture.
        if (image != null) {
            holder.imageView.setImageBitmap(image);
        } else {
            holder.imageView.setImageResource(schemeIcon(card.cardType));
        }
        holder.numberView.setText(card.cardHint);
        // A voucher's row also shows its balance.
        if ("Voucher".equalsIgnoreCase(card.product)) {
            // Two spaces, the currency text, then the balance unformatted.
            holder.nameView.setText(card.drawLine + "  " + holder.itemView.getContext().getString(R.string.voucher_currency) + card.balance);
        } else {
            holder.nameView.setText(card.drawLine);
        }
        holder.defaultView.setVisibility(card.isDefault ? View.VISIBLE : View.INVISIBLE);
        // Outside select mode every card is full opacity. Only the look changes: faded rows still
        // pass clicks to the listener.
        boolean usable = !selectMode || AppHelper.isCardAccepted(card, acceptedCards, acceptedPayments);
        // Set on every bind, because a recycled row may carry the faded alpha of another card.
        holder.itemView.setAlpha(usable ? 1f : DISABLED_ALPHA);
    }

    /** Brands other than VISA and MAESTRO show the Mastercard icon, as on the product screen. */
    private static int schemeIcon(String scheme) {
        // Case is ignored. A null or unknown scheme falls through to the Mastercard icon.
        if ("VISA".equalsIgnoreCase(scheme)) return R.drawable.visa;
        if ("MAESTRO".equalsIgnoreCase(scheme)) return R.drawable.maestro;
        return R.drawable.mastercard;
    }

    public class CardViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView numberView;
        final TextView nameView;
        final ImageView defaultView;

        CardViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.cardImage);
            numberView = itemView.findViewById(R.id.cardNumber);
            nameView = itemView.findViewById(R.id.cardName);
            defaultView = itemView.findViewById(R.id.cardDefault);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks with no listener are ignored. The position may be NO_POSITION while
                    // rows are changing.
                    if (listener != null) {
                        listener.onCardClick(view, getAdapterPosition());
                    }
                }
            });
        }
    }

    public interface CardClickListener {
        void onCardClick(View v, int position);
    }
}
