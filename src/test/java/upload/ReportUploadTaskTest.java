/*
 * Runs ReportUploadTask on its own thread against a local HttpServer created for each test. The
 * server records each request's Content-Type, X-APIKEY header and body, and answers 200 only for
 * /ok and 500 for any other path. upload starts one task and idles the main looper until one more
 * result arrives. Each result notes the outcome and whether the callback ran on the main looper.
 */
package upload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import testing.App;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class ReportUploadTaskTest {
    private final List<String> got = new ArrayList<>(), results = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; tearDown stops the server after each test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            got.add(x.getRequestHeaders().getFirst("Content-Type") + " " + x.getRequestHeaders().getFirst("X-APIKEY")
                    + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8"));
            // A length of -1 tells HttpExchange to send no response body.
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/ok") ? 200 : 500, -1);
            x.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void upload(String path) {
        // The expected size is fixed before the thread starts, so the wait ends at exactly this
        // upload's result.
        int n = results.size() + 1;
        new Thread(new ReportUploadTask("http://127.0.0.1:" + server.getAddress().getPort() + path, "key-1", "{\"e\":1}",
                new ReportCallback() {
                    @Override
                    public void onSuccess() { results.add("ok" + (Looper.myLooper() == Looper.getMainLooper())); }
                    @Override
                    public void onFailure(int code) { results.add(code + "" + (Looper.myLooper() == Looper.getMainLooper())); }
                }, app)).start();
        App.waitUntil(() -> results.size() == n);
    }

    @Test
    public void postsThroughAppLogAndReportsOnTheMainThread() {
        upload("/ok");
        upload("/fail");
        // With no active network, the upload is expected to fail with code 0 and send nothing.
        // That is why three uploads leave two requests on the server, and why /fail, answered with
        // 500, appears as code 1.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        upload("/ok");
        assertEquals("[oktrue, 1true, 0true]", results.toString());
        assertEquals(2, got.size());
        assertEquals("application/json key-1 {\"e\":1}", got.get(0));
    }
}
