/*
 * Builds the "more" screen: it shows the stored city (or a default when none is stored) and the
 * app version, and hides the rating entry unless a store app is present. It also fetches a
 * recommended-app list and inflates its first three entries into the app_list container, with
 * icons loaded asynchronously. Sina Weibo binding goes through sinaHandler, which reads the
 * bound/unbound label that initSinaStatus sets from the stored token. bindSina chooses client SSO
 * or web authorization, and AuthDialogListener saves a valid token. onActivityResult must forward
 * to the SSO handler for client authorization to finish; the other public methods are click
 * targets that open screens or services.
 */
package com.dalrivik.oil.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrivik.oil.R;
import com.dalrivik.oil.base.BaseActivity;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.http.Response;
import com.dalrivik.oil.task.DalrivikTask;
import com.dalrivik.oil.task.BaseAsyncTask;
import com.dalrivik.oil.task.ImageAsyncTask;
import com.dalrivik.oil.util.AccessTokenKeeper;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.CheckNewVersion;
import com.dalrivik.oil.util.DialogUtils;
import com.dalrivik.oil.util.ScreenMetrics;
import com.umeng.fb.UMFeedbackService;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更多
 *
 */
public class More extends BaseActivity{

	/**
	 * The recommendation request in flight; kept so doTask and onDestroy can cancel it.
	 */
	private DalrivikTask dalrivikTask;

	/**
	 * Created here and closed in onDestroy; no call in this class shows it.
	 */
	private Dialog progressDialog;
	
	//新浪
	SsoHandler mSsoHandler;
	/**
	 * Shared by both authorization paths in bindSina, so it must be set before any bind click can
	 * arrive.
	 */
	private Weibo mWeibo;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		
		// The dialog is created before initView and doTask so onDestroy always has one to close.
		progressDialog=DialogUtils.initAZKDialog(this);
		
		initView();
		
		// The recommendation list is requested once per creation; it is not refreshed in onResume.
		doTask();
		
