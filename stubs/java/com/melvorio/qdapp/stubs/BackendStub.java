/*
 * Requests are routed by method plus the path after the prefix, and a non-empty body must parse as
 * a JSON object. Captcha, register and login need no session, while every other route first looks
 * up the Bearer token in the session map and answers 401 without it. Calls therefore follow an
 * order: a captcha token is fetched and then used up by one register attempt, login hands out the
 * token, and a passphrase order reports fulfilled only after deliver() fills it. The maps and the
 * order counter are shared across requests, and dispatch, captchaAnswer and deliver all hold the
 * instance lock. Rejections are sent as HTTP 200 with success false; only an unknown prefix, a
 * non-object body or a missing session get another status.
 */
package com.melvorio.qdapp.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the app's backend, a sign-in, billing and business server that cannot be had here.
 * It answers the paths that Api calls under api/v1/frontend/ in the {success, message, data}
 * envelope, with its state in memory. Nothing is paid or delivered by itself: an operator (a run
 * or a test) delivers a passphrase order with deliver(). Runs inside Robolectric, whose graphics
 * draw the captcha and avatar PNGs.
 *
 * Settings (system properties): qdapp.stub.balance, a new account's balance in U (default 100);
 * qdapp.stub.rate, the USDT/CNY rate (default 7.2).
 */
public class BackendStub extends Dispatcher {
    private static final String PREFIX = "/api/v1/frontend/";
    private static final char[] CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
    private static final long SESSION_SECONDS = 7 * 24 * 3600;

    private final double newAccountBalance = Double.parseDouble(System.getProperty("qdapp.stub.balance", "100"));
    private final double rate = Double.parseDouble(System.getProperty("qdapp.stub.rate", "7.2"));
    private final SecureRandom random = new SecureRandom();
    /** Captcha token to its answer; a token serves one register attempt. */
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    /** Session token to its account; logout removes it. */
    private final Map<String, Account> sessions = new HashMap<>();
    /** Passphrase order id to its delivery, "" until the operator delivers. */
    private final Map<Long, String> orders = new HashMap<>();
    private long lastOrderId;

    private static final class Account {
        final String password;
        final JsonObject me = new JsonObject();
        final JsonObject binding = new JsonObject();
        final JsonArray withdrawals = new JsonArray();

        Account(String username, String password, double balance) {
            this.password = password;
            me.addProperty("username", username);
            me.addProperty("balance", balance);
            me.addProperty("real_name_verified", false);
            me.addProperty("real_name", "");
            me.addProperty("id_card", "");
            for (String key : new String[] {"address", "okx_uid", "binance_uid", "alipay_name",
                    "alipay_account", "preferred_withdrawal_method"}) {
                binding.addProperty(key, "");
            }
        }
    }

