package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravalor.capitec.masterpass.R;

import java.util.List;

import app.model.Account;

/**
 * Lists the accounts a lookup found: name, number and balance in the product's currency.
 */
public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {

    private final List<Account> accounts;
    private final String currency;
    private AccountClickListener listener;

    /**
     * The list is kept, not copied. Changing it later needs a notify call.
     */
    public AccountAdapter(List<Account> accounts, String currency) {
        this.accounts = accounts;
        this.currency = currency;
    }

    public void setOnAccountClickListener(AccountClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.menu_row, viewGroup, false);
        return new AccountViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {
        Account account = accounts.get(position);
        holder.nameView.setText(account.getName());
        holder.numberView.setText(account.getNumber());
        // A null or empty balance shows nothing, rather than the currency alone.
        holder.balanceView.setText(account.getBalance() == null || account.getBalance().isEmpty()
                ? "" : currency + " " + account.getBalance());
        // The shared row layout has an image, and account rows never use it.
        holder.imageView.setVisibility(View.GONE);
    }

    public class AccountViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView numberView;
        final TextView balanceView;
        final ImageView imageView;

        AccountViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            // The number appears in menu_row's action view, and the balance in its extra view.
            numberView = itemView.findViewById(R.id.action);
            balanceView = itemView.findViewById(R.id.extra);
            imageView = itemView.findViewById(R.id.menuImage);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Can be RecyclerView.NO_POSITION (-1) while the item is being removed.
                        listener.onAccountClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    public interface AccountClickListener {
        void onAccountClick(int position);
    }
}
