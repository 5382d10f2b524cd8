/*
 * Binds each OilStation to a ranking row showing name, price with a unit suffix, fuel type with
 * the price difference, brand logo and a numbered badge chosen by row position. Child views are
 * found once per inflated row and cached in a ViewHolder held in the view's tag, so recycled rows
 * only rebind values. Price formatting matches the nearby list and uses the default locale.
 */
package com.dalrivik.oil.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.oil.R;
import com.dalrivik.oil.model.OilStation;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.MathUtil;
import com.fedorvlasov.lazylist.ImageLoader;

import java.text.NumberFormat;
import java.util.ArrayList;

public class TopAdapter extends DalrivikAdapter<OilStation> {

    /**
     * Holds whichever holder was bound last; each row's own holder lives in its view tag.
     */
    private ViewHolder viewHolder;
    private ImageLoader imageLoader;
    /**
     * Badge drawables in rank order; index i is drawn for the row at position i, so row 0 gets the
     * first of the ten.
     */
    private int[] topImages = {
            R.drawable.ic_top_1, R.drawable.ic_top_2, R.drawable.ic_top_3,
            R.drawable.ic_top_4, R.drawable.ic_top_5, R.drawable.ic_top_6,
            R.drawable.ic_top_7, R.drawable.ic_top_8, R.drawable.ic_top_9,
            R.drawable.ic_top_10
    };

    private class ViewHolder {
        TextView nameTextView;
        TextView priceTextView;
        TextView typeTextView;
        ImageView logoImageView;
        ImageView topImageView;
    }

    public TopAdapter(ArrayList<OilStation> items, Activity activity) {
        super(items, activity);
        imageLoader = new ImageLoader(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final OilStation oilStation = (OilStation) getItem(position);

        if (convertView == null) {
            convertView = getActivity().getLayoutInflater().
                    inflate(R.layout.top_item, null);
            viewHolder = new ViewHolder();
            viewHolder.nameTextView = AzkHelper.getTextView(convertView, R.id.name);
            viewHolder.priceTextView = AzkHelper.getTextView(convertView, R.id.price);
            viewHolder.typeTextView = AzkHelper.getTextView(convertView, R.id.type);
            viewHolder.logoImageView = (ImageView) AzkHelper.getView(convertView, R.id.logo);
            viewHolder.topImageView = (ImageView) AzkHelper.getView(convertView, R.id.left);
            convertView.setTag(viewHolder);
        }

        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.nameTextView.setText(oilStation.getName());
        // Two fraction digits are forced, so a price of 7 shows as 7.00 before the suffix; the
        // second formatter rounds the scaled difference to one digit.
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        NumberFormat formatter2 = NumberFormat.getNumberInstance();
        formatter2.setMinimumFractionDigits(1);
        formatter2.setMaximumFractionDigits(1);
        viewHolder.priceTextView.setText(formatter.format(oilStation.getPrice()) + "元/升");
        viewHolder.typeTextView.setText(oilStation.getType() + " 省" +
                formatter2.format(
                        MathUtil.mul(oilStation.getDiff_price(), 10.0)
                ) + "角");
        final String logo = oilStation.getBrand_avatar();

        // TextUtils.isEmpty treats null and "" alike, so both fall back to the built-in ic_oil
        // drawable.
        if (!TextUtils.isEmpty(logo))
            imageLoader.DisplayImage(logo, viewHolder.logoImageView);
        else
            viewHolder.logoImageView.setImageResource(R.drawable.ic_oil);

        // Set on every bind, since a recycled view still carries the badge of the row it last
        // showed.
        viewHolder.topImageView.setImageResource(topImages[position]);

        return convertView;
    }
}
