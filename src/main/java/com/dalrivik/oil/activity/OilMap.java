/*
 * Shows nearby oil stations on a Baidu map around the user's position. On create it starts the
 * shared location client with a progress dialog and arms a timeout. The first location with a
 * positive latitude, or the timeout, stops location and calls doTask, whose callback fetches
 * stations around lastLat/lastLng and refills itemizedOverlay with converted coordinates. After
 * that, each touch release schedules a debounced check, and a new query without the dialog runs
 * once the map centre is more than DISTANCE from the last query point. lastLat/lastLng are shared
 * by the location listener, the drag check, the request and the list screen.
 */
package com.dalrivik.oil.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dalrivik.oil.R;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.http.Response;
import com.dalrivik.oil.map.OnSingleTapListener;
import com.dalrivik.oil.map.SimpleItemizedOverlay;
import com.dalrivik.oil.map.TapControlledMapView;
import com.dalrivik.oil.model.OilStation;
import com.dalrivik.oil.parser.OilStationParser;
import com.dalrivik.oil.task.DalrivikTask;
import com.dalrivik.oil.task.BaseAsyncTask;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.DialogUtils;
import com.dalrivik.oil.util.LatLng;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OilMap extends MapActivity{
	
	TapControlledMapView mapView;
	
	Drawable drawable;
	Drawable drawable2;
	
	SimpleItemizedOverlay itemizedOverlay;
	/**
	 * Live overlay list of mapView, fetched once in onCreate; adding or removing itemizedOverlay
	 * here shows or hides all station markers at once.
	 */
	List<Overlay> mapOverlays;
	BMapManager mBMapMan=null;
	private LocationClient mLocationClient;
	private BDLocationListener myListener;
	private String curAddress;
	private ImageView mMyLocationImg;
	private final String BAIDU="baidu";
	/**
	 * In milliseconds; posted with timeupHandler in onCreate and goHere, and removed once a usable
	 * location arrives.
	 */
	private int gpsTimeout=15000;//GPS定位超时
	
	/**
	 * Centre of the last station query, in degrees; starts at a fixed default and is replaced by a
	 * located position or by a map drag. center() moves the map here and goList passes it to the
	 * list screen.
	 */
	private double lastLat=31.2010839;
	private double lastLng=121.583509;
	
	private DalrivikTask nearbyTask;
	
	private Dialog progressDialog;
	private Handler handler;
	/**
	 * Message code for the debounced map-centre check; sent by the touch listener and handled by
	 * the handler built in onCreate.
	 */
	private int WHAT=88;
	/**
	 * Delay in milliseconds between a touch release and the centre check; a later release within
	 * it replaces the pending message.
	 */
	private int DELEYED_TIME=200;
	private int ZOOM_LEVEL=14;
	/**
	 * Minimum distance from lastLat/lastLng, as measured by LatLng.getDistance, before the map
	 * centre triggers a new query.
	 */
	private double DISTANCE=2.0;
	/**
	 * Runs gpsTimeout ms after location starts unless a usable location removes it first; it then
	 * queries around the current lastLat/lastLng and stops location. The isFinishing check skips
	 * this while the screen is closing.
	 */
	private Runnable timeupHandler = new Runnable() {
		@Override
		public void run() {
			if(!isFinishing()){
				AzkHelper.showLog("gps读取超时");
				locateFailedHandler();
			}
		}
	};
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oil_map);
        
        // Reuses the map manager held by the application object; only when that is null is one
        // built here and initialised with the BAIDU_KEY meta-data value.
        mBMapMan = AzkHelper.getApp(this).mBMapMan;
        if(mBMapMan==null){
        	mBMapMan = new BMapManager(this);
        	String baidu_key = AzkHelper.getMetaData(getApplicationContext(), "BAIDU_KEY");
        	AzkHelper.showLog(BAIDU, "baidu key: "+(TextUtils.isEmpty(baidu_key)?"missing":"set"));
        	mBMapMan.init(baidu_key, null);
        }
        
        // Binds this activity to the manager just resolved; onPause and onResume stop and start
        // the same manager.
        super.initMapActivity(mBMapMan);

        mapView = (TapControlledMapView) findViewById(R.id.map_view);
        mapView.setBuiltInZoomControls(true);
        mapView.setDoubleClickZooming(false);
        // A single tap on the map closes any open station balloon and consumes the tap.
        mapView.setOnSingleTapListener(new OnSingleTapListener() {
			@Override
			public boolean onSingleTap(MotionEvent e) {
				itemizedOverlay.hideAllBalloons();
				return true;
			}
		});
        
        mapOverlays = mapView.getOverlays();
        
        //自定义Overlay监听类MyOverLay必须在构造函数中传入1个drawable参数
        drawable = this.getResources().getDrawable(R.drawable.ic_oil);
        // One overlay is made here and kept for the activity's life; doSuccess clears and refills
        // it rather than creating new ones.
        itemizedOverlay = new MyOverLay(drawable, mapView);
        itemizedOverlay.setShowClose(false);
        itemizedOverlay.setShowDisclosure(true);
        itemizedOverlay.setSnapToCenter(false);
        // Shifts the balloon by half the marker icon's height, e.g. 32 px for a 64 px icon.
        itemizedOverlay.setBalloonBottomOffset(drawable.getIntrinsicHeight()/2);

        // The location client comes from the application object and may already be running;
        // startBaiduGps starts it only when it is not.
        mLocationClient = AzkHelper.getApp(this).mLocationClient;
        
        myListener = new MyLocationListener();
        progressDialog = DialogUtils.initAZKDialog(this);
        // Starts the first location attempt and shows the dialog; its timeout is posted further
        // down, once handler exists.
        startBaiduGps();
        
        mapView.getController().setZoom(ZOOM_LEVEL);
        mapView.setDrawOverlayWhenZooming(true);
        // Debounced centre check: the centre is converted from microdegrees to degrees (31201083
        // becomes 31.201083). When it lies more than DISTANCE from the last query point it becomes
        // the new query point and stations are fetched without the dialog. The lastLat>0 test
        // skips the check while the stored latitude is not positive.
        handler = new Handler(){
        	@Override
        	public void handleMessage(Message msg) {
        		if(msg.what==WHAT){
    				GeoPoint mapCenter = mapView.getMapCenter();
    				
    				if(mapCenter!=null){
						double curLat = mapCenter.getLatitudeE6()/1e6;
						double curLng = mapCenter.getLongitudeE6()/1e6;
						if(lastLat>0){
							double distance = LatLng.getDistance(new LatLng(curLat, curLng),new LatLng(lastLat,lastLng));
							if(distance>DISTANCE){
								
								AzkHelper.showLog("中心位置变动超过2公里");
								lastLat = curLat;
								lastLng = curLng;
								
								doTask(true);
							}
						}
					}
        		}
        	}
        };
        // Arms the location timeout; onReceiveLocation removes it when a location with positive
        // latitude arrives.
        handler.postDelayed(timeupHandler, gpsTimeout);
        // Each finger release drops any pending check and schedules a new one DELEYED_TIME ms
        // later, so several quick gestures cause one check after the last. Returning false lets
        // the map still handle the touch for panning and zooming.
        mapView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					handler.removeMessages(WHAT);
					handler.sendEmptyMessageDelayed(WHAT, DELEYED_TIME);
				}
				return false;
			}
		});
    }

    /**
     * Starts the client only if it exists and is not running, then shows the dialog and registers
     * myListener; stopBaiduGps undoes all three.
     */
    private void startBaiduGps(){
		if (mLocationClient != null && !mLocationClient.isStarted()){
			AzkHelper.showLog(BAIDU, "startBaiduGps");
			mLocationClient.start();
			if(progressDialog!=null)progressDialog.show();
			mLocationClient.registerLocationListener(myListener);//注册监听事件
		}
	}
    
    /**
     * Does nothing when the client is missing or already stopped, so the calls from the listener,
     * the timeout and onDestroy can overlap without effect.
     */
    private void stopBaiduGps(){
		if (mLocationClient != null && mLocationClient.isStarted()){
			AzkHelper.showLog(BAIDU, "stopBaiduGps");
			mLocationClient.stop();
			if(progressDialog!=null && progressDialog.isShowing())progressDialog.hide();
			mLocationClient.unRegisterLocationListener(myListener);
		}
	}
    
    /**
     * Used when no usable location came in time: stations are queried around the stored point,
     * which is still the default coordinate if none was ever stored.
     */
    private void locateFailedHandler(){
    	doTask();
		stopBaiduGps();
    }
    class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if(location!=null){
				AzkHelper.showLog(BAIDU, "onReceiveLocation: "+location.getLocType()+", "+location.getLatitude()+" "+location.getLongitude());
				// Degrees are scaled to integer microdegrees, e.g. 31.2010839 becomes 31201083
				// after truncation, then converted from GCJ-02 to Baidu coordinates before the
				// marker is placed and the map centred.
				GeoPoint curPoint = new GeoPoint((int) (location.getLatitude()*1E6), (int) (location.getLongitude()*1E6));
				
				curAddress = location.getAddrStr();
				
				GeoPoint bundleDecode = CoordinateConvert.bundleDecode(CoordinateConvert.fromGcjToBaidu(curPoint));
				showCurPosMarker(bundleDecode);
				// Only a positive latitude counts as usable: it becomes the query point, the
				// timeout is removed, location stops and stations are fetched with the dialog.
				// Otherwise another location is requested and the timeout stays armed.
				if(location.getLatitude()>0){
					lastLat = location.getLatitude();
					lastLng = location.getLongitude();
					AzkHelper.showLog(BAIDU, "location.getAddrStr(): "+location.getAddrStr());
					handler.removeCallbacks(timeupHandler);
					stopBaiduGps();
					doTask();
				}else{
					mLocationClient.requestLocation();
				}
			}
			
			
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			
		}
    	
    }
    
    /**
     * Moves the map centre to lastLat/lastLng scaled to microdegrees; called after each successful
     * station load.
     */
    private void center(){
    	GeoPoint point =new GeoPoint((int)(lastLat * 1E6),(int)(lastLng * 1E6));
        MapController mc = mapView.getController();
        mc.setCenter(point);
    }
    
    /**
     * Creates the location marker on the first call and afterwards only moves it, so one marker
     * view at most is on the map; either way the map is recentred on the point.
     */
    private void showCurPosMarker(final GeoPoint point){
		if(mMyLocationImg==null){
			initCurMarker(point);
		}else{
			// 18 dp in pixels, e.g. 27 px at density 1.5; MODE_MAP with BOTTOM_CENTER pins the
			// view's bottom centre to the geographic point so it moves with the map.
			int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, 
					getResources().getDisplayMetrics());
			
			MapView.LayoutParams params = new MapView.LayoutParams(px, px,point, MapView.LayoutParams.BOTTOM_CENTER);
			params.mode = MapView.LayoutParams.MODE_MAP;
			mapView.updateViewLayout(mMyLocationImg, params);
		}
		
		MapController mapController = mapView.getController();
		mapController.setCenter(point);
	}
    
    /**
     * Adds the marker view to the map, makes a tap show the latest address from the location
     * listener (or a plain label when there is none), and loops a two-frame animation of red for
     * 1500 ms and green for 1000 ms.
     */
    private void initCurMarker(final GeoPoint point){
		int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, 
				getResources().getDisplayMetrics());
		
		//创建图片
		MapView.LayoutParams geoParams = new MapView.LayoutParams(px, px,point, MapView.LayoutParams.BOTTOM_CENTER);
		geoParams.mode = MapView.LayoutParams.MODE_MAP;
		
		mMyLocationImg = new ImageView(this);
		mMyLocationImg.setScaleType(ImageView.ScaleType.FIT_XY);
		mapView.addView(mMyLocationImg,geoParams);
		
		mMyLocationImg.setVisibility(View.VISIBLE);
		mMyLocationImg.setClickable(true);
		mMyLocationImg.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(OilMap.this);
				dialog.setMessage(TextUtils.isEmpty(curAddress)?"当前位置":("当前位置 :"+curAddress));
				dialog.show();
			}
		});
		
		Drawable redFrame = getResources().getDrawable(R.drawable.red_circle); 	 
		Drawable greenFrame = getResources().getDrawable(R.drawable.green_circle); 
		
		AnimationDrawable mframeAnimation = new AnimationDrawable();  
		mframeAnimation.setOneShot(false);  
		mframeAnimation.addFrame(redFrame, 1500);  
		mframeAnimation.addFrame(greenFrame, 1000);  
		
		mMyLocationImg.setImageDrawable(mframeAnimation);  
		// Restarts the animation from its first frame before start, so it runs at once.
		mframeAnimation.setVisible(true, true);
		mframeAnimation.start();  
	}

    @Override  
    protected boolean isRouteDisplayed() {  
        return false;  
    } 
    
    /**
     * A balloon tap opens the detail screen for the station at the same index in dataList, which
     * lines up because doSuccess adds overlay items in dataList order. Any exception, such as an
     * index outside dataList, is logged and the tap still counts as handled.
     */
    class MyOverLay extends SimpleItemizedOverlay{

		public MyOverLay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		@Override
		protected boolean onBalloonTap(int index, OverlayItem item) {
			super.onBalloonTap(index,item);
			try {
				OilStation oilStation = dataList.get(index);
				Intent intent = new Intent(OilMap.this, OilStationDetail.class);
				intent.putExtra(OilStationDetail.SERAILNAME, oilStation);
				startActivity(intent);
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
			return true;
		}
    	
    }
	
	/**
	 * Opens the list screen at the current query point, so both screens query the same place.
	 */
	public void goList(View v){
		Intent intent = new Intent(OilMap.this, OilMapList.class);
		intent.putExtra("lat", lastLat);
		intent.putExtra("lng", lastLng);
		startActivity(intent);
	}
	
	/**
	 * Runs location again with a new timeout.
	 */
	public void goHere(View v){
		startBaiduGps();
		handler.postDelayed(timeupHandler, gpsTimeout);
	}
	
	public void goBack(View v) {
		finish();
	}
    
    /**
     * Same as doTask() but with no progress dialog; used by the drag check. Any earlier request is
     * cancelled first.
     */
    private void doTask(boolean notShowDialog){
    	BaseAsyncTask.cancelTask(nearbyTask);
		nearbyTask = new DalrivikTask(this,abstractHttpCallback);
		nearbyTask.setErrorHandler(true);
		nearbyTask.execute("");
    }
    
    /**
     * Cancels any running request and starts a new one with the progress dialog; the request reads
     * lastLat/lastLng when it is sent.
     */
    private void doTask(){
    	BaseAsyncTask.cancelTask(nearbyTask);
		nearbyTask = new DalrivikTask(this,abstractHttpCallback);
		nearbyTask.setDialog(progressDialog);
		nearbyTask.setErrorHandler(true);
		nearbyTask.execute("");
    }
    
    /**
     * Stations from the latest successful response; replaced on each load and read by index on
     * balloon taps.
     */
    private ArrayList<OilStation> dataList = new ArrayList<OilStation>();
	private DalrivikTask.AbstractHttpCallback abstractHttpCallback = new DalrivikTask.AbstractHttpCallback() {
		
		@Override
		public void doSuccess(String returnString){
			OilStationParser oilStationParser = new OilStationParser();
			try {
				JSONArray jsonArray = new JSONArray(returnString);
				oilStationParser.parse(jsonArray);
				dataList = oilStationParser.getArrayList();
				int dataLen = dataList.size();
				
				AzkHelper.showLog("dataLen:"+dataLen);
				
				if(dataLen>0){
					mapOverlays.remove(itemizedOverlay);
					itemizedOverlay.removeAll();
					mapView.invalidate();
				}
				
				ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
				for (int i = 0; i < dataLen; i++) {
					OilStation oilStation = dataList.get(i);
					
					JSONArray locArray = new JSONArray(oilStation.getLoc());
					
					GeoPoint origin_point = new GeoPoint((int)(locArray.getDouble(1)*1E6), (int)(locArray.getDouble(0)*1E6));
					
					GeoPoint point = CoordinateConvert.bundleDecode(CoordinateConvert.fromGcjToBaidu(origin_point));
					
					
					OverlayItem overlayItem = new OverlayItem(point, oilStation.getName()+" "+oilStation.getPrice()+"元/升", oilStation.getAddress());
					overlays.add(overlayItem);
				}
				itemizedOverlay.addAll(overlays);
	    		// An empty result leaves the overlay on the map; it is added only when not there.
	    		if(!mapOverlays.contains(itemizedOverlay))mapOverlays.add(itemizedOverlay);
	    		
	    		// Recentres on the query point and forces a redraw and relayout so the new markers
	    		// show.
	    		center();
	    		mapView.invalidate();
	    		mapView.requestLayout();
			} catch (Exception e) {
				AzkHelper.showErrorLog(e);
			}
		}
		
		@Override
		public Response doHttp(String... params) throws IOException{
			return Http.get(Api.NEARBY)
					.with("per_page", 38)
					.with("lat", lastLat)
					.with("lng", lastLng)
					.go();
		}
	};
	
	@Override
	protected void onDestroy() {
		// Stops location, the pending timeout and any running request, and closes the dialog,
		// before the activity is torn down.
		stopBaiduGps();
		handler.removeCallbacks(timeupHandler);
		
		DialogUtils.closeDialog(progressDialog);
		BaseAsyncTask.cancelTask(nearbyTask);
		
		super.onDestroy();
	}
	
    @Override
	protected void onPause() {
		// Stops and starts the map manager with the screen's pause and resume.
		if (mBMapMan!=null){
			mBMapMan.stop();
		}
		super.onPause();
	}
	
    @Override
	protected void onResume() {
		if (mBMapMan!=null){
			mBMapMan.start();
		}
		super.onResume();
	}
}
