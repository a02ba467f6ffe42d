/*
 * Stand-in for the lottery shop's web service (Constent.DOMIN), which can't be had here: a small HTTP
 * server on 127.0.0.1 for the tests and the start. It answers sign-in, token and version requests from the
 * accounts and the release that it is given, and serves that release's APK file.
 */
package lotteryservice;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class LotteryServer {
    private final HttpServer server;
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>(); // phone -> {password, id}
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // id -> token issued last
    private final SecureRandom random = new SecureRandom();
    private volatile int apkVersion;
    private volatile byte[] apk;

    public LotteryServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        json("/lottery/login.srv", this::login);
        json("/lottery/tvTokenValidate.srv", this::validate);
        json("/lottery/version/queryVersion.srv", this::version);
        server.createContext("/download/", exchange -> {
            byte[] file = apk;
            boolean found = file != null && exchange.getRequestURI().getPath().equals(apkPath());
            send(exchange, found ? 200 : 404, found ? file : new byte[0]);
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addAccount(String phone, String password, String id) {
        accounts.put(phone, new String[]{password, id});
    }

    public void setRelease(int apkVersion, byte[] apk) {
        this.apkVersion = apkVersion;
        this.apk = apk;
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, Object> login(Map<String, String> query) {
        String[] account = accounts.get(String.valueOf(query.get("user")));
        if (account == null || !md5(account[0]).equals(query.get("upw"))) {
            return answer(1, "手机号或密码错误", null);
        }
        String token = new BigInteger(130, random).toString(32);
        tokens.put(account[1], token);
        Map<String, Object> data = new HashMap<>();
        data.put("token", token);
        data.put("id", account[1]);
        return answer(0, "登录成功", data);
    }

    private Map<String, Object> validate(Map<String, String> query) {
        String token = query.get("tvToken");
        boolean issued = token != null && token.equals(tokens.get(String.valueOf(query.get("userid"))));
        return issued ? answer(0, "验证成功", null) : answer(1, "登录已失效，请重新登录", null);
    }

    private Map<String, Object> version(Map<String, String> query) {
        if (apk == null || !"3".equals(query.get("type"))) {
            return answer(1, "暂无版本信息", null);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("apk_version", apkVersion);
        data.put("local_version_name", url() + apkPath());
        return answer(0, "查询成功", data);
    }

    private String apkPath() {
        return "/download/lottery-" + apkVersion + ".apk";
    }

    private static Map<String, Object> answer(int status, String message, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("message", message);
        answer.put("data", data);
        return answer;
    }

    private void json(String path, Function<Map<String, String>, Map<String, Object>> handler) {
        server.createContext(path, exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            send(exchange, 200, new Gson().toJson(handler.apply(query)).getBytes(StandardCharsets.UTF_8));
        });
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String md5(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
