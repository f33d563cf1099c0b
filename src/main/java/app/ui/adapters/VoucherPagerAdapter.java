/*
 * Supplies one inflated tutorial page per position to a ViewPager, filled from three parallel
 * arrays of resource ids indexed by position. The page view itself is the key object the pager
 * keeps: it is added to the container in instantiateItem and removed in destroyItem.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.dravalor.capitec.masterpass.R;

/**
 * Pages of the voucher tutorial: one image, title and message per page.
 */
public class VoucherPagerAdapter extends PagerAdapter {

    private final Context context;
    private final Integer[] imageRes;
    private final Integer[] titleRes;
    private final Integer[] messageRes;

    public VoucherPagerAdapter(Context context, Integer[] imageRes, Integer[] titleRes, Integer[] messageRes) {
        this.context = context;
        this.imageRes = imageRes;
        this.titleRes = titleRes;
        this.messageRes = messageRes;
    }

    @Override
    public int getCount() {
        // The count comes from the image array alone, so titleRes and messageRes need at least as
        // many entries for instantiateItem to index them.
        return imageRes.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view as its key, so identity is enough here.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.voucher_tutorial_page, container, false);
        ((ImageView) page.findViewById(R.id.tutorialImage)).setImageResource(imageRes[position]);
        ((TextView) page.findViewById(R.id.tutorialTitle)).setText(titleRes[position]);
        ((TextView) page.findViewById(R.id.tutorialMessage)).setText(messageRes[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
