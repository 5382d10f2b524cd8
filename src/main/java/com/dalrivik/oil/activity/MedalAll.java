/*
 * Shows every medal from the server in a grid and opens MedalDetail for the tapped one. onCreate
 * builds the progress dialog and grid, then starts doTask. The task gets callback: its doHttp
 * issues a GET to Api.MEDALS_ALL, and its doSuccess parses the returned text as a JSON array
 * through MedalParser and installs a fresh MedalAdapter. The click listener reads medals back
 * through that adapter. onDestroy cancels the task and closes the dialog.
 */
package com.dalrivik.oil.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.dalrivik.oil.task.DalrivikTask.AbstractHttpCallback;
import com.dalrivik.oil.task.BaseAsyncTask;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.DialogUtils;
import com.fedorvlasov.lazylist.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;

public class MedalAll extends BaseActivity {
    private GridView gridView;
    
    private Dialog rabbitDialog;
    private DalrivikTask task;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.medal_all);
        rabbitDialog = DialogUtils.initAZKDialog(this);
        
        gridView = (GridView)findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The adapter is only set in doSuccess, so the grid has no items to click before
                // the medal list has loaded.
                MedalAdapter medalAdapter = (MedalAdapter)gridView.getAdapter();
                com.dalrivik.oil.model.Medal medal = medalAdapter.getItem(position);
                
                Intent intent = new Intent(getActivity(), MedalDetail.class);
                // MedalDetail reads this back with getSerializableExtra under the same key, so
                // Medal travels as a Serializable copy.
                intent.putExtra(MedalDetail.SERIALNAME, medal);
                startActivity(intent);
            }
        });
        
        doTask();
    }
    
    private void doTask() {
        // Runs before the field is replaced so that an earlier request held in task is cancelled
        // rather than left running.
        BaseAsyncTask.cancelTask(task);
        task = new DalrivikTask(this, callback);
        task.setDialog(rabbitDialog);
        // doHttp below never reads its params, so this argument does not shape the request.
        task.execute("");
    }

    private AbstractHttpCallback callback = new AbstractHttpCallback() {

        @Override
        public void doSuccess(String returnString) {
            AzkHelper.showLog("ret:" + returnString);
            try {
                MedalParser medalParser = new MedalParser();
                // A response that is not a JSON array makes the JSONArray constructor throw; the
                // catch below logs it and the grid stays without an adapter.
                medalParser.parse(new JSONArray(returnString));
                ArrayList<com.dalrivik.oil.model.Medal> dataList = medalParser.getArrayList();
                MedalAdapter medalAdapter = new MedalAdapter(dataList);
                gridView.setAdapter(medalAdapter);
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }

        @Override
        public Response doHttp(String... params) throws IOException {
            return Http.get(Api.MEDALS_ALL).go();
        }
    };
    
    /**
     * Holds the parsed medal list; a new instance, with its own ImageLoader, is made for each
     * successful load.
     */
    class MedalAdapter extends BaseAdapter {
        private ArrayList<com.dalrivik.oil.model.Medal> dataList;
        private ImageLoader imageLoader;
        
        public MedalAdapter(ArrayList<com.dalrivik.oil.model.Medal> dataList) {
            this.dataList = dataList;
            imageLoader = new ImageLoader(getActivity());
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public com.dalrivik.oil.model.Medal getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids because the list is fixed once the adapter is built.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled item views, so every field set below must also be reset for medals
            // that lack a value.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.medal_item, null);
            }
            
            com.dalrivik.oil.model.Medal medal = getItem(position);
            ImageView imageView = (ImageView)convertView.findViewById(R.id.image);
            TextView descTextView = (TextView)convertView.findViewById(R.id.desc);
            
            String imageUrl = medal.getImage_url();
            String desc = medal.getDesc();
            // An empty or null URL shows the launcher icon, which also clears an image left on a
            // recycled view by an earlier medal.
            if (!TextUtils.isEmpty(imageUrl)) {
                imageLoader.DisplayImage(imageUrl, imageView);
            } else {
                imageView.setImageResource(R.drawable.ic_launcher);
            }
            
            if (!TextUtils.isEmpty(desc)) {
                descTextView.setText(desc);
            } else {
                // Blanking the text keeps a recycled view from showing the previous medal's
                // description.
                descTextView.setText("");
            }
            
            return convertView;
        }
        
    }
    
    public void goMedalNew(View v) {
        Intent intent = new Intent(this, Medal.class);
        // If a Medal activity is already in the back stack, the activities above it are finished
        // and that instance receives this intent instead of a new one being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseAsyncTask.cancelTask(task);
        DialogUtils.closeDialog(rabbitDialog);
    }
}
