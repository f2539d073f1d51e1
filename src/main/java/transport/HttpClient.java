/*
 * Sends AppLog's payloads as a POST with the given headers and 15-second timeouts, and returns the
 * raw response bytes through HttpRequest.readAll. On an error status getInputStream throws, so the
 * exception reaches the caller, and the connection is disconnected in every case.
 */
package transport;

import com.apm.applog.network.INetworkClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import http.HttpRequest;

/** AppLog's network client: a plain HTTP POST; throws when the server answers an error status. */
public class HttpClient implements INetworkClient {
    @Override
    public byte[] post(String url, byte[] data, Map<String, String> headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        if (headers != null) {
            // Headers may be null; no Content-Type is set other than the ones given.
            for (Map.Entry<String, String> e : headers.entrySet()) conn.setRequestProperty(e.getKey(), e.getValue());
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(data);
        }
        try (InputStream in = conn.getInputStream()) {
            return HttpRequest.readAll(in);
        } finally {
            conn.disconnect();
        }
    }
}
