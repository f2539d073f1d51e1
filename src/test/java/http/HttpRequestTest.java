/*
 * Runs HttpRequest against the local backend and records the callback sequence. Each request
 * should produce exactly one outcome (success, error with its code, or failure) followed by
 * onFinish. onFinish also records whether it ran on the main looper. send waits for both entries,
 * then returns the first request logged for /t/echo, so later sends in the same test still return
 * the first request.
 */
package http;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Looper;
import android.util.ArrayMap;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import testing.App;
import testing.AppTestRunner;

@RunWith(AppTestRunner.class)
public class HttpRequestTest {
    /**
     * Only the path matters here: the backend receives /earn/app/v1/t/echo, and rebase leaves this
     * URL unchanged when api.base is unset.
     */
    private static final String URL = "https://api.service.example/earn/app/v1/t/echo";
    private final List<String> log = new ArrayList<>();
    private ArrayMap<String, Object> data;

    @Before
    public void setUp() {
        App.reset();
    }

    private JSONObject send(String method, String params) {
        log.clear();
        new HttpRequest(RuntimeEnvironment.getApplication(), new HttpCallback() {
            @Override
            public void onSuccess(ArrayMap<String, Object> d) { data = d; log.add("success"); }
            // super.onError still runs, and the test expects the message of an error envelope to
            // come out as a toast.
            @Override
            public void onError(ArrayMap<String, Object> d, Context c) { log.add("error" + d.get("code")); super.onError(d, c); }
            @Override
            public void onFailure() { log.add("failure"); }
            @Override
            public void onFinish() { log.add("finish" + (Looper.myLooper() == Looper.getMainLooper())); }
        }, method).request(URL, params);
        // waitUntil idles the main looper, so callbacks posted there land. Two entries mean the
        // outcome plus finish.
        App.waitUntil(() -> log.size() == 2);
        return App.requests("/t/echo").getJSONObject(0);
    }

    @Test
    public void successCarriesParsedDataAndTheTokenToTheRewrittenUrl() {
        App.login();
        App.next("/t/echo", 0, "ok", "{\"n\":5,\"d\":1.5,\"l\":[{\"b\":true}]}");
        JSONObject r = send("GET", "a=1&b=2");
        assertEquals("[success, finishtrue]", log.toString());
        assertEquals("/earn/app/v1/t/echo a=1&b=2 test-token", r.get("path") + " " + r.get("query") + " " + r.get("token"));
        // ArrayMap keeps its keys ordered by hash code, so d (100), l (108) and n (110) print in
        // that order. Objects inside lists also arrive as ArrayMap, as the next line checks.
        assertEquals("{d=1.5, l=[{b=true}], n=5}", data.toString());
        assertEquals(ArrayMap.class, ((ArrayList<?>) data.get("l")).get(0).getClass());
        // With api.base cleared, rebase must return the URL as it is. The value reset stored is
        // put back, and it is not null, because setProperty would reject null.
        String base = System.clearProperty("api.base");
        assertEquals(URL, HttpRequest.rebase(URL));
        System.setProperty("api.base", base);
    }

    @Test
    public void errorCodeAndTransportFailureStillFinish() {
        // Data that is a JSON array, not an object, still counts as success, and the map handed
        // over then holds code 0.
        App.next("/t/echo", 0, "ok", "[1]");
        JSONObject r = send("POST", "id=3");
        assertEquals("[success, finishtrue]", log.toString());
        assertEquals("POST id=3", r.get("method") + " " + r.get("body"));
        assertEquals(0, data.get("code"));
        App.next("/t/echo", 2, "余额不足", null);
        send("POST", null);
        assertEquals("[error2, finishtrue]", log.toString());
        assertEquals("余额不足", App.toast());
        // A bare HTTP 500 with no envelope counts as failure, not an error code, and onFinish
        // still follows on the main looper.
        App.call("POST", "/__stub/next", "{\"path\":\"/t/echo\",\"http_status\":500}");
        send("POST", null);
        assertEquals("[failure, finishtrue]", log.toString());
    }
}
