/*
 * Central store of server addresses, endpoint URLs, network timeouts, page sizes and the app name.
 * Each endpoint string is built by appending a path to API_URL, or to BASE_URL for MIGRATE_NOTIFY,
 * when the class is initialized. The base fields default to the real servers; the test-server
 * strings are only alternatives held alongside them.
 */
package com.dalrivik.oil.config;

/**
 * 服务器默认设置
 * 
 */
public final class Api {
	public static final String APK_URL = "http://www.sample-oil.example/Oil.apk";

	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";

	public static final String REDIRECT_URL = "http://www.sample-oil.example";

	/**
	 * Real and test addresses come in pairs; BASE_URL and API_URL pick the real ones by default.
	 */
	public static String BASEURL_REAL_SERVER = "http://i.sample-oil.example";

	public static String BASEURL_TEST_SERVER = "http://preview.sample-shop.example";

	public static String API_REAL_SERVER = "http://api.sample-oil.example";

	public static String API_TEST_SERVER = "http://preview.sample-oil.example";

	/**
	 * Only MIGRATE_NOTIFY is built from BASE_URL; every other relative endpoint uses API_URL.
	 */
	public static String BASE_URL = BASEURL_REAL_SERVER;

	public static String API_URL = API_REAL_SERVER;

	/**
	 * Concatenated once when the class initializes, reading API_URL as it stands then, so API_URL
	 * must be declared above. Setting API_URL to API_TEST_SERVER later leaves this and every other
	 * derived URL on the real server.
	 */
	public static String SING_WITH_DEVICE = API_URL + "/1/signin_with_device.json";

	public static String UPDATE_WITH_DEVICE = API_URL + "/1/users/update.json";

	public static String SIGNUP = API_URL + "/5/azk/signup.json";

	public static String SIGNIN = API_URL + "/5/azk/signin.json";

	public static String LOGINSINA = API_URL + "/5/azk/signin_with_tsina.json";

	public static String UPDATE_NICKNAME = API_URL + "/5/azk/users/update_nickname.json";

	public static String UPDATE_TICKET = API_URL + "/5/gas/feedbacks/invoice";

	public static String MIGRATE_NOTIFY = BASE_URL + "/html/pricedCoupons/migrate.html";

	public static String MINE = API_URL + "/5/gas/home/user";

	/** 修改手机号 **/
	public static String UPDATE_LOGIN_MOBILE = API_URL + "/5/azk/users/update_login_mobile.json";
	/** 找回密码 **/
	public static String RECOVER_PASSWORD = API_URL + "/5/azk/users/recover_password.json";

	/** 重设密码 **/
	public static String RESET_PASSWORD = API_URL + "/5/azk/users/reset_password.json";

	/** 修改密码 **/
	public static String UPDATE_PASSWORD = API_URL + "/5/azk/users/update_password.json";

	/** ** 首页 *** */
	public static String CHEAPEASET = API_URL + "/5/gas/home";

	/** ** 更新定位城市 *** */
	public static String UPDATE_CITY = API_URL + "/5/azk/devices/update_city.json";

	/**
	 * NEARBY and SEARCH build the same URL.
	 */
	public static String NEARBY = API_URL + "/5/gas/stations/search";

	public static String TOP = API_URL + "/5/gas/stations/cheapest";

	public static String SEARCH = API_URL + "/5/gas/stations/search";

	/** ** 最新优惠 *** */
	public static String MEDALS_NEW = API_URL + "/5/gas/medals/newest";

	/** ** 全部优惠 *** */
	public static String MEDALS_ALL = API_URL + "/5/gas/medals";

	/** ** 软件推荐数据 *** */
	public static String SOFTWARE_RECOMMEND = API_URL + "/1/banner_items.json";

	/** ** 意见反馈 *** */
	public static String FEEDBACK = API_URL + "/app_feedbacks";

	/** ** 纠错 *** */
	public static String CORRECT_OIL = API_URL + "/5/gas/feedbacks/price";

	/** ** 添加收藏 *** */
	public static String ADD_TO_FAV = API_URL + "/5/gas/favorites";

	/** ** 取消收藏 *** */
	public static String REMOVE_FROM_FAV = API_URL + "/5/gas/favorites/delete_by_station";

	/** ** 添加油站 *** */
	public static String ADD_OIL_STATION = API_URL + "/5/gas/feedbacks/station";

	/** ** 品牌 *** */
	public static String BRANDS = API_URL + "/5/gas/brands";

	/** ** 收藏夹 *** */
	public static String FAVORITES = API_URL + "/5/gas/favorites";

	/** ** 反馈历史 *** */
	public static String FEEDBACKS = API_URL + "/5/gas/feedbacks";

	/**
	 * Both timeouts equal 30 * 1000 = 30000.
	 */
	public static int CONNECTIONTIMEOUT = 30 * 1000;

	public static int READTIMEOUT = 30 * 1000;

	/** 列表条目数 **/
	public static int PER_PAGE = 25;

	public static int CATEGORY_PER_PAGE = 25;

	/**
	 * Final only stops reassignment; because API_URL is not final, this is still computed at class
	 * initialization like the non-final endpoints, not inlined at compile time.
	 */
	public static final String PUSH = API_URL + "/5/gas/messages/last";

	public static final String MEDAL_PUSH = API_URL + "/5/gas/messages/last_medal";

	public static String APP_NAME = "jiayou2";
}
