/*
 * Runs one blocking HttpURLConnection exchange per call and folds the outcome into an int. The
 * result is 0 with body filled on HTTP 200, the status code otherwise, and -1 on an I/O failure.
 * get and post share call, which sends a POST when the form is not null.
 */
package core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The HTTP client of the app.
 */
public final class HttpClient
{
    /** Body bytes of the last reply with HTTP 200, else null. */
    public byte[] body;

    /** GETs url: 0 on HTTP 200, else the HTTP status, -1 when no connection is made. */
    public int get(String url) {
        return call(url, null);
    }

    /** POSTs a form-encoded body to url, answering as get does. */
    public int post(String url, byte[] form) {
        return call(url, form);
    }

    private int call(String url, byte[] form) {
        // Cleared first so that a failed call never leaves the previous reply's body behind.
        body = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 10 s to connect and 30 s per read. A timeout is an IOException and so gives -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (form != null) {
                // Output enabled makes HttpURLConnection send a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form);
                }
            }
            // Sends the request if it is not sent yet and waits for the status line.
            int code = connection.getResponseCode();
            if (code != 200) {
                return code;
            }
            try (InputStream in = connection.getInputStream()) {
                body = in.readAllBytes();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            // Runs on every path, including the early returns.
            if (connection != null) connection.disconnect();
        }
    }
}
