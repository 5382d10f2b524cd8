/*
 * Binds each OilStation to a nearby-list row showing name, price to two decimals, fuel type with
 * the price difference, address, distance and brand logo. Child views are looked up once per
 * inflated row and cached in a ViewHolder kept in the view's tag, so recycled rows only rebind
 * values. Prices are formatted with the device's default locale.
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

public class NearbyAdapter extends DalrivikAdapter<OilStation> {

    /**
     * Holds whichever holder was bound last; each row's own holder lives in its view tag.
     */
    private ViewHolder viewHolder;
    private ImageLoader imageLoader;

    private class ViewHolder {
        TextView nameTextView;
        TextView priceTextView;
        TextView typeTextView;
        TextView addressTextView;
        TextView distanceTextView;
        ImageView logoImageView;
    }

    public NearbyAdapter(ArrayList<OilStation> items, Activity activity) {
        super(items, activity);
        imageLoader = new ImageLoader(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final OilStation oilStation = (OilStation) getItem(position);

        if (convertView == null) {
            convertView = getActivity().getLayoutInflater().
                    inflate(R.layout.nearby_item, null);
            viewHolder = new ViewHolder();
            viewHolder.nameTextView = AzkHelper.getTextView(convertView, R.id.name);
            viewHolder.priceTextView = AzkHelper.getTextView(convertView, R.id.price);
            viewHolder.typeTextView = AzkHelper.getTextView(convertView, R.id.type);
            viewHolder.addressTextView = AzkHelper.getTextView(convertView, R.id.address);
            viewHolder.distanceTextView = AzkHelper.getTextView(convertView, R.id.distance);
            viewHolder.logoImageView = (ImageView) AzkHelper.getView(convertView, R.id.logo);
            convertView.setTag(viewHolder);
        }

        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.nameTextView.setText(oilStation.getName());
        // Both formatters are rebuilt on every bind and use the default locale; fixing min and max
        // digits pads and rounds, so 6.5 prints as 6.50 and 6.456 as 6.46 in an English locale.
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        NumberFormat formatter2 = NumberFormat.getNumberInstance();
        formatter2.setMinimumFractionDigits(1);
        formatter2.setMaximumFractionDigits(1);
        viewHolder.priceTextView.setText(formatter.format(oilStation.getPrice()));
        // The difference is passed through MathUtil.mul with 10.0 and shown with exactly one
        // decimal between a fixed prefix and unit.
        viewHolder.typeTextView.setText(oilStation.getType() + " 省" +
                formatter2.format(
                        MathUtil.mul(oilStation.getDiff_price(), 10.0)
                ) + "角");
        viewHolder.addressTextView.setText(oilStation.getAddress());
        // Distance is appended as is, with no number formatting, followed by a fixed unit suffix.
        viewHolder.distanceTextView.setText(oilStation.getDistance() + "公里");

        final String logo = oilStation.getBrand_avatar();

        // With no logo URL the row shows the layout's default icon, not a recycled row's logo.
        if (!TextUtils.isEmpty(logo))
            imageLoader.DisplayImage(logo, viewHolder.logoImageView);
        else
            viewHolder.logoImageView.setImageResource(R.drawable.ic_oil);

        return convertView;
    }
}
