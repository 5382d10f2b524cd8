package com.dalrivik.oil.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * Base of Get, Post, Put and Delete: collects params with with(...) and sends the request with go().
 */
public abstract class HttpMethod {
    /**
     * The full request URL, as given (callers pass complete Api.* addresses).
     */
    protected String url;
    /**
     * Params in the order they were added.
     */
    private Map<String, Object> params = new LinkedHashMap<String, Object>();

    public HttpMethod(String url) {
        this.url = url;
    }

    /**
     * Adds one param (String, Number, Boolean...; sent as its text). A null value is skipped.
     */
    public HttpMethod with(String key, Object value) {
        if (value != null) {
            params.put(key, value);
        }
        return this;
    }

    /**
     * Adds every entry of the map, as with(key, value).
     */
    public HttpMethod with(Map<String, ?> map) {
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            with(entry.getKey(), entry.getValue());
        }
        return this;
    }

    /**
     * The params as name/value text pairs.
     */
    protected List<NameValuePair> getStringParams() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            list.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
        }
        return list;
    }

    protected abstract HttpUriRequest createRequest() throws IOException;

    /**
     * Sends the request on the shared client of Http.
     */
    public Response go() throws IOException {
        return go(Http.getHttpClient());
    }

    /**
     * Sends the request on the given client.
     */
    public Response go(HttpClient client) throws IOException {
        return new Response(client.execute(createRequest()));
    }
}
