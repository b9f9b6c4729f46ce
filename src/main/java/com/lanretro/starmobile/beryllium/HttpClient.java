package com.lanretro.starmobile.beryllium;

import com.lanretro.starmobile.beryllium.net.common.http.HttpStatus;
import com.lanretro.starmobile.beryllium.net.common.http.ResponseListener;
import com.lanretro.starmobile.beryllium.signature.DigestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts a request body to one URL and hands the response to a listener.
 */
public final class HttpClient {
    private final String url;

    private HttpClient(String url) {
        this.url = url;
    }

    public static HttpClient forUrl(String url) {
        return new HttpClient(url);
    }

    /**
     * A failing status hands on the error stream. A connection that fails throws its IOException.
     */
    public final void post(byte[] body, Map headers, ResponseListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The length is set through streaming mode; the connection itself writes the header.
            connection.setFixedLengthStreamingMode(body.length);
            for (Map.Entry<String, String> header : ((Map<String, String>) headers).entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                DigestUtils.closeQuietly(out);
            }
            int statusCode = connection.getResponseCode();
            InputStream in = HttpStatus.isSuccess(statusCode)
                    ? connection.getInputStream() : connection.getErrorStream();
            try {
                listener.onResponse(statusCode, in);
            } finally {
                DigestUtils.closeQuietly(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
