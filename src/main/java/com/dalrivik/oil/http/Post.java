/*
 * Builds an HTTP POST that sends its HttpMethod parameters as a UTF-8 form-encoded body instead of
 * in the URL.
 */
package com.dalrivik.oil.http;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HTTP;

public class Post extends HttpMethod{
    public Post(String url) {
        super(url);
    }
    
    @Override
    protected HttpUriRequest createRequest() throws UnsupportedEncodingException {
        HttpPost httpPost = new HttpPost(url);
        // This encoding can throw UnsupportedEncodingException, which is why createRequest
        // declares it, unlike Get, Put and Delete.
        httpPost.setEntity(new UrlEncodedFormEntity(getStringParams(), HTTP.UTF_8));
        return httpPost;
    }

}
