/*
 * Sends test requests with HttpURLConnection to the host's server on the loopback address,
 * starting that server lazily on first use. port caches the value startServer(0) returns. get and
 * post both go through call, which adds the optional userid header and writes the form body for a
 * POST. call returns the response body as UTF-8 text whatever the status. I/O failures become
 * IllegalStateException naming the method and path.
 */
package testsupport;

import weaver.host.HostMain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Calls the host's web server (started once per test JVM on a free port). Paths are full, e.g.
 * "/api/attendance/overtimeplan/generateOvertimePlanDetails?mainTableData=..."; userId null sends no user.
 */
public final class TestHttp {

    /**
     * Zero means the server has not been started; port() sets it once.
     */
    private static int port;

    private TestHttp() {
    }

    /**
     * synchronized so that two concurrent callers cannot both see 0 and start two servers.
     */
    public static synchronized int port() {
        if (port == 0) {
            try {
                port = HostMain.startServer(0);
            } catch (Exception e) {
                throw new IllegalStateException("server did not start", e);
            }
        }
        return port;
    }

    /** The response body of a GET (of an error response too). */
    public static String get(String path, Integer userId) {
        return call("GET", path, userId, null);
    }

    /** The response body of a form POST (application/x-www-form-urlencoded, UTF-8). */
    public static String post(String path, Integer userId, Map<String, String> formParams) {
        String form = formParams.entrySet().stream().map(e -> enc(e.getKey()) + "=" + enc(e.getValue()))
                .collect(Collectors.joining("&"));
        return call("POST", path, userId, form);
    }

    /** URL-encodes a query parameter value. */
    public static String enc(String value) {
        try {
            // URLEncoder turns a space into + and non-ASCII characters into UTF-8 percent escapes,
            // so the Chinese text in the JSON survives the query string.
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String call(String method, String path, Integer userId, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
            c.setRequestMethod(method);
            if (userId != null) {
                c.setRequestProperty("userid", String.valueOf(userId));
            }
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Statuses of 400 and above are read from the error stream, so tests can inspect error
            // bodies; that stream can be null, which leaves the body empty.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            // The bytes are gathered first and decoded once, so a multi-byte character split
            // across two reads stays whole.
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(method + " " + path + " failed", e);
        }
    }
}
