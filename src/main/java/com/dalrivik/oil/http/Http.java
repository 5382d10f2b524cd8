/*
 * Static entry point for networking. It holds one shared DefaultHttpClient and a base URL, sets
 * proxies on mobile networks, and manages credentials. It also hands out Get, Post, Put and Delete
 * request objects. The client is created lazily by getHttpClient or replaced by initHttp, so
 * initHttp must run before setUser or proxy setup, or their settings go with the discarded client.
 */
package com.dalrivik.oil.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.Log;

import java.net.InetSocketAddress;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class Http {
    /**
     * Shared by every caller of getHttpClient; reassigned by initHttp without locking.
     */
    private static DefaultHttpClient httpClient;
    /**
     * Only stored and returned here; none of the methods shown prepend it to request URLs.
     */
    private static String baseUrl;
    
    public static DefaultHttpClient getHttpClient(){
        // When this lazy path creates the client, no user agent is set; only initHttp sets one.
        if (httpClient == null) {
            httpClient = BasicHttpClient.newInstance();
        }
        return httpClient;
    }
  //根据wap方式设定proxy
  	public static void initHttpClientProxy(Context mContext,DefaultHttpClient client){
  		// Only on a mobile network (TYPE_MOBILE) is the system default proxy
  		// applied. It is set on the client passed in, if that is not null. Errors are
  		// logged, not thrown.
  		try{
      	    ConnectivityManager cm = (ConnectivityManager) mContext  
      	      .getSystemService(Context.CONNECTIVITY_SERVICE);  
      	    NetworkInfo ni = cm.getActiveNetworkInfo();  
      	    if(ni!=null&&ni.isAvailable()&&ni.getType()==ConnectivityManager.TYPE_MOBILE){
      	    	String host = Proxy.getDefaultHost();
      	    	// The host comes from the global default, but the port comes from the per-context
      	    	// lookup, unlike getConnectionProxy below.
      	    	int port = Proxy.getPort(mContext);
      	    	HttpHost httpHost = new HttpHost(host,port);
      	    	if(client!=null){
      	    		client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
      	    	}
      	    }
      	  }catch(Exception e){
      	    Log.e("info", Log.getStackTraceString(e));
      	  }
  	}
  	  //该方法是直接通过创建java.net.Proxy 来设置  
  	  public static java.net.Proxy getConnectionProxy(Context mContext) {  
  	      // Stays null unless the active network is mobile and a default proxy host exists, so
  	      // callers must handle null as meaning no proxy was found.
  	      java.net.Proxy mProxy = null;  
  	      try {  
  	    	
  	    	ConnectivityManager cm = (ConnectivityManager) mContext  
		  	      .getSystemService(Context.CONNECTIVITY_SERVICE);  
		  	    NetworkInfo ni = cm.getActiveNetworkInfo();  
		  	    if(ni!=null&&ni.isAvailable()&&ni.getType()==ConnectivityManager.TYPE_MOBILE){
  	          String proxyHost = Proxy.getDefaultHost();  
  	          int port = Proxy.getDefaultPort();  
  	          // With host h and port p, the result is an HTTP-type java.net.Proxy at h:p. A null
  	          // host leaves the result null.
  	          if (proxyHost != null) {  
  	              InetSocketAddress sa = new InetSocketAddress(proxyHost, port);  
  	              mProxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, sa);  
  	          }  
		  	    }
  	      } catch (Exception e) {  
  			    Log.e("info", Log.getStackTraceString(e));
  	      }  
  	      return mProxy;  
  	  }
	/**
	 * Replaces any existing client, so credentials or a proxy set on the earlier one are lost.
	 */
	public static void initHttp(String useragent) {
        httpClient = BasicHttpClient.newInstance();
        BasicHttpClient.setUserAgent(httpClient, useragent);
    }
    
    public static String getBaseUrl() {
        return baseUrl;
    }
    
    public static void setBaseUrl(String url) {
        Http.baseUrl = url;
    }
    
    public static void setUser(String username, String password) {
        // Clearing first keeps old credentials from staying next to the new ones.
        clearUser();
        BasicHttpClient.setUser(getHttpClient(), username, password);
    }
    
    public static void setUser(String username, String password, Boolean useToken) {
        clearUser();
        BasicHttpClient.setUser(getHttpClient(), username, password, useToken);
    }
    
    public static void clearUser() {
        BasicHttpClient.clearUser(getHttpClient());
    }
        
    /**
     * Returns a new, unsent request for the given url; the url is used as given, and parameters
     * are added later through HttpMethod.
     */
    public static HttpMethod get(String url) {
    	return new Get(url);
    }
    
    public static HttpMethod post(String url) {
    	return new Post(url);
    }
    
    public static HttpMethod put(String url) {
    	return new Put(url);
    }
    
    public static HttpMethod delete(String url) {
    	return new Delete(url);
    }
}