    /** Serves the dispatcher on 127.0.0.1 and points the app at it with qdapp.api_base_url. */
    public static MockWebServer serve(Dispatcher dispatcher) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(dispatcher);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The IP, not the "localhost" of server.url(): OkHttp asks no resolver for an IP.
        System.setProperty("qdapp.api_base_url", "http://127.0.0.1:" + server.getPort() + "/");
        return server;
    }

    /** The answer drawn for a captcha token, which a run or test cannot read back from the PNG. */
    public synchronized String captchaAnswer(String token) {
        return captchas.get(token);
    }

    /** The operator's delivery of a passphrase order; status reports it from then on. */
    public synchronized void deliver(long orderId, String content) {
        if (!orders.containsKey(orderId)) throw new IllegalArgumentException("no order " + orderId);
        orders.put(orderId, content);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (url == null || !url.encodedPath().startsWith(PREFIX)) {
            return reply(404, false, "接口不存在", new JsonObject());
        }
        String route = request.getMethod() + " " + url.encodedPath().substring(PREFIX.length());
        JsonObject body = new JsonObject();
        String raw = request.getBody().clone().readUtf8();
        if (!raw.isEmpty()) {
            JsonElement parsed = JsonParser.parseString(raw);
            if (!parsed.isJsonObject()) return reply(400, false, "请求体不是 JSON 对象", new JsonObject());
            body = parsed.getAsJsonObject();
        }
        switch (route) {
            case "GET captcha":
                return captcha();
            case "POST register":
                return register(body);
            case "POST login":
                return login(body);
            default:
        }
        String auth = request.getHeader("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        Account account = sessions.get(token);
        if (account == null) return reply(401, false, "登录状态已失效，请重新登录", new JsonObject());
        switch (route) {
            case "POST logout":
                sessions.remove(token);
                return ok("已退出登录", new JsonObject());
            case "GET me":
                JsonObject me = account.me.deepCopy();
                me.addProperty("avatar_b64", "data:image/png;base64," + png(32, 32, null));
                return ok("", me);
            case "POST real-name":
                return realName(account, body);
            case "GET withdraw-account":
                return ok("", account.binding.deepCopy());
            case "POST withdraw-account":
                return saveBinding(account, body);
            case "POST withdraw-account/preferred-method":
                account.binding.addProperty("preferred_withdrawal_method", text(body, "withdrawal_method"));
                return ok("已保存", account.binding.deepCopy());
            case "GET exchange-rate":
                JsonObject data = new JsonObject();
                data.addProperty("rate", rate);
                return ok("", data);
            case "POST withdraw":
                return withdraw(account, body);
            case "GET withdrawals":
                JsonObject records = new JsonObject();
                records.add("records", account.withdrawals.deepCopy());
                return ok("", records);
            case "POST purchase/passphrase":
                return passphraseOrder(body);
            case "GET purchase/passphrase/status":
                return passphraseStatus(url.queryParameter("order_id"));
            default:
                // Any other call succeeds and shows what reached the server.
                JsonObject echo = body.deepCopy();
                for (String name : url.queryParameterNames()) echo.addProperty(name, url.queryParameter(name));
                return ok("", echo);
        }
    }

    private MockResponse captcha() {
        char[] code = new char[4];
        for (int i = 0; i < code.length; i++) code[i] = CODE_CHARS[random.nextInt(CODE_CHARS.length)];
        String token = UUID.randomUUID().toString();
        captchas.put(token, new String(code));
        JsonObject data = new JsonObject();
        data.addProperty("captcha_token", token);
        data.addProperty("image", "data:image/png;base64," + png(120, 45, new String(code)));
        return ok("", data);
    }

    private MockResponse register(JsonObject body) {
        String answer = captchas.remove(text(body, "captcha_token"));
        if (answer == null || !answer.equalsIgnoreCase(text(body, "captcha_answer"))) {
            return fail("验证码错误或已失效");
        }
        String username = text(body, "username");
        if (username.isEmpty() || accounts.containsKey(username)) return fail("用户名不可用");
        String password = text(body, "password");
        if (password.isEmpty() || !password.equals(text(body, "confirm_password"))) {
            return fail("两次输入的密码不一致");
        }
        accounts.put(username, new Account(username, password, newAccountBalance));
        return ok("注册成功", new JsonObject());
    }

    private MockResponse login(JsonObject body) {
        Account account = accounts.get(text(body, "username"));
        if (account == null || !account.password.equals(text(body, "password"))) {
            return fail("用户名或密码错误");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        JsonObject data = new JsonObject();
        data.addProperty("session_token", token);
        data.addProperty("expires_in", SESSION_SECONDS);
        data.addProperty("expires_at", format.format(new Date(System.currentTimeMillis() + SESSION_SECONDS * 1000)));
        return ok("登录成功", data);
    }

    private MockResponse realName(Account account, JsonObject body) {
        String name = text(body, "real_name");
        String idCard = text(body, "id_card");
        if (name.isEmpty() || idCard.isEmpty()) return fail("请填写姓名和身份证号");
        account.me.addProperty("real_name_verified", true);
        account.me.addProperty("real_name", name);
        account.me.addProperty("id_card", idCard);
        return ok("实名认证成功", new JsonObject());
    }

    /** Takes both body forms that Api sends: the three crypto fields, or an Alipay binding. */
    private MockResponse saveBinding(Account account, JsonObject body) {
        if (body.has("binding_type")) {
            if (!"ALIPAY".equals(text(body, "binding_type"))) return fail("不支持的绑定类型");
            account.binding.addProperty("alipay_name", text(body, "name"));
            account.binding.addProperty("alipay_account", text(body, "account"));
        } else {
            for (String key : new String[] {"address", "okx_uid", "binance_uid"}) {
                account.binding.addProperty(key, text(body, key));
            }
        }
        return ok("已保存", account.binding.deepCopy());
    }

    private MockResponse withdraw(Account account, JsonObject body) {
        double amount;
        try {
            amount = Double.parseDouble(text(body, "amount"));
        } catch (NumberFormatException e) {
            return fail("提现金额无效");
        }
        double balance = account.me.get("balance").getAsDouble();
        if (amount < 15) return fail("最低提现金额为 15 U");
        if (amount > balance) return fail("提现金额不能超过可提现余额");
        String method = text(body, "withdrawal_method");
        JsonObject b = account.binding;
        String destination;
        switch (method) {
            case "USDT_TRC20": destination = text(b, "address"); break;
            case "INTERNAL_OKX": destination = text(b, "okx_uid"); break;
            case "INTERNAL_BINANCE": destination = text(b, "binance_uid"); break;
            case "ALIPAY":
                destination = text(b, "alipay_name").isEmpty() ? "" : text(b, "alipay_account");
                break;
            default: destination = "";
        }
        if (destination.isEmpty()) return fail("收款方式未绑定");
        account.me.addProperty("balance", balance - amount);
        JsonObject record = new JsonObject();
        record.addProperty("amount", text(body, "amount"));
        record.addProperty("withdrawal_method", method);
        record.addProperty("destination", destination);
        record.addProperty("status", "pending");
        account.withdrawals.add(record);
        return ok("提现申请已提交，等待审核", record.deepCopy());
    }

    private MockResponse passphraseOrder(JsonObject body) {
        if (!body.has("shelf_no") || body.get("shelf_no").getAsInt() < 1 || text(body, "passphrase").isEmpty()) {
            return fail("套餐或口令无效");
        }
        long orderId = ++lastOrderId;
        orders.put(orderId, "");
        JsonObject data = new JsonObject();
        data.addProperty("order_id", orderId);
        return ok("口令已提交", data);
    }

    private MockResponse passphraseStatus(String orderIdText) {
        long orderId;
        try {
            orderId = Long.parseLong(orderIdText);
        } catch (NumberFormatException e) {
            return fail("订单不存在");
        }
        String content = orders.get(orderId);
        if (content == null) return fail("订单不存在");
        JsonObject data = new JsonObject();
        data.addProperty("order_id", orderId);
        data.addProperty("fulfilled", !content.isEmpty());
        if (!content.isEmpty()) data.addProperty("content", content);
        return ok("", data);
    }

    /** A PNG of the given size: the code in light text on dark blue, or a plain avatar disc. */
    private static String png(int width, int height, String code) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (code == null) {
            paint.setColor(0xFF4F83F1);
            canvas.drawCircle(width / 2f, height / 2f, width / 2f, paint);
        } else {
            canvas.drawColor(0xFF1E2B4F);
            paint.setColor(0xFFFCD34D);
            paint.setTextSize(height * 0.7f);
            canvas.drawText(code, width * 0.1f, height * 0.75f, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString().trim() : "";
    }

    private static MockResponse ok(String message, JsonObject data) {
        return reply(200, true, message, data);
    }

    private static MockResponse fail(String message) {
        return reply(200, false, message, new JsonObject());
    }

    private static MockResponse reply(int code, boolean success, String message, JsonObject data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("success", success);
        envelope.addProperty("message", message);
        envelope.add("data", data);
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(envelope.toString());
    }
}
