/*
 * Shows the user's medals in a grid and opens a detail screen for a tapped medal. On create, a
 * DalrivikTask fetches a JSON array from Api.MEDALS_NEW while showing a dialog. MedalParser turns
 * the array into a list, and MedalAdapter hands that list to the grid. The running task and the
 * dialog are released in onDestroy.
 */
package com.dalrivik.oil.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.oil.R;
import com.dalrivik.oil.base.BaseActivity;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.http.Response;
import com.dalrivik.oil.parser.MedalParser;
import com.dalrivik.oil.task.DalrivikTask;
import com.dalrivik.oil.task.BaseAsyncTask;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.DialogUtils;
import com.fedorvlasov.lazylist.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

public class Medal extends BaseActivity {
    private GridView gridView;
    /**
     * The current load; it is cancelled before a new one starts and in onDestroy.
     */
    private DalrivikTask task;
    private Dialog rabbitDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medal);
        gridView = (GridView) findViewById(R.id.gridview);
        // Takes the medal from the grid's adapter, which exists only after a load succeeds; until
        // then the grid has no items to tap. The medal is passed under MedalDetail's extra key.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MedalAdapter medalAdapter = (MedalAdapter) gridView.getAdapter();
                com.dalrivik.oil.model.Medal medal = medalAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), MedalDetail.class);
                intent.putExtra(MedalDetail.SERIALNAME, medal);
                startActivity(intent);
            }
        });
        rabbitDialog = DialogUtils.initAZKDialog(this);
        doTask();
    }

    /**
     * Cancels any running load before starting another. The "" argument is unused, since doHttp
     * ignores its parameters.
     */
    private void doTask() {
        BaseAsyncTask.cancelTask(task);
        task = new DalrivikTask(this, callback);
        task.setDialog(rabbitDialog);
        task.execute("");
    }

    private DalrivikTask.AbstractHttpCallback callback = new DalrivikTask.AbstractHttpCallback() {
        @Override
        public Response doHttp(String... params) throws IOException {
            return Http.get(Api.MEDALS_NEW).go();
        }

        // The reply must be a JSON array. Anything else throws, is logged, and leaves the grid as
        // it was.
        @Override
        public void doSuccess(String returnString) {
            AzkHelper.showLog("ret:" + returnString);
            try {
                JSONArray jsonArray = new JSONArray(returnString);
                MedalParser medalParser = new MedalParser();
                medalParser.parse(jsonArray);
                ArrayList<com.dalrivik.oil.model.Medal> dataList = medalParser.getArrayList();

                MedalAdapter medalAdapter = new MedalAdapter(dataList);
                gridView.setAdapter(medalAdapter);
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }
    };
    
    /**
     * CLEAR_TOP|SINGLE_TOP reuse an existing MedalAll screen in the task.
     */
    public void goMedalAll(View v) {
        Intent intent = new Intent(this, MedalAll.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	BaseAsyncTask.cancelTask(task);
    	DialogUtils.closeDialog(rabbitDialog);
    }

    /**
     * Serves the parsed list to the grid by position; item ids are the positions themselves.
     */
    class MedalAdapter extends BaseAdapter {
        private ArrayList<com.dalrivik.oil.model.Medal> dataList;
        private ImageLoader imageLoader;

        public MedalAdapter(ArrayList<com.dalrivik.oil.model.Medal> dataList) {
            this.dataList = dataList;
            // Each successful load creates a new adapter and with it a new image loader.
            imageLoader = new ImageLoader(getActivity());
        }

        public int getCount() {
            return dataList.size();
        }

        public com.dalrivik.oil.model.Medal getItem(int position) {
            return dataList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("deprecation")
        public View getView(int position, View convertView, ViewGroup parent) {
            // Grid cells are recycled: only a null convertView is inflated, and any other one is
            // refilled.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.medal_item, null);
            }
            com.dalrivik.oil.model.Medal medal = getItem(position);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            TextView descTextView = (TextView) convertView.findViewById(R.id.desc);
            String imageUrl = medal.getImage_url();
            String desc = medal.getDesc();
            // Empty URLs or descriptions show the new cell's default icon and no text.
            if (!TextUtils.isEmpty(imageUrl)) {
                imageLoader.DisplayImage(imageUrl, imageView);
            } else {
                // Both the image and the text are always set, so a recycled cell never keeps the
                // previous medal's picture or description.
                imageView.setImageResource(R.drawable.ic_launcher);
            }
            if (!TextUtils.isEmpty(desc)) {
                descTextView.setText(desc);
            } else {
                descTextView.setText("");
            }
            return convertView;
        }
    }

}
