/*
 * Builds an HTTP GET whose HttpMethod parameters are URL-encoded as UTF-8 into the query string.
 */
package com.dalrivik.oil.http;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.HTTP;

public class Get extends HttpMethod{
    public Get(String url) {
        super(url);
    }
    
    @Override
    protected HttpUriRequest createRequest() {
        String paramString = URLEncodedUtils.format(getStringParams(), HTTP.UTF_8);
        String resultUrl = url;
        // The "?" is added only when parameters exist: "/list" with {page=2} becomes
        // "/list?page=2".
        if (!paramString.equals("")) {
        	resultUrl += ("?" + paramString);
        }
        return new HttpGet(resultUrl);
    }

}
