/*
 * Shows a single medal passed in through the SERIALNAME extra. initViews fills the title, name,
 * description and holder count straight from the Medal object, then starts an ImageAsyncTask on
 * the medal's image URL and sets the bitmap when it arrives. onDestroy cancels that image task.
 */
package com.dalrivik.oil.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.oil.R;
import com.dalrivik.oil.base.BaseActivity;
import com.dalrivik.oil.task.BaseAsyncTask;
import com.dalrivik.oil.task.ImageAsyncTask;

public class MedalDetail extends BaseActivity {
    /**
     * Extra key shared by MedalAll and Mine when they start this screen.
     */
    public static final String SERIALNAME = "medal";
    private ImageAsyncTask imageTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        com.dalrivik.oil.model.Medal medal = (com.dalrivik.oil.model.Medal)getIntent().getSerializableExtra(SERIALNAME);
        
        // The layout must be set before initViews, which looks up its views by id.
        setContentView(R.layout.medal_detail);
        initViews(medal);
    }
    
    private void initViews(com.dalrivik.oil.model.Medal medal) {
        TextView titleTextView = (TextView)findViewById(R.id.title);
        titleTextView.setText("勋章 - " + medal.getName());
        
        TextView nameTextView = (TextView)findViewById(R.id.name);
        nameTextView.setText(medal.getName());
        
        TextView descTextView = (TextView)findViewById(R.id.desc);
        descTextView.setText(medal.getDesc());
        
        TextView numTextView = (TextView)findViewById(R.id.num);
        numTextView.setText("目前已有" + medal.getUsers_count() + "人获得");
        
        imageTask = new ImageAsyncTask(this, new ImageAsyncTask.Callback() {
            public void handleResult(Bitmap bitmap) {
                // A null bitmap leaves the image view as the layout defines it.
                if (bitmap != null) {
                    ImageView imageView = (ImageView)findViewById(R.id.image);
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
        imageTask.execute(medal.getImage_url());
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseAsyncTask.cancelTask(imageTask);
    }

}
