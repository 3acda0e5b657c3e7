/*
 * Shared helper for GET and form-encoded POST requests over HttpURLConnection. Both paths open the
 * connection with the same connect and read timeouts from URLs.TIME_OUT. Both end in read, which
 * checks the status, collects the body as UTF-8 text and disconnects in every case.
 */
package cn.edu.cymezo.zsdx.utils;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Plain HTTP requests to the campus server; each returns the body as text and throws IOException
 * on any failure, an answer other than 200 included.
 */
public class HTTPHelp {
    /**
     * Created eagerly and holds no other state; each call opens its own connection.
     */
    private static final HTTPHelp instance = new HTTPHelp();

    public static HTTPHelp getInstance() {
        return instance;
    }

    public String httpGet(String url) throws IOException {
        return read(open(url));
    }

    /**
     * Posts the parameters form-encoded in UTF-8.
     */
    public String postPage(String url, List<NameValuePair> parameters) throws IOException {
        StringBuilder form = new StringBuilder();
        // Pairs are joined in list order as name=value with '&' between them; for example, (a,1)
        // and (b,null) give a=1&b=. A null value becomes empty, and an empty list sends an empty
        // body.
        for (NameValuePair pair : parameters) {
            if (form.length() > 0)
                form.append('&');
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
        }
        byte[] body = form.toString().getBytes("UTF-8");
        HttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The length is the byte count, not the character count, so multi-byte characters are
        // counted correctly; it lets the body stream without buffering and must match the bytes
        // written.
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        return read(connection);
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(URLs.TIME_OUT);
        connection.setReadTimeout(URLs.TIME_OUT);
        return connection;
    }

    private String read(HttpURLConnection connection) throws IOException {
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop stops when read returns -1 at the end of the stream. A non-empty buffer
            // never yields 0, so > 0 is enough.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            in.close();
            // Bytes are decoded only once all have arrived, so a UTF-8 character split across two
            // buffers stays intact.
            return out.toString("UTF-8");
        } finally {
            // Disconnects in the finally block, so the connection is released even when the status
            // check throws.
            connection.disconnect();
        }
    }
}
