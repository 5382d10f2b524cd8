/*
 * Binds each Feedback to a row that shows its text, creation time and status, picks a status icon,
 * and shows the reply and attached image only when they are present. Rows are inflated once and
 * their child views cached in a ViewHolder stored as the view's tag, so recycled rows skip the
 * lookups. Images go through ImageLoader at a size computed once from the screen width, and
 * tapping one opens ShowImage with its URL.
 */
package com.dalrivik.oil.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.oil.R;
import com.dalrivik.oil.activity.ShowImage;
import com.dalrivik.oil.model.Feedback;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.ScreenMetrics;
import com.fedorvlasov.lazylist.ImageLoader;

import java.util.ArrayList;

public class FeedbackAdapter extends DalrivikAdapter<Feedback> {

    /**
     * Holds whichever holder was bound last; each row's own holder lives in its view tag.
     */
    private ViewHolder viewHolder;
    private ImageLoader imageLoader;
    private PointF pointF;

    private class ViewHolder {
        TextView nameTextView;
        TextView timeTextView;
        TextView statusTextView;
        TextView replyTextView;
        ImageView indicatorImageView;
        ImageView ticketImageView;
    }

    public FeedbackAdapter(ArrayList<Feedback> items, Activity activity) {
        super(items, activity);
        imageLoader = new ImageLoader(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Feedback feedback = (Feedback) getItem(position);

        if (convertView == null) {
            convertView = getActivity().getLayoutInflater().
                    inflate(R.layout.feedback_item, null);
            viewHolder = new ViewHolder();
            viewHolder.nameTextView = AzkHelper.getTextView(convertView, R.id.station_name);
            viewHolder.timeTextView = AzkHelper.getTextView(convertView, R.id.created_time);
            viewHolder.statusTextView = AzkHelper.getTextView(convertView, R.id.status);
            viewHolder.replyTextView = AzkHelper.getTextView(convertView, R.id.reply);
            viewHolder.indicatorImageView = (ImageView) AzkHelper.getView(convertView, R.id.indicator);
            viewHolder.ticketImageView = (ImageView) AzkHelper.getView(convertView, R.id.image);
            convertView.setTag(viewHolder);
        }

        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Concatenating with an empty string turns a null field into the text "null" instead of
        // throwing.
        viewHolder.nameTextView.setText("" + feedback.getText());
        viewHolder.timeTextView.setText("" + feedback.getCreated_at());
        String stats = feedback.getStats();
        viewHolder.statusTextView.setText("" + stats);
        // Two exact status strings select the accepted and not-accepted icons; any other status
        // shows the processing icon.
        if (stats.equals("已采纳")) viewHolder.indicatorImageView.setImageResource(R.drawable.ic_accepted);
        else if (stats.equals("未采纳")) viewHolder.indicatorImageView.setImageResource(R.drawable.ic_not_accepted);
        else viewHolder.indicatorImageView.setImageResource(R.drawable.ic_processing);

        String reply = feedback.getReply();
        // Visibility is set in both branches because a recycled row may still show the previous
        // item's reply.
        if (!TextUtils.isEmpty(reply)) {
            viewHolder.replyTextView.setText(reply);
            viewHolder.replyTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.replyTextView.setVisibility(View.GONE);
        }

        final String image = feedback.getImage_url();

        if (!TextUtils.isEmpty(image)) {
            // The target size is computed only on the first row with an image and then reused for
            // all later rows: full screen width less 30dp, by 80dp high. ScreenMetrics is filled
            // in from the activity first if it has not been initialised yet.
            if (pointF == null) {
                if (!ScreenMetrics.inited) {
                    ScreenMetrics.setMetrics(getActivity());
                }
                float imgDimen = ScreenMetrics.getScreenWidthPX() - ScreenMetrics.getDipToPx(30f, getActivity());
                pointF = new PointF(imgDimen, ScreenMetrics.getDipToPx(80f, getActivity()));
                imageLoader.setPointF(pointF);
            }

            imageLoader.DisplayImage(image, viewHolder.ticketImageView);
            // A new listener is attached on every bind so a recycled row opens the current row's
            // image, not an earlier one.
            viewHolder.ticketImageView.setOnClickListener(imageClickListener(image));
            viewHolder.ticketImageView.setVisibility(View.VISIBLE);
        }

        else {
            viewHolder.ticketImageView.setVisibility(View.GONE);
        }

        return convertView;
    }

    private View.OnClickListener imageClickListener(final String image) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL travels under the extra key "imageUrl", the name the receiving screen
                // has to read it by.
                Intent intent = new Intent(getActivity(), ShowImage.class);
                intent.putExtra("imageUrl", image);
                getActivity().startActivity(intent);
            }
        };
    }
}