		//这个需要提供网站地址 
        mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://www.app.example");

	}
	private void initView(){
		
		TextView mCity=AzkHelper.getTextView(this, R.id.city);
    	String city=AzkHelper.getStringPref(getApplicationContext(), "city");
    	AzkHelper.showLog("pref city: "+city);
		// An unset or empty preference falls back to the built-in default city for display only;
		// the preference itself is not written.
		if(TextUtils.isEmpty(city)){
			city="上海";
		}
		mCity.setText(city);
		
		
		TextView mVersion=AzkHelper.getTextView(this, R.id.version);
		mVersion.setText("当前版本v"+ AzkHelper.getApplicationVersionString(getApplicationContext()));
		
		initCommentView();
		
	}
	
	/**
	 * Cancels any earlier task before starting a new one, so two responses never append items to
	 * the same list; the empty string argument is not read by doHttp.
	 */
	private void doTask(){
		BaseAsyncTask.cancelTask(dalrivikTask);
		dalrivikTask=new DalrivikTask(this, abstractHttpCallback);
		dalrivikTask.execute("");
	}
	/**
	 * Parses the response as a JSON array of objects with image_thumb and text fields, and adds
	 * one inflated row per object to app_list.
	 */
	private DalrivikTask.AbstractHttpCallback abstractHttpCallback=new DalrivikTask.AbstractHttpCallback() {
		
		@Override
		public void doSuccess(String returnString) {
			try{
				JSONArray jsonArray=new JSONArray(returnString);
				for(int i=0;i<jsonArray.length();i++){
					// Caps the list at indices 0, 1 and 2: when i reaches 3 the loop stops, so a
					// ten-item array yields three rows.
					if(i>2){
						break;
					}
						JSONObject dataObject=jsonArray.getJSONObject(i);
						
						final String imageUrl=dataObject.getString("image_thumb");
						String text=dataObject.getString("text");
						
						ViewGroup listViewGroup=(ViewGroup)findViewById(R.id.app_list);
						View view = getLayoutInflater().inflate(R.layout.app_item,null);
						
						TextView textView=(TextView)view.findViewById(R.id.app_text);
						final ImageView imageView=(ImageView)view.findViewById(R.id.app_icon);
						textView.setText(text);
						// Each row's own ImageView is captured, so the loaded bitmap lands in the
						// right row; a null bitmap leaves the placeholder.
						ImageAsyncTask imageTask=new ImageAsyncTask(getActivity(), new ImageAsyncTask.Callback() {
							@Override
							public void handleResult(Bitmap result) {
								if(result!=null){
									imageView.setImageBitmap(result);
								}
							}
						});
						// Screen metrics are set lazily because the next line needs the screen
						// width.
						if(!ScreenMetrics.inited){
							ScreenMetrics.setMetrics(getActivity());
						}
						
						
						// The icon is requested as a square of the screen pixel width minus
						// getDipToPx(60). For example, on a 1080-pixel-wide screen where that call
						// returns 180, the bound is 900 by 900.
						float px=ScreenMetrics.getScreenWidthPX()-ScreenMetrics.getDipToPx(60, getActivity());
						
						imageTask.setPointF(new PointF(px,px));
						
						imageTask.execute(imageUrl);
						
						// The row is added after its image task starts; the bitmap arrives later
						// through the callback.
						listViewGroup.addView(view);
						
				}
			} catch (Exception e) {
				// Any parse failure, such as a missing field, stops the loop; rows added before it
				// stay on screen.
				AzkHelper.showErrorLog(e);
			}
			
		}
		
		
		@Override
		public Response doHttp(String... args) throws IOException {
			// The fixed "v" parameter selects the Android recommendation list; paging is not used.
			return Http.get(Api.SOFTWARE_RECOMMEND)
					.with("v","app_recomend_android")
					.go();
		}
		
		@Override
		public void end() {
			super.end();
		}
	};
	
	/**
	 * The label text set here is the same text sinaHandler compares against, so the two strings
	 * must stay identical.
	 */
	private void initSinaStatus(){
		Oauth2AccessToken accessToken=AccessTokenKeeper.readAccessToken(this);
		TextView mStatus=AzkHelper.getTextView(this, R.id.sina_status);
		if(accessToken.isSessionValid()){
			mStatus.setText("已绑定");
		}else{
			mStatus.setText("未绑定");
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing in onResume picks up tokens saved or cleared while another screen or the web
		// dialog was in front.
		initSinaStatus();
	}
	public void sinaHandler(View v){
		TextView mStatus=AzkHelper.getTextView(this, R.id.sina_status);
		// The decision is made from the visible label, not the stored token, so it reflects the
		// last initSinaStatus call.
		if(mStatus.getText().toString().equals("未绑定")){
			bindSina();
		}else{
			new AlertDialog.Builder(this)
			.setMessage("需要删除新浪微博绑定吗?")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// After the stored token is cleared the label is recomputed, which turns it
					// back to unbound.
					AccessTokenKeeper.clear(getActivity());
					
					initSinaStatus();
				}
			})
			.setNegativeButton("取消",null)
			.show();
		}
	}
	
	/**
	 * Chooses the client SSO flow when something can open the sinaweibo scheme, otherwise web
	 * authorization in a dialog.
	 */
	private void bindSina(){
		if(isSinaInstalled()){
			// SSO 授权, 仅客户端
			mSsoHandler=new SsoHandler(getActivity(), mWeibo);
	        mSsoHandler.authorize(new AuthDialogListener());
		}else{
			//Web 授权, 仅web
			mWeibo.authorize(getActivity(), new AuthDialogListener());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// mSsoHandler is null until an SSO bind starts, so results from other activities are
		// ignored before then.
		if(mSsoHandler!=null){
			 mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	/**
	 * Checks whether any activity resolves a VIEW intent for the sinaweibo scheme, which is used
	 * as the sign that the client is installed.
	 */
	private boolean isSinaInstalled(){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Uri uri=Uri.parse("sinaweibo://splash");
		intent.setData(uri);
		return AzkHelper.isIntentAvailable(this, intent);
	}
	
	/**
	 * 登陆认证对应的listener
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			AzkHelper.showLog("AuthDialogListener onComplete");
			// Both values come from the authorization result bundle; expires_in is passed as a
			// string to the token constructor.
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			
			Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
			
			AzkHelper.showLog("accessToken.isSessionValid(): "+accessToken.isSessionValid());
			
			// Only a valid token is stored, and the label then shows it. An invalid one ends silently.
			if (accessToken.isSessionValid()) {
				// The formatted expiry time is used only in the log line below.
				String date = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"))
						.format(new Date(accessToken
								.getExpiresTime()));
				AzkHelper.showLog("认证成功: \r\n"
						+ "expires_in: " + expires_in + "\r\n有效期："
						+ date);
				AccessTokenKeeper.keepAccessToken(getActivity(), accessToken);
				initSinaStatus();
				
				Toast.makeText(getActivity(), 
						"已成功绑定新浪微博", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			// Authorization errors and exceptions are shown as long toasts with the library's
			// message; nothing is stored.
			Toast.makeText(getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		/**
		 * A cancelled authorization leaves the stored token and label unchanged.
		 */
		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(),
					"Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}
	
	
	/**
	 * The version check runs from the CheckNewVersion constructor; the instance is not kept.
	 */
	public void update(View v){
		new CheckNewVersion(this);
	}
	
	public void goComment(View v){
		// Opens the store page for this app's own package name; if no app handles market links,
		// startActivity throws.
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName())); 
		startActivity(it);
	}
	
	private void initCommentView(){
		ViewGroup mWrapper=(ViewGroup)findViewById(R.id.comment_wrapper);
		//判断是否安装了手机软件站，没有则隐藏图标
		if(AzkHelper.isPayStoreInstalled(this)){
			mWrapper.setVisibility(View.VISIBLE);
		}else{
			mWrapper.setVisibility(View.GONE);
		}
	}
	
	public void goFeedback(View v){
		UMFeedbackService.openUmengFeedbackSDK(this);
	}
	
	public void goTel(View v){
		AzkHelper.tel(this,getString(R.string.service_phone_number));
	}
	public void goAppList(View v){
		Intent intent=new Intent(this, AppList.class);
		startActivity(intent);
	}
	public void goAbout(View v){
		Intent intent=new Intent(this, About.class);
		startActivity(intent);
	}
	public void goChooseCity(View v){
		Intent intent=new Intent(this, ChooseCity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancelling first keeps a late response from inflating rows into a destroyed activity.
		BaseAsyncTask.cancelTask(dalrivikTask);
		DialogUtils.closeDialog(progressDialog);
	}
}
