/*
 * Shows merchant images as tiles in a RecyclerView, loading each image URL with Glide and
 * reporting taps on the image to an optional listener. Each holder sizes its tile once at creation
 * from the screen width. The click reads the adapter position when it fires.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dravalor.capitec.masterpass.R;

import java.util.List;

import app.model.Merchant;

public class MerchantAdapter extends RecyclerView.Adapter<MerchantAdapter.MerchantViewHolder> {
    private OnMerchantClickListener listener;
    private List<Merchant> merchants;
    private Context context;


    public MerchantAdapter(Context context, List<Merchant> merchants) {

      this.merchants = merchants;
        this.context = context;
    }


    @Override
    public MerchantViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.merchant_item, viewGroup, false);

        return new MerchantViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MerchantViewHolder holder, int position) {
        // Only the image is bound; Glide is tied to the adapter's context rather than to the row,
        // so loads follow that context's lifecycle.
        Glide.with(context).load(merchants.get(position).imageUrl).into(holder.imageView);
    }


    @Override
    public int getItemCount() {
        return merchants.size();
    }

    public class MerchantViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        LinearLayout merchantLayout;

        MerchantViewHolder(View v) {
            super(v);

            merchantLayout = (LinearLayout) v.findViewById(R.id.merchantLayout);

            // each merchant tile takes 26% of the screen width
            double tileWidth = v.getContext().getResources().getDisplayMetrics().widthPixels * 0.26;

            // For example a 1080-pixel-wide screen gives 280.8, cast down to 280 pixels, while the
            // height wraps the content; these params replace whatever the layout gave
            // merchantLayout.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) tileWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

            merchantLayout.setLayoutParams(params);

            imageView = (ImageView) v.findViewById(R.id.merchant_img);

            imageView.setOnClickListener((View imgView) -> {
                if(listener != null) {
                    listener.onItemClick(itemView, getAdapterPosition());
                }
            });


        }
    }

    public interface OnMerchantClickListener {
        void onItemClick(View itemView, int position);
    }
}
