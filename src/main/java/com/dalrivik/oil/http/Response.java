/*
 * Wraps an HttpResponse. It captures the status code once at construction, reads the body as a
 * string, and can release the connection by consuming the entity.
 */
package com.dalrivik.oil.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class Response {
    private HttpResponse realResponse;
    private int statusCode;
    
    public Response(HttpResponse httpResponse) {
        realResponse = httpResponse;
        statusCode = httpResponse.getStatusLine().getStatusCode();
    }
    
    public int getStatusCode() {
        return statusCode;
    }
    
    public String stringBody() {
        String retString = null;
        try {
            // The entity stream is consumed by this read, so a second call on a streamed body
            // cannot return the text again. On IOException it releases and returns null.
            retString = EntityUtils.toString(realResponse.getEntity());
        } catch (IOException e) {
            release();
        }
        return retString;

    }
    
    public HttpResponse getRealResonse() {
        return realResponse;
    }
    
    /**
     * 释放链接
     */
    public Response release() {
        try {
            // Consuming the content lets the client reuse the connection. Any exception, including
            // a missing entity, is ignored, and this is returned so calls can be chained.
            realResponse.getEntity().consumeContent();
        } catch (Exception e) {
        }
        return this;
    }
}
