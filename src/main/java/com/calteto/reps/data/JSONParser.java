package com.calteto.reps.data;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Sends the given pairs form-encoded in UTF-8 to one server script and parses its reply as a JSON
 * object: the pairs go in the body for "POST" and in the query for "GET". A pair with a null value
 * is sent as its bare name.
 */
public class JSONParser {

    /**
     * Any method other than exactly "POST" is sent as a GET with the pairs in the query. A null
     * method throws on the equals call.
     */
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) throws IOException, JSONException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : params) {
            // The '&' goes only between pairs, so an empty list gives an empty form and a single
            // pair has no separator.
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            if (pair.getValue() != null) form.append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        HttpURLConnection connection;
        if (method.equals("POST")) {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        } else {
            // With no pairs the URL is opened as given, without a trailing "?".
            connection = (HttpURLConnection) new URL(form.length() > 0 ? url + "?" + form : url).openConnection();
        }

        // HttpURLConnection throws an IOException here for an error status, so only a successful
        // reply is parsed.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) reply.write(buffer, 0, n);
            return new JSONObject(reply.toString("UTF-8"));
        } finally {
            // Runs even when reading or parsing throws.
            connection.disconnect();
        }
    }
}
