/*
 * Shows one place on a map. It reads lat, lng, name and address from the launching intent,
 * converts the point and centres the map on a single marker at zoom 16. The map manager comes from
 * the application, or is created here and initialised with the key from the app's metadata. It is
 * started in onResume and stopped in onPause. Tapping the marker opens a dialog with the name and
 * address.
 */
package com.dalrivik.oil.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalrivik.oil.R;
import com.dalrivik.oil.util.AzkHelper;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;

import java.util.ArrayList;

public class ShowAddress extends MapActivity {
	
	private MapView mapView;
	BMapManager mBMapMan = null;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.show_address);
		
		mBMapMan = AzkHelper.getApp(this).mBMapMan;
		// Fallback when the application holds no manager; the one created here is kept only in
		// this activity's field.
		if(mBMapMan ==  null){
			mBMapMan = new BMapManager(this);
            // 如果使用地图SDK，请初始化地图Activity
            String baidu_key = AzkHelper.getMetaData(getApplicationContext(), "BAIDU_KEY");
            AzkHelper.showLog("baidu", "baidu key loaded");
    		mBMapMan.init(baidu_key, null);
		}
		
        // The manager is handed to the map activity before the map view is looked up, whichever
        // source it came from.
        super.initMapActivity(mBMapMan);
		
        // Missing extras default to 0, so an intent without coordinates places the point at 0,0.
        double lat = getIntent().getDoubleExtra("lat", 0d);
        double lng = getIntent().getDoubleExtra("lng", 0d);
        
        AzkHelper.showLog("lat:" + lat + ", lng:" + lng);

        String name = getIntent().getStringExtra("name");
        // The title view is changed only for a non-empty name; otherwise the layout's own text
        // stays.
        if(!TextUtils.isEmpty(name)){
        	TextView titleTextView = (TextView) findViewById(R.id.title);
        	titleTextView.setText(name);
        }
        
		mapView = (MapView) findViewById(R.id.map_view);
		mapView.setBuiltInZoomControls(true);
		mapView.setDrawOverlayWhenZooming(true);
		
		// Degrees are scaled by 1E6 and truncated to int, so 39.915 becomes 39915000. The point is
		// then converted from GCJ to Baidu coordinates, and that result is used for both the
		// marker and the centre.
		int latitude = (int) (lat * 1E6);
	    int longititude = (int) (lng * 1E6);
		GeoPoint point_origin = new GeoPoint(latitude, longititude);
	    GeoPoint point = CoordinateConvert.bundleDecode(CoordinateConvert.fromGcjToBaidu(point_origin));
		
		/**
		 * 创建标注图层
		 */
		Drawable defaultMarker = getResources().getDrawable(R.drawable.marker2);
		PlacesItemizedOverlay placesItemizedOverlay = new PlacesItemizedOverlay(this,defaultMarker);
		
		String address = getIntent().getStringExtra("address");

		// Only null is replaced with the placeholder; an empty name or address stays empty in the
		// marker.
		if(name == null) name = "暂无";
		if(address == null) address = "暂无";
		OverlayItem item = new OverlayItem(point, name, address);
		placesItemizedOverlay.addOverlayItem(item);
		/**
		 * 添加标注到构建的图层
		 */
		mapView.getOverlays().add(placesItemizedOverlay);
		/**
		 * 设置地图控制器以及比例尺
		 */
		MapController mapController = mapView.getController();

		mapController.setZoom(16);
		/**
		 * 设置地图中心点
		 */
		mapController.setCenter(point);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class PlacesItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		/**
		 * 标注列表
		 */
		private ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

		/**
		 * 构造方法
		 * @param aContext 上下文
		 * @param marker 标记
		 */
		public PlacesItemizedOverlay(Context aContext, Drawable marker) {
			// boundCenterBottom anchors the marker's bottom centre on the point.
			super(boundCenterBottom(marker));
		}
		
		/**
		 * 添加
		 * @param item 概览图
		 */
		public void addOverlayItem(OverlayItem item) {
			items.add(item);
			// populate is called after every add, so the overlay reads the new size and items
			// through size and createItem.
			populate();
		}
		
		/**
		 * 创建一个概览图
		 * @param i 位置
		 */
		@Override
		protected OverlayItem createItem(int i) { 
			return items.get(i);
		}
		
		/**
		 * 大小
		 */
		@Override
		public int size() {
			return items.size();
		}

		/**
		 * 单击事件
		 */
		@Override
		protected boolean onTap(int index) {
			OverlayItem item = items.get(index);
			String title = item.getTitle();
			String message = item.getSnippet();
			// The dialog opens when the title or the snippet has text. Any tap returns true, so it
			// is consumed either way.
			if(!TextUtils.isEmpty(title) || !TextUtils.isEmpty(message)){
				AlertDialog.Builder dialog = new AlertDialog.Builder(ShowAddress.this);
				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.show();
			}
			return true;
		}

	}
	
	@Override
    protected void onPause() {
		// The manager is stopped while paused and restarted in onResume; the null checks cover a
		// missing manager.
		if (mBMapMan != null) {
			mBMapMan.stop();
		}
		
        super.onPause();
    }

	@Override
	protected void onResume() {
        if (mBMapMan != null) {
        	mBMapMan.start();
        }
        
        super.onResume();
	}
	
	
	/**
	 * 返回事件
	 * @param v 对象
	 */
	public void goBack(View v){
		finish();
	}
}
