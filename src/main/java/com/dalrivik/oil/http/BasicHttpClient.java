package com.dalrivik.oil.http;

import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.util.Base64;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * Creates the HttpClient and sets its User-Agent and login.
 */
public class BasicHttpClient {

    /**
     * A client that several AsyncTasks may use at the same time, with the timeouts of Api.
     */
    @SuppressWarnings("deprecation")
    public static DefaultHttpClient newInstance() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, Api.CONNECTIONTIMEOUT);
        HttpConnectionParams.setSoTimeout(params, Api.READTIMEOUT);
        ClientConnectionManager manager = new ThreadSafeClientConnManager(SchemeRegistryFactory.createDefault());
        return new DefaultHttpClient(manager, params);
    }

    public static void setUserAgent(DefaultHttpClient client, String userAgent) {
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
    }

    /**
     * Every later request carries "Authorization: Basic base64(user:password)"; the server sends no
     * challenge, so the header goes with the first request.
     */
    public static void setUser(DefaultHttpClient client, String user, String password) {
        setUser(client, user, password, false);
    }

    /**
     * As setUser(client, user, password); with useToken true the requests also carry
     * "AZK-AUTH-WAY: TOKEN_AUTH" (the password is then the token).
     */
    public static void setUser(DefaultHttpClient client, String user, String password, Boolean useToken) {
        client.addRequestInterceptor(new AuthInterceptor(user, password,
                useToken != null && useToken.booleanValue()));
    }

    /**
     * Removes what setUser added.
     */
    public static void clearUser(DefaultHttpClient client) {
        client.removeRequestInterceptorByClass(AuthInterceptor.class);
    }

    /**
     * Adds the login headers to each request.
     */
    private static class AuthInterceptor implements HttpRequestInterceptor {
        private final String authorization;
        private final boolean useToken;

        AuthInterceptor(String user, String password, boolean useToken) {
            String userPassword = user + ":" + password;
            this.authorization = "Basic " + new String(Base64.encode(userPassword.getBytes()));
            this.useToken = useToken;
        }

        @Override
        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
            request.setHeader("Authorization", authorization);
            if (useToken) {
                request.setHeader("AZK-AUTH-WAY", "TOKEN_AUTH");
            }
        }
    }
}
