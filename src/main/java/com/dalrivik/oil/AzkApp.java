/*
 * Holds app-wide login state and sets up services once per process. onCreate stores the single
 * instance, builds a device id and its salted md5 "candy", loads saved credentials from
 * preferences, configures Http, then starts the Baidu map engine, location client, JPush and
 * PushService. Credentials live in several places at once: fields, preferences, WebView cookies
 * and Http's user. The setters, setUserCookie and removeUserCookie keep these in step. The cookie
 * managers are only assigned in onCreate, so the cookie methods must not run before it.
 */
package com.dalrivik.oil;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.jpush.android.api.JPushInterface;

import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.service.PushService;
import com.dalrivik.oil.util.AzkHelper;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.fedorvlasov.lazylist.MemoryCache;
import com.flurry.android.FlurryAgent;

import java.sql.Date;
import java.util.HashSet;
import java.util.Set;

public class AzkApp extends Application {

	/**
	 * Every setCookie and getCookie here uses this value, while Http is given Api.API_URL instead.
	 */
	public static final String BASEURL = Api.BASE_URL;
	//单例
	private static AzkApp instance;
	
	//绑定标志位
	public Boolean isBindSina = false;
	
	/**
	 * Public shared cache; onLowMemory empties it.
	 */
	public MemoryCache memoryCache = new MemoryCache();
	
	//用户信息
	private String username = "";
	/**
	 * Fields start as "" so the TextUtils.isEmpty checks in isLogin, initHttp and hasBindMobile
	 * work, and removeUserCookie resets them to "".
	 */
	private String nickname = "";
	private String password = "";
	private String mobile = "";
	private String android_token = "";
	private String device_id = "";
	/**
	 * Computed once in onCreate from device_id and sent as a cookie on every setUserCookie call.
	 */
	private String candy = "";
	
	private CookieManager cookieManager;
	private CookieSyncManager cookieSyncManager;
	public LocationClient mLocationClient = null;
	
	public BMapManager mBMapMan = null;
	
	/**
	 * A set, so saving the same city twice adds one tag. Nothing in this class removes a tag, so a
	 * new city is added alongside the old one.
	 */
	private Set<String> tags = new HashSet<String>();
	
	/**
	 * Returns null before onCreate runs and after onTerminate.
	 */
	public static AzkApp getInstance() {
		return instance;
	}
	
	@Override
	public void onCreate() {
		AzkHelper.showLog("Application Azk onCreate");
		super.onCreate();
		
		// Assigned first, so code reached from the rest of onCreate can already call getInstance.
		instance = this;
		
		// Must run before initHttp, which passes AzkHelper.sAzkUserAgent to Http.
		AzkHelper.prepareUserAgent(this);
		
		//使用UUID生成唯一标识，candy为其加盐后的md5
		device_id = AzkHelper.getUUID(this).toString();
		AzkHelper.showLog(device_id);
		candy = AzkHelper.md5("<SALT_PREFIX>"+device_id+"<SALT_SUFFIX>");
		
		
		
		cookieSyncManager = CookieSyncManager.createInstance(this);
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		//获取用户名等
		username = AzkHelper.getStringPref(this, "username");
		password = AzkHelper.getStringPref(this, "password");
		nickname = AzkHelper.getStringPref(this, "nickname");
		android_token = AzkHelper.getStringPref(this, "android_token");
		mobile = AzkHelper.getStringPref(this, "mobile");
		// Runs after the preferences are read, because it uses username, password and
		// android_token to choose how to set Http's user.
		initHttp();
		
		// Without a saved mobile, the session counts as logged out. removeUserCookie clears Http's
		// user, all cookies, the stored preferences and the fields, even when username and
		// password were just loaded.
		if(TextUtils.isEmpty(mobile)){
			removeUserCookie();
		}
		
		mBMapMan = new BMapManager(this);//初始化引擎
		// The map key is read from manifest meta-data named "BAIDU_KEY".
		String key= AzkHelper.getMetaData(getApplicationContext(),"BAIDU_KEY");
		AzkHelper.showLog("baidu", "baidu key: "+key);
		mBMapMan.init(key,null);
		
		
		mLocationClient = new LocationClient(this);         //声明LocationClient类
		LocationClientOption option = new LocationClientOption();
		option.setProdName(getString(R.string.app_name));
		option.setPriority(2);                                  // 设置定位优先级
		option.setAddrType("all");                              // 设置地址信息，仅设置为“all”时有地址信息，默认无地址信息
		option.setCoorType("gcj02");       
		mLocationClient.setLocOption(option);
		
		JPushInterface.init(this);
		// Adds the saved city as a push tag before the alias and tags are sent, with username as
		// the alias.
		setTag(AzkHelper.getStringPref(getApplicationContext(), "city"));
		JPushInterface.setAliasAndTags(AzkApp.this,username, tags);
		//开始第一次读取消息，之后由PushService设置的闹钟继续
		startService(new Intent(this, PushService.class));
	}
	
	/**
	 * Only changes the local set; JPush gets the new tags at the next setAliasAndTags call, which
	 * happens in onCreate or setUserName.
	 */
	public void setTag(String tag){
		tags.add(tag);
	}
	
	/**
	 * Drops only session cookies. The persistent ones written by setUserCookie have an expiry, so
	 * they stay.
	 */
	public void webReLogin() {
		removeSessionCookie();
		showCookie(cookieManager);
	}
	
	public void removeSessionCookie(){
		cookieManager.removeSessionCookie();
	}
	
	public String getUsername() {
		return username;
	}
	
	/**
	 * Saves the name, then registers it again as the JPush alias, so every login path also updates
	 * push targeting.
	 */
	public void setUserName(String username) {
		AzkHelper.setStringPref(this, "username", username);
		this.username = username;
		JPushInterface.setAliasAndTags(AzkApp.this, username, tags);
	}
	
