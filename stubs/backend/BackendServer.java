// Stand-in for the app's backend: one local HTTP server answering every path the app calls, from data.json beside it.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    private final HttpServer http;
    private JSONObject st;
    private final JSONArray log = new JSONArray();
    private final Map<String, Deque<JSONObject>> next = new LinkedHashMap<>();
    private final Map<Integer, Long> due = new LinkedHashMap<>();
    private final Map<String, JSONObject> won = new LinkedHashMap<>();
    private boolean installed;
    private long startedAt;
    private int seq;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        reset();
        http.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("http://127.0.0.1:" + s.port());
    }

    private synchronized void reset() {
        try {
            String f = System.getProperty("backend.data", "stubs/backend/data.json");
            st = JSON.parseObject(new String(Files.readAllBytes(Paths.get(f)), UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        log.clear();
        next.clear();
        due.clear();
        won.clear();
        for (Object o : st.getJSONArray("tasks")) {
            JSONObject t = (JSONObject) o;
            if (t.getIntValue("time") > 0) due.put(t.getInteger("id"), System.currentTimeMillis() + t.getIntValue("time") * 1000L);
        }
        installed = false;
        seq = 0;
    }

    private void handle(HttpExchange x) throws IOException {
        byte[] out;
        Object res;
        int code = 200;
        synchronized (this) {
            String m = x.getRequestMethod(), path = x.getRequestURI().getRawPath(), q = x.getRequestURI().getRawQuery();
            String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
            Map<String, String> p = new LinkedHashMap<>();
            form(q, p);
            if (!body.startsWith("{")) form(body, p);
            if (path.startsWith("/__stub/")) {
                res = stub(path, m, body, p);
            } else {
                log.add(obj("method", m, "path", path, "query", q, "body", body, "params", p, "token", x.getRequestHeaders().getFirst("token")));
                res = null;
                for (Map.Entry<String, Deque<JSONObject>> e : next.entrySet())
                    if (res == null && path.endsWith(e.getKey()) && !e.getValue().isEmpty()) res = e.getValue().poll();
                if (res == null) res = route(path, m.equals("POST"), p);
            }
            if (res instanceof JSONObject && ((JSONObject) res).containsKey("http_status"))
                code = (Integer) ((JSONObject) res).remove("http_status");
            out = res instanceof byte[] ? (byte[]) res : JSON.toJSONString(res, SerializerFeature.DisableCircularReferenceDetect).replace("{base}", "http://" + x.getRequestHeaders().getFirst("Host")).getBytes(UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", res instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    // Test hooks: next answer of a path, request log, state patch, reset.
    private Object stub(String path, String m, String body, Map<String, String> p) {
        switch (path) {
            case "/__stub/next":
                JSONObject env = JSON.parseObject(body, Feature.OrderedField);
                next.computeIfAbsent((String) env.remove("path"), k -> new ArrayDeque<>()).add(env);
                return ok(obj());
            case "/__stub/requests":
                JSONArray a = new JSONArray();
                for (Object o : log)
                    if (!p.containsKey("path") || ((JSONObject) o).getString("path").endsWith(p.get("path"))) a.add(o);
                return a;
            case "/__stub/state":
                if (m.equals("POST")) merge(st, JSON.parseObject(body, Feature.OrderedField));
                return st;
            case "/__stub/reset":
                reset();
                return ok(obj());
        }
        return err(404, "unknown hook");
    }

    private static void merge(JSONObject to, JSONObject from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            if (e.getValue() instanceof JSONObject && to.get(e.getKey()) instanceof JSONObject)
                merge(to.getJSONObject(e.getKey()), (JSONObject) e.getValue());
            else to.put(e.getKey(), e.getValue());
        }
    }

    private Object route(String path, boolean post, Map<String, String> p) {
        JSONObject pr = o("profile"), cash = o("cash"), tr = o("trial");
        JSONObject v2 = o("videodown2"), game = o("game");
        String last = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/img/")) return PNG;
        switch (path) {
            case "/earn/app/v1/user/profile":
                return ok(profile());
            case "/earn/app/v1/user/JgLogin":
                return ok(obj("access_token", "token-" + (++seq)));
            case "/earn/app/v1/system/calendarIndex":
                if (post) st.put("calendar_granted", true);
                return ok(post ? obj() : st.get("calendar"));
            case "/earn/app/v1/system/zhuanIndex":
                return ok(obj("items", tasks()));
            case "/earn/app/v1/system/zhuanDone": {
                JSONObject t = task(p.get("id"));
                if (t == null || t.getIntValue("st") != 1 || remain(t) > 0) return err(40306, "任务尚未完成");
                t.put("st", 2);
                JSONObject r = reward(dec(t.get("jinbi")).intValue(), dec(t.get("redbag")));
                String tk = ticket();
                won.put(tk, r);
                return ok(obj("double", 1, "coin", r.get("coin"), "redbag", r.get("redbag"), "ticket", tk));
            }
            case "/earn/app/v1/system/zhuanVideo":
                return ok(obj("ticket", ticket(), "double", 1));
            case "/earn/app/v1/system/videoDownIndex":
                if (p.containsKey("t")) {
                    long s = Long.parseLong(p.get("t")) / 1000;
                    return ok(s < tr.getIntValue("seconds") ? obj("time", (int) Math.max(s, 0)) : reward(tr.getIntValue("coin"), dec(tr.get("redbag"))));
                }
                if (post) return ok(obj("coin", reward(tr.getIntValue("coin")).get("coin")));
                return ok(obj("coin", tr.get("coin"), "coupon", tr.get("coupon"), "redbag", tr.get("redbag")));
            case "/earn/app/v1/system/videoDown3Start":
            case "/api/v2/videodown2/click":
                return ok(obj("ticket", ticket()));
            case "/api/v2/videodown2/index":
                if (!post) return ok(obj("coin", v2.get("coin"), "coupon", v2.get("coupon")));
                reward(v2.getIntValue("coin"));
                return ok(installed ? obj("coin", v2.get("coin"), "coupon", v2.get("coupon"), "budget_coin", v2.get("budget_coin"),
                        "budget_coupon", v2.get("budget_coupon"), "time", 0) : obj("coin", v2.get("coin")));
            case "/api/v2/videodown2/down":
                installed = true;
                return ok(obj());
            case "/api/v2/videodown2/start":
                startedAt = System.currentTimeMillis();
                return ok(obj("ticket", ticket()));
            case "/api/v2/videodown2/end": {
                int s = (int) ((System.currentTimeMillis() - startedAt) / 1000);
                if (s < tr.getIntValue("seconds"))
                    return ok(obj("budget_coin", v2.get("budget_coin"), "budget_coupon", v2.get("budget_coupon"), "time", s));
                installed = false;
                return ok(obj("coin", reward(v2.getIntValue("budget_coin")).get("coin")));
            }
            case "/api/v2/voice/index": {
                if (!post) return ok(obj("ticket", ticket()));
                int left = st.getIntValue("voice_left");
                if (left <= 0) return err(40306, "今日语音红包已领完");
                st.put("voice_left", --left);
                int r = Math.round(dec(p.get("icpm")).floatValue() * 5);
                reward(r);
                return ok(obj("reward", r, "yu", left, "ticket", ticket()));
            }
            case "/api/v2/zhuan/aliaaa":
            case "/api/v2/zhuan/mt":
            case "/api/v2/zhuan/mp":
                return ok(obj("url", o("urls").get(last)));
            case "/earn/app/v1/system/appShare":
                return ok(st.get("share"));
            case "/earn/app/v1/system/riseIndex": {
                BigDecimal rate = dec(st.get("rise_rate"));
                return ok(reward(dec(p.get("coin")).multiply(rate).intValue(), dec(p.get("redbag")).multiply(rate)));
            }
            case "/earn/xclxx/v1/system/actionLoad":
                return ok(obj("aid", "stub-" + p.get("class") + "-" + p.get("type"), "tid", "tid" + (++seq), "channel", 1));
            case "/earn/xclxx/v1/system/actionClicked":
                return ok(obj("ticket", ticket()));
            case "/earn/xclxx/v1/system/actionReward": {
                JSONObject v = o("video"), w = "1".equals(p.get("type")) ? won.remove(p.get("ticket")) : null;
                if ("34".equals(p.get("type"))) st.put("videos", Math.max(0, st.getIntValue("videos") - 1));
                JSONObject r = w != null ? reward(w.getIntValue("coin"), dec(w.get("redbag"))) : reward(v.getIntValue("reward"), dec(v.get("redbag")));
                return ok(obj("reward", r.get("coin"), "redbag", r.get("redbag")));
            }
            case "/earn/xclxx/v1/system/actionShowed":
            case "/earn/client/v1/system/getRiskWithDrawal":
                return ok(obj());
            case "/earn/client/v1/system/cashUnion":
                if (!p.containsKey("pos")) {
                    JSONObject c = new JSONObject(true);
                    c.putAll(cash);
                    for (String k : new String[]{"has_wechat", "nickname", "avatar", "point", "cash_balance"}) c.put(k, pr.get(k));
                    return ok(c);
                }
                return withdraw(p, false);
            case "/earn/client/v1/jd/cashJdpay":
                if (!st.getBooleanValue("jd_auth"))
                    return obj("code", 161101, "message", "请先授权京东金融", "result", obj("url", o("jd").get("auth_url")));
                return withdraw(p, true);
            case "/earn/client/v1/jd/jbOauthCallBack":
                if (p.getOrDefault("code", "").isEmpty()) return err(40306, "授权失败");
                st.put("jd_auth", true);
                return ok(obj());
            case "/earn/app/v1/system/cashUnion":
                return p.containsKey("pos") ? levelWithdraw(p) : ok(levels());
            case "/earn/app/v1/system/signIn":
                if (cash.getIntValue("sign_in_status") == 1) return err(40306, "今天已经签到过了");
                cash.put("sign_in_status", 1);
                cash.put("sign_in_days", cash.getIntValue("sign_in_days") + 1);
                task("10").put("st", 2);
                return ok(reward(cash.getIntValue("sign_coin")));
            case "/earn/app/v1/system/gameIndex":
                return ok(game);
            case "/earn/app/v1/system/gameReward": {
                for (Object o : game.getJSONArray("tasklist")) {
                    JSONObject t = (JSONObject) o;
                    if (t.getString("id").equals(p.get("id")) && "1".equals(t.getString("state"))) {
                        t.put("state", "2");
                        return ok(reward(game.getIntValue("coin"), dec(game.get("redbag"))));
                    }
                }
                return err(40306, "暂不能领取");
            }
        }
        return ok(obj());
    }

    private JSONObject profile() {
        JSONObject pr = o("profile"), r = new JSONObject(true);
        r.putAll(pr);
        int point = pr.getIntValue("point"), rate = st.getIntValue("coin_rate");
        r.put("balance", num(BigDecimal.valueOf(point).divide(BigDecimal.valueOf(rate), 2, RoundingMode.DOWN)));
        JSONObject need = null;
        for (Object o : o("cash").getJSONArray("items_1")) {
            need = (JSONObject) o;
            if (need.getIntValue("cond") > point) break;
        }
        r.put("exchange_need", need.getIntValue("cond"));
        r.put("exchange_need_desc", need.get("jine") + "元");
        return r;
    }

    private JSONArray tasks() {
        JSONArray a = new JSONArray();
        for (Object o : st.getJSONArray("tasks")) {
            JSONObject t = new JSONObject(true);
            t.putAll((JSONObject) o);
            if (due.containsKey(t.getInteger("id"))) t.put("time", remain(t));
            a.add(t);
        }
        return a;
    }

    private JSONObject task(String id) {
        for (Object o : st.getJSONArray("tasks"))
            if (((JSONObject) o).getString("id").equals(id)) return (JSONObject) o;
        return null;
    }

    private int remain(JSONObject t) {
        Long d = due.get(t.getInteger("id"));
        return d == null ? 0 : (int) Math.max(0, (d - System.currentTimeMillis() + 999) / 1000);
    }

    // Withdraw from the coin list (pos 1) or the red-packet list (pos 2): lowers the balance, answers the item's status.
    private Object withdraw(Map<String, String> p, boolean jd) {
        JSONObject pr = o("profile"), cash = o("cash");
        int pos = dec(p.get("pos")).intValue();
        BigDecimal amt = dec(p.get("amount"));
        JSONObject it = null;
        for (Object o : cash.getJSONArray(pos == 1 ? "items_1" : "items_2"))
            if (dec(((JSONObject) o).get("jine")).compareTo(amt) == 0) it = (JSONObject) o;
        if (it == null) return err(40306, "没有这个提现金额");
        if (it.containsKey("num") && it.getIntValue("num") <= 0) return err(40306, "今日提现次数已用完");
        String ct = it.getString("cond_type");
        if ("eliminate".equals(ct) && cash.getIntValue("eliminate_c") < it.getIntValue("cond")
                || "sign".equals(ct) && cash.getIntValue("sign_in_days") < it.getIntValue("cond"))
            return err(40306, "还没达到提现条件");
        if (pos == 1) {
            int cost = amt.multiply(dec(st.get("coin_rate"))).intValue();
            if (pr.getIntValue("point") < cost) return noBalance();
            pr.put("point", pr.getIntValue("point") - cost);
        } else {
            if (dec(pr.get("cash_balance")).compareTo(amt) < 0) return noBalance();
            pr.put("cash_balance", num(dec(pr.get("cash_balance")).subtract(amt)));
        }
        if (it.containsKey("num")) it.put("num", it.getIntValue("num") - 1);
        int status = it.getIntValue("status");
        JSONObject r = obj("amount", p.get("amount"), "status", status);
        if (jd && status != 2) r.put("doubleUrl", o("jd").get("double_url"));
        return ok(r);
    }

    private Object noBalance() {
        return obj("code", 40354, "message", "余额不足", "details",
                obj("count", st.get("videos"), "title", "余额不足", "message", "看个视频领红包，马上就能提现"));
    }

    private JSONObject levels() {
        JSONObject lv = o("levels");
        int level = lv.getIntValue("real_user_level");
        JSONArray items = new JSONArray();
        for (Object o : lv.getJSONArray("item_hb")) {
            JSONObject it = new JSONObject(true);
            it.putAll((JSONObject) o);
            int need = it.getIntValue("need_level");
            it.put("jindu_val", need <= level ? 100 : num(BigDecimal.valueOf(level * 100.0 / need).setScale(1, RoundingMode.DOWN)));
            items.add(it);
        }
        return obj("item_hb", items, "real_user_level", level, "cash_balance", o("profile").get("cash_balance"));
    }

    // Level withdraw (pos=2, level_id): the level's ratio of the red-packet balance.
    private Object levelWithdraw(Map<String, String> p) {
        JSONObject lv = o("levels"), pr = o("profile");
        for (Object o : lv.getJSONArray("item_hb")) {
            JSONObject it = (JSONObject) o;
            if (!it.getString("level_id").equals(p.get("level_id"))) continue;
            if (lv.getIntValue("real_user_level") < it.getIntValue("need_level")) return err(40306, "游戏等级不足");
            BigDecimal bal = dec(pr.get("cash_balance"));
            BigDecimal amt = bal.multiply(dec(it.getString("ration").replace("%", ""))).divide(BigDecimal.valueOf(100), 2, RoundingMode.DOWN);
            if (amt.signum() <= 0) return err(40354, "红包余额不足，快去玩游戏领红包吧");
            pr.put("cash_balance", num(bal.subtract(amt)));
            return ok(obj("amount", amt.stripTrailingZeros().toPlainString(), "status", it.getIntValue("status")));
        }
        return err(40306, "没有这个等级");
    }

    // Adds coins and red packet to the profile; answers {coin, redbag}.
    private JSONObject reward(int coin) {
        return reward(coin, BigDecimal.ZERO);
    }

    private JSONObject reward(int coin, BigDecimal redbag) {
        JSONObject pr = o("profile");
        pr.put("point", pr.getIntValue("point") + coin);
        pr.put("cash_balance", num(dec(pr.get("cash_balance")).add(redbag)));
        return obj("coin", coin, "redbag", num(redbag));
    }

    private JSONObject o(String k) {
        return st.getJSONObject(k);
    }

    private String ticket() {
        return "ticket-" + (++seq);
    }

    private static Object num(BigDecimal d) {
        d = d.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        return d.scale() <= 0 ? (Object) d.intValue() : (Object) d.doubleValue();
    }

    private static BigDecimal dec(Object o) {
        try {
            return new BigDecimal(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            p.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject ok(Object data) {
        return obj("code", 0, "message", "ok", "data", data);
    }

    private static JSONObject err(int code, String message) {
        return obj("code", code, "message", message);
    }
}
