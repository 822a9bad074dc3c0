package com.dalronia.openpass.interfacelib.internal.fido.request;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Posts a JSON body to the FIDO server and returns the response body, or null on any failure.
 */
public class HttpConnector {
    private static final String TAG = "FIDOHttp";

    public String sendHttp(String url, String body) {
        try {
            return post((HttpURLConnection) new URL(url).openConnection(), body);
        } catch (Exception e) {
            Log.e(TAG, "HTTP request failed: " + e);
            return null;
        }
    }

    /**
     * A null socketFactory keeps the platform default.
     */
    public String sendHttps(String url, String body, SSLSocketFactory socketFactory) {
        try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            if (socketFactory != null) {
                connection.setSSLSocketFactory(socketFactory);
            }
            return post(connection, body);
        } catch (Exception e) {
            Log.e(TAG, "HTTPS request failed: " + e);
            return null;
        }
    }

    private String post(HttpURLConnection connection, String body) throws Exception {
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Server answered " + connection.getResponseCode());
                return null;
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    response.write(buffer, 0, read);
                }
            }
            return response.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
