/*
 * Builds an HTTP PUT whose parameters go URL-encoded in the query string, not in a body.
 */
package com.dalrivik.oil.http;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.protocol.HTTP;

public class Put extends HttpMethod{
    public Put(String url) {
        super(url);
    }
    
    @Override
    protected HttpUriRequest createRequest() {
        String paramString = URLEncodedUtils.format(getStringParams(), HTTP.UTF_8);
        String resultUrl = url;
        // The "?" is added only for a non-empty parameter string, so a PUT with no parameters
        // keeps the bare url.
        if (!paramString.equals("")) {
            resultUrl += ("?" + paramString);
        }
        return new HttpPut(resultUrl);
    }

}