	public String getNickName() {
		return nickname;
	}
	
	public void setNickName(String nickName) {
		AzkHelper.setStringPref(this, "nickname", nickName);
		this.nickname = nickName;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		AzkHelper.setStringPref(this, "password", password);
		this.password = password;
	}
	
	public void setMobile(String login_mobile ) {
		AzkHelper.setStringPref(this, "mobile", login_mobile);
		mobile  = login_mobile ;
	}
	
	public String getMobile() {
		return mobile;
	}
	
	public String getToken(){
		return android_token;
	}
	
	public void setToken(String token){
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("android_token", token).commit();
		android_token = token;
	}
	
	//设置用户cookie，为标准账号密码登陆方式
	@SuppressWarnings("deprecation")
	public void setUserCookie(String username,String password){
		// Saves the credentials first, which also updates JPush, then sets Http's user. It then
		// writes four persistent cookies on BASEURL and syncs so WebViews can send them.
		setUserName(username);
		setPassword(password);
		Http.setUser(username, password);
        cookieManager.setCookie(BASEURL, "username=" + username +"; path=/; expires=" +  
        		new Date(2018, 11, 29).toGMTString() ); 
        cookieManager.setCookie(BASEURL, "password=" + password +"; path=/; expires=" +   
        		new Date(2018, 11, 29).toGMTString() ); 
        cookieManager.setCookie(BASEURL, "device_id=" + device_id +"; path=/; expires=" + 
        		new Date(2018, 11, 29).toGMTString() ); 
        cookieManager.setCookie(BASEURL, "candy=" + candy +"; path=/; expires=" +  
        		new Date(2018, 11, 29).toGMTString() );
        // Flushes the cookies just set into storage.
        cookieSyncManager.sync(); 
        showCookie(cookieManager);
	}
	//设置用户cookie，token_login为true时为手机和token登陆方式（token为p_token），否则同账号密码方式
	@SuppressWarnings("deprecation")
	public void setUserCookie(String username,String token,boolean token_login){
		// The token is saved as the password too, so isLogin is true after a token login. Only
		// when token_login is true is it also saved as android_token, which initHttp uses on the
		// next start to choose the token form of Http.setUser.
		setUserName(username);
		setPassword(token);
		if (token_login) setToken(token);
		Http.setUser(username, token, token_login);
        cookieManager.setCookie(BASEURL, "username=" + username +"; path=/; expires=" +  
        		new Date(2018, 11, 29).toGMTString() ); 
        cookieManager.setCookie(BASEURL, "password=" + token +"; path=/; expires=" +  
        		new Date(2018, 11, 29).toGMTString() );
        // This cookie is written even when token_login is false.
        cookieManager.setCookie(BASEURL, "android_token=" + token +"; path=/; expires=" +  
        		new Date(2018, 11, 29).toGMTString() );
        cookieManager.setCookie(BASEURL, "device_id=" + device_id +"; path=/; expires=" +  
        		new Date(2018, 11, 29).toGMTString() ); 
        cookieManager.setCookie(BASEURL, "candy=" + candy +"; path=/; expires=" +  
        		new Date(2018, 11, 29).toGMTString() );
        cookieSyncManager.sync();
        showCookie(cookieManager);
	}
	
	/**
	 * Undoes both setUserCookie forms. removeAllCookie drops every WebView cookie, not just the
	 * ones set here. Tags and the JPush alias are left unchanged.
	 */
	public void removeUserCookie() {
		Http.clearUser();
		cookieManager.removeAllCookie();
		cookieSyncManager.sync();

		AzkHelper.removePref(this, "username");
		AzkHelper.removePref(this, "password");
		AzkHelper.removePref(this, "android_token");
		AzkHelper.removePref(this, "mobile");
		AzkHelper.removePref(this, "nickname");

		username = "";
		password = "";
		android_token = "";
		mobile = "";
		nickname = "";
	}
	
	private void showCookie(CookieManager cookieManager){
		// Logs only whether a cookie string exists.
		String cookie = cookieManager.getCookie(BASEURL);
		// 只记录cookie是否存在，不输出其中的密码等内容
		AzkHelper.showLog("cookie:"+(cookie != null ? "set" : "none"));
	}
	
	public boolean isLogin(){
		boolean ret = true;
		
		// Both username and password must be non-empty; mobile is checked separately by
		// hasBindMobile.
		if (TextUtils.isEmpty(username)
				|| TextUtils.isEmpty(password)) {
			ret = false;
		}
		
		return ret;
	}
	
	public boolean hasBindMobile(){
		return ! TextUtils.isEmpty(mobile);
	}
	
	@Override
	public void onLowMemory() {
		AzkHelper.showLog("onLowMemory");
		super.onLowMemory();
		// The cache is cleared after super.
		memoryCache.clear();
	}
	
	private void initHttp() {
		Http.initHttp(AzkHelper.sAzkUserAgent);
		Http.setBaseUrl(Api.API_URL);

		// Flurry's user id and Http's user are set only when a username and password were saved.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {

			FlurryAgent.setUserId(username);
			
			// A saved android_token means the last login used a token, so the token form of
			// setUser is chosen.
			if (! TextUtils.isEmpty(android_token)) {
				Http.setUser(username, password, true);
			} else {
				Http.setUser(username, password);
			}
		}
	}
	
	@Override
	public void onTerminate() {
		// Cleared first so getInstance no longer returns an application that is shutting down.
		instance = null;
		
		if (mBMapMan != null) {
			mBMapMan.destroy();
			mBMapMan = null;
		}

		super.onTerminate();
	}
	
}
