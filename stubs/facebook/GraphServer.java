package facebook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in (see README) for the Facebook Graph server, which can't be had here. The SDK reaches it
 * with HttpURLConnection on https://graph.DOMAIN/..., so {@link #install} makes this the JVM's
 * handler for those hosts (every other https URL still goes to the JDK's handler). A report upload,
 * POST /VERSION/APP_ID/instruments with the token "APP_ID|CLIENT_TOKEN" and a JSON array of reports
 * under a "*_reports" key, is kept and answered {"success":true}; anything else gets a Graph error.
 */
public final class GraphServer {

    private static final List<String[]> RECEIVED = new CopyOnWriteArrayList<>();
    private static String appId;
    private static String clientToken;

    private GraphServer() {
    }

    /** Serves the app with this id and client token; once per JVM (later calls only change them). */
    public static synchronized void install(String id, String token) throws IOException {
        boolean first = appId == null;
        appId = id;
        clientToken = token;
        if (!first) {
            return;
        }
        URL jdkHttps = new URL("https://localhost/"); // keeps the JDK's own https handler
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return u.getHost().startsWith("graph.") ? new Exchange(u)
                        : new URL(jdkHttps, u.toExternalForm()).openConnection();
            }
        });
    }

    /** The reports received so far under this key ("crash_reports", "anr_reports", "error_reports"). */
    public static List<String> received(String key) {
        List<String> out = new CopyOnWriteArrayList<>();
        for (String[] r : RECEIVED) {
            if (r[0].equals(key)) {
                out.add(r[1]);
            }
        }
        return out;
    }

    /** One request: the body the SDK writes, and the reply worked out from it. */
    private static final class Exchange extends HttpURLConnection {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private byte[] reply;
        private boolean gzip;

        Exchange(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public void setRequestProperty(String key, String value) {
            super.setRequestProperty(key, value);
            gzip |= "Content-Encoding".equalsIgnoreCase(key) && "gzip".equals(value);
        }

        @Override
        public OutputStream getOutputStream() {
            return body;
        }

        @Override
        public int getResponseCode() {
            answer();
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            answer();
            if (responseCode >= 400) {
                throw new IOException("Server returned HTTP response code: " + responseCode);
            }
            return new ByteArrayInputStream(reply);
        }

        @Override
        public InputStream getErrorStream() {
            answer();
            return responseCode >= 400 ? new ByteArrayInputStream(reply) : null;
        }

        private synchronized void answer() {
            if (reply != null) {
                return;
            }
            String error;
            try {
                error = upload(form());
            } catch (IOException | JSONException e) {
                error = "Malformed request: " + e.getMessage();
            }
            responseCode = error == null ? 200 : 400;
            reply = (error == null ? "{\"success\":true}"
                    : "{\"error\":{\"message\":" + org.json.JSONObject.quote(error)
                    + ",\"type\":\"GraphMethodException\",\"code\":100}}").getBytes(StandardCharsets.UTF_8);
        }

        /** Keeps the reports of a valid upload; returns why the request is refused, or null. */
        private String upload(Map<String, String> params) throws JSONException {
            String[] path = url.getPath().split("/"); // "", version, app id, edge
            if (!"POST".equals(method) || path.length != 4 || !"instruments".equals(path[3])) {
                return "Unsupported " + method + " request: " + url.getPath();
            }
            if (!path[2].equals(appId) || !(appId + "|" + clientToken).equals(params.get("access_token"))) {
                return "Invalid OAuth access token.";
            }
            for (Map.Entry<String, String> p : params.entrySet()) {
                if (p.getKey().endsWith("_reports")) {
                    JSONArray reports = new JSONArray(p.getValue());
                    for (int i = 0; i < reports.length(); i++) {
                        RECEIVED.add(new String[] {p.getKey(), reports.getString(i)});
                    }
                    return null;
                }
            }
            return "No reports in the request.";
        }

        /** The url-encoded (and maybe gzipped) body's parameters, plus those of the query. */
        private Map<String, String> form() throws IOException {
            InputStream in = new ByteArrayInputStream(body.toByteArray());
            if (gzip) {
                in = new GZIPInputStream(in);
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (url.getQuery() != null) {
                text = url.getQuery() + "&" + text;
            }
            Map<String, String> params = new HashMap<>();
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return params;
        }
    }
}
