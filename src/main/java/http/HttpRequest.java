/*
 * Runs backend calls on a shared cached thread pool and delivers the results on the main looper.
 * request fetches the URL, rebased when api.base is set, parses the body as JSON and turns it into
 * ArrayMap and ArrayList trees. deliver then sends an envelope with code "0" to onSuccess, any
 * other code to onError, and a non-object or failed answer to onFailure, with onFinish last in
 * each case. readAll is also used by the AppLog client.
 */
package http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.common.AppUtils;
import config.AppConfig;

/** Calls the backend off the main thread; the callback runs on the main looper. */
public class HttpRequest {
    /**
     * A cached pool creates threads as needed and reuses idle ones, so concurrent requests do not
     * queue behind each other.
     */
    private static final Executor IO = Executors.newCachedThreadPool();
    private final Context context;
    private final HttpCallback callback;
    private final String method;

    public HttpRequest(Context context, HttpCallback callback) {
        this(context, callback, "POST");
    }

    public HttpRequest(Context context, HttpCallback callback, String method) {
        this.context = context;
        this.callback = callback;
        this.method = method;
    }

    /** params: "a=1&b=2" or null; appended to the URL for GET, the form body for POST. */
    public void request(String url, String params) {
        // The handler is bound to the main looper, so callbacks can touch views whatever thread
        // called request.
        Handler main = new Handler(Looper.getMainLooper());
        IO.execute(() -> {
            Object result;
            try {
                // Any exception becomes the result and later routes to onFailure: a network error,
                // an HTTP error status thrown by getInputStream, or malformed JSON.
                result = toJava(new JSONTokener(fetch(url, params)).nextValue());
            } catch (Exception e) {
                result = e;
            }
            // A final copy is needed for the lambda, because result is assigned in two branches.
            Object answer = result;
            main.post(() -> deliver(answer));
        });
    }

    @SuppressWarnings("unchecked")
    private void deliver(Object answer) {
        if (callback == null) return;
        try {
            if (!(answer instanceof ArrayMap)) {
                callback.onFailure();
                return;
            }
            ArrayMap<String, Object> envelope = (ArrayMap<String, Object>) answer;
            // The code is compared as text, so a numeric 0 and the string "0" both count; a
            // missing code gives "null" and goes to onError.
            if ("0".equals(String.valueOf(envelope.get("code")))) {
                Object data = envelope.get("data");
                // When data is an array, a scalar or missing, the whole envelope is passed
                // instead.
                callback.onSuccess(data instanceof ArrayMap ? (ArrayMap<String, Object>) data : envelope);
            } else {
                callback.onError(envelope, context);
            }
        } finally {
            // Runs even if a callback throws, so onFinish always follows.
            callback.onFinish();
        }
    }

    private String fetch(String url, String params) throws Exception {
        boolean get = "GET".equalsIgnoreCase(method);
        String target = rebase(url);
        // For example, a URL ending ?id=5 with params a=1 ends ?id=5&a=1, and a URL without a
        // query gets ?a=1.
        if (get && !AppUtils.isEmpty(params)) target += (target.contains("?") ? "&" : "?") + params;
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod(get ? "GET" : "POST");
        if (!AppUtils.isEmpty(AppConfig.accessToken)) conn.setRequestProperty("token", AppConfig.accessToken);
        if (!get) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write((params == null ? "" : params).getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    /** System property api.base (e.g. http://127.0.0.1:8787) replaces the URL's scheme and host. */
    static String rebase(String url) {
        String base = System.getProperty("api.base");
        if (AppUtils.isEmpty(base)) return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return base.replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
    }

    public static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Stops when read returns -1 at end of stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Object toJava(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            ArrayMap<String, Object> map = new ArrayMap<>();
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(obj.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
            return list;
        }
        // JSONObject.NULL becomes Java null, so callers test map values against null.
        return value == JSONObject.NULL ? null : value;
    }
}
