/*
 * Wraps each backend endpoint in a static method that builds the URL from ApiClient.BASE_URL,
 * sends a GET or a JSON POST through Http, and hands the result to the caller's Http.Callback. The
 * one piece of shared state is the static SessionManager. init must run first, login writes the
 * returned token into it, and logout clears it. Query strings are added by withQuery, and update
 * download links are made absolute by resolveApiPath. decodeAvatarFromMe turns the base64 avatar
 * in a /me response into a Bitmap and reports each failure stage through its own callback.
 */
package com.melvorio.qdapp.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melvorio.qdapp.auth.SessionManager;

import java.io.File;

public final class Api {

    /**
     * Null until init runs; login reports a failure and logout skips the local clear in that case,
     * so calls made before init do not throw here.
     */
    private static SessionManager session;

    /**
     * Replaces any earlier SessionManager, so calling it again builds a fresh one from the given
     * context.
     */
    public static void init(Context ctx) {
        session = new SessionManager(ctx);
    }

    public static SessionManager session() {
        return session;
    }

    // ---------------- captcha 验证码 ----------------

    public static void fetchCaptcha(Http.Callback cb) {
        Http.get(ApiClient.BASE_URL + "api/v1/frontend/captcha", cb);
    }

    // ---------------- auth 注册 / 登录 ----------------

    public static void register(String username, String password, String confirm,
                                String captchaToken, String captchaAnswer, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        body.addProperty("confirm_password", confirm);
        body.addProperty("captcha_token", captchaToken);
        body.addProperty("captcha_answer", captchaAnswer);

        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/register", body, cb);
    }

    public static void login(String username, String password, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        // The wrapped callback only steps in on success: a failed response reaches cb unchanged,
        // while a success is turned into a failure when the session store is missing, the token is
        // absent, or the saved session cannot be read back.
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/login", body, (ok, message, data) -> {
            if (ok) {
                if (session == null) {
                    cb.onResult(false, "登录凭证存储尚未初始化，请重启 APP 后重试", new JsonObject());
                    return;
                }
                // Missing or JSON-null fields fall back to "" and 0, so an absent expiry still
                // allows the login, but an absent token is rejected just below.
                String token = data.has("session_token") && !data.get("session_token").isJsonNull()
                        ? data.get("session_token").getAsString() : "";
                String expiresAt = data.has("expires_at") && !data.get("expires_at").isJsonNull()
                        ? data.get("expires_at").getAsString() : "";
                long expiresIn = data.has("expires_in") && !data.get("expires_in").isJsonNull()
                        ? data.get("expires_in").getAsLong() : 0L;
                // A success without a token is reported as a failure with an empty data object,
                // and nothing is written to the session.
                if (token.isEmpty()) {
                    cb.onResult(false, "登录接口未返回 session_token，请检查服务器部署版本", new JsonObject());
                    return;
                }
                session.save(token, username, expiresAt, expiresIn);
                // Reads the session back after saving, so a store that did not keep the token
                // yields a failure instead of a success.
                if (!session.hasSession()) {
                    cb.onResult(false, "登录凭证无法写入本机安全存储，请重启 APP 或清除应用数据后重试", new JsonObject());
                    return;
                }
            }
            // Reached for a failed response and for a success whose session was saved; the
            // server's message and data are forwarded as received.
            cb.onResult(ok, message, data);
        });
    }

    public static void fetchMe(Http.Callback cb) {
        Http.get(ApiClient.BASE_URL + "api/v1/frontend/me", cb);
    }

    public static void checkSessionStatus(Http.Callback cb) {
        Http.get(ApiClient.BASE_URL + "api/v1/frontend/session/status", cb);
    }

    public static void fetchFeatureFlags(Http.Callback cb) {
        Http.get(ApiClient.BASE_URL + "api/v1/frontend/features", cb);
    }

    public static void checkAppUpdate(int currentVersionCode, Http.Callback cb) {
        // Negative version codes are sent as 0, e.g. -1 becomes version_code=0.
        Http.get(withQuery("api/v1/frontend/app-update/check",
                "version_code=" + Math.max(0, currentVersionCode)), cb);
    }

    public static void downloadAppUpdate(JsonObject update, File target,
                                         Http.DownloadCallback cb) {
        // 服务端返回相对路径时按 API 基地址补成绝对地址。
        String relative = update != null && update.has("download_url") && !update.get("download_url").isJsonNull()
                ? update.get("download_url").getAsString() : "";
        // Absolute http or https links are used as given; anything else, such as "files/app.apk",
        // is appended to BASE_URL by resolveApiPath.
        String url = relative.startsWith("http://") || relative.startsWith("https://")
                ? relative : resolveApiPath(relative);
        Http.download(url, target, cb);
    }

    private static String withQuery(String endpoint, String query) {
        String base = ApiClient.BASE_URL + endpoint;
        return base + (base.contains("?") ? "&" : "?") + query;
    }

    private static String resolveApiPath(String path) {
        String base = ApiClient.BASE_URL;
        String finalPath = base.contains("?") && path.contains("?")
                ? path.replaceFirst("\\?", "&") : path;
        return base + finalPath;
    }

    public static void fetchPackages(Http.Callback cb) {
        Http.get(ApiClient.BASE_URL + "api/v1/frontend/packages", cb);
    }

    public static void fetchPaymentOrders(Http.Callback cb) {
        Http.get(ApiClient.BASE_URL + "api/v1/frontend/purchase/orders", cb);
    }

    public static void fetchThreadWarehouse(Http.Callback cb) {
        Http.get(ApiClient.BASE_URL + "api/v1/frontend/thread-warehouse", cb);
    }

    public static void fetchCloudWindows(Http.Callback cb) {
        Http.get(ApiClient.BASE_URL + "api/v1/frontend/cloud-window", cb);
    }

    public static void fetchCloudRewardLedger(Http.Callback cb) {
        // The ledger query is fixed at 100 entries and written inline rather than built through
        // withQuery.
        Http.get(ApiClient.BASE_URL + "api/v1/frontend/cloud-reward-ledger?limit=100", cb);
    }

    public static void fetchLeaderboard(Http.Callback cb) {
        Http.get(ApiClient.BASE_URL + "api/v1/frontend/leaderboard", cb);
    }

    public static void addCloudWindows(String project, String warehouseId, int quantity, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("project", project);
        body.addProperty("warehouse_id", warehouseId);
        // Quantities below 1 are raised to 1, so 0 or -3 asks for one window.
        body.addProperty("quantity", Math.max(1, quantity));
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/cloud-window/add", body, cb);
    }

    public static void tickCloudWindow(String yunId, String warehouseId, long usedSeconds, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("yun_id", yunId);
        body.addProperty("warehouse_id", warehouseId);
        // Negative durations are sent as 0; heartbeatCloudWindow applies the same clamp.
        body.addProperty("used_seconds", Math.max(0L, usedSeconds));
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/cloud-window/tick", body, cb);
    }

    public static void heartbeatCloudWindow(String yunId, String warehouseId, long usedSeconds, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("yun_id", yunId);
        body.addProperty("warehouse_id", warehouseId);
        body.addProperty("used_seconds", Math.max(0L, usedSeconds));
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/cloud-window/heartbeat", body, cb);
    }

    public static void heartbeatCloudWindows(JsonArray items, Http.Callback cb) {
        // 多个云窗的心跳合并为一次批量请求。
        JsonObject body = new JsonObject();
        // A null list is sent as an empty items array rather than leaving the field out.
        body.add("items", items != null ? items : new JsonArray());
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/cloud-window/heartbeat-batch", body, cb);
    }

    public static void updateCloudWindowState(String yunId, String warehouseId, String state, long usedSeconds, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("yun_id", yunId);
        body.addProperty("warehouse_id", warehouseId);
        body.addProperty("state", state);
        body.addProperty("used_seconds", usedSeconds);
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/cloud-window/state", body, cb);
    }

    public static void submitRealName(String realName, String idCard, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("real_name", realName);
        body.addProperty("id_card", idCard);
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/real-name", body, cb);
    }

    public static void fetchWithdrawAccount(Http.Callback cb) {
        Http.get(ApiClient.BASE_URL + "api/v1/frontend/withdraw-account", cb);
    }

    public static void fetchUsdtCnyRate(Http.Callback cb) {
        Http.get(ApiClient.BASE_URL + "api/v1/frontend/exchange-rate", cb);
    }

    public static void saveWithdrawAccount(String address, String okxUid, String binanceUid, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("address", address);
        body.addProperty("okx_uid", okxUid);
        body.addProperty("binance_uid", binanceUid);
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/withdraw-account", body, cb);
    }

    /**
     * Posts to the same withdraw-account endpoint as saveWithdrawAccount, but with binding_type,
     * name and account fields instead of an address and exchange UIDs.
     */
    public static void saveWithdrawalBinding(String bindingType, String name, String account, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("binding_type", bindingType);
        body.addProperty("name", name);
        body.addProperty("account", account);
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/withdraw-account", body, cb);
    }

    public static void savePreferredWithdrawalMethod(String withdrawalMethod, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("withdrawal_method", withdrawalMethod);
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/withdraw-account/preferred-method", body, cb);
    }

    public static void submitWithdrawal(String amount, String withdrawalMethod, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("amount", amount);
        body.addProperty("withdrawal_method", withdrawalMethod);
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/withdraw", body, cb);
    }

    public static void fetchWithdrawalRecords(Http.Callback cb) {
        Http.get(ApiClient.BASE_URL + "api/v1/frontend/withdrawals", cb);
    }

    public static void redeemCardKey(String cardKey, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("card_key", cardKey);
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/card-key/redeem", body, cb);
    }

    public static void purchaseWithBalance(int shelfNo, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("shelf_no", shelfNo);
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/purchase/balance", body, cb);
    }

    public static void createUsdtPurchase(int shelfNo, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("shelf_no", shelfNo);
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/purchase/usdt", body, cb);
    }

    public static void createInternalUsdtPurchase(int shelfNo, String platform, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("shelf_no", shelfNo);
        body.addProperty("platform", platform);
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/purchase/internal-usdt", body, cb);
    }

    public static void submitPassphrasePurchase(int shelfNo, String passphrase, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("shelf_no", shelfNo);
        body.addProperty("passphrase", passphrase);
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/purchase/passphrase", body, cb);
    }

    public static void fetchPassphrasePurchaseStatus(long orderId, Http.Callback cb) {
        // Negative order ids are sent as 0.
        Http.get(withQuery("api/v1/frontend/purchase/passphrase/status",
                "order_id=" + Math.max(0L, orderId)), cb);
    }

    public static void fetchUserMessages(Http.Callback cb) {
        Http.get(ApiClient.BASE_URL + "api/v1/frontend/messages", cb);
    }

    public static void fetchUserMessage(long messageId, Http.Callback cb) {
        // The same path is used by fetchUserMessages without a query; here message_id is added and
        // negative ids are sent as 0.
        Http.get(withQuery("api/v1/frontend/messages",
                "message_id=" + Math.max(0L, messageId)), cb);
    }

    public static void markUserMessageRead(long messageId, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("message_id", Math.max(0L, messageId));
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/messages/read", body, cb);
    }

    public static void fetchUsdtPurchaseStatus(String orderNo, Http.Callback cb) {
        // Uri.encode escapes the order number so characters such as "&" or spaces cannot break the
        // query string.
        Http.get(withQuery("api/v1/frontend/purchase/usdt/status",
                "order_no=" + Uri.encode(orderNo)), cb);
    }

    public static void cancelUsdtPurchase(String orderNo, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("order_no", orderNo);
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/purchase/usdt/cancel", body, cb);
    }

    public static void fetchInternalUsdtPurchaseStatus(String orderNo, Http.Callback cb) {
        Http.get(withQuery("api/v1/frontend/purchase/internal-usdt/status",
                "order_no=" + Uri.encode(orderNo)), cb);
    }

    public static void cancelInternalUsdtPurchase(String orderNo, Http.Callback cb) {
        JsonObject body = new JsonObject();
        body.addProperty("order_no", orderNo);
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/purchase/internal-usdt/cancel", body, cb);
    }

    /* -------- 头像解码工具：从 /me 响应里取出 avatar_b64 字段并解码成 Bitmap --------
       值可能带 data:...;base64, 前缀，解码前先剥离。 */

    /** 头像解码回调：失败时 bitmap 为 null，errorMsg 说明原因。 */
    public interface AvatarCallback {
        void onResult(boolean ok, String errorMsg, Bitmap bitmap);
    }

    /**
     * Checks run in order: null data, missing or null avatar_b64, empty payload after prefix
     * removal, base64 error, zero bytes, then an undecodable image. Each stops with its own
     * message and a null bitmap, and only a fully decoded image reports ok with an empty message.
     */
    public static void decodeAvatarFromMe(JsonObject data, AvatarCallback cb) {
        if (data == null) {
            cb.onResult(false, "/me 响应为空", null);
            return;
        }
        if (!data.has("avatar_b64") || data.get("avatar_b64").isJsonNull()) {
            cb.onResult(false, "/me 未返回 avatar_b64 字段", null);
            return;
        }
        String b64 = data.get("avatar_b64").getAsString();
        // 兼容：可能带 data:image/png;base64, 前缀；剥离后再解码
        int comma = b64.indexOf(',');
        // Strips only when the value starts with "data:" and has a comma, so
        // "data:image/png;base64,AAAA" becomes "AAAA" while a bare payload is kept whole.
        if (b64.startsWith("data:") && comma >= 0) {
            b64 = b64.substring(comma + 1);
        }
        if (b64.isEmpty()) {
            cb.onResult(false, "avatar_b64 为空字符串", null);
            return;
        }
        try {
            // Android's Base64.decode throws IllegalArgumentException on malformed input, which
            // the catch below turns into a failure result.
            byte[] png = Base64.decode(b64, Base64.DEFAULT);
            if (png.length == 0) {
                cb.onResult(false, "Base64 解码后字节数为 0", null);
                return;
            }
            // decodeByteArray returns null rather than throwing when the bytes are not a
            // recognised image.
            Bitmap bmp = BitmapFactory.decodeByteArray(png, 0, png.length);
            if (bmp == null) {
                // Adds the leading bytes in hex so the message shows what was actually received.
                cb.onResult(false, "PNG 解码失败（前 16 字节：" + headHex(png) + "）", null);
                return;
            }
            cb.onResult(true, "", bmp);
        } catch (IllegalArgumentException ex) {
            cb.onResult(false, "Base64 解码异常：" + ex.getMessage(), null);
        }
    }

    /**
     * Formats at most the first 16 bytes as uppercase hex pairs separated by spaces; the mask
     * turns each signed byte into 0 to 255 first, so bytes 0x89 0x50 give "89 50".
     */
    private static String headHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        int n = Math.min(bytes.length, 16);
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02X ", bytes[i] & 0xFF));
        }
        return sb.toString().trim();
    }

    /** 注销：调后端 /logout，然后无论结果如何都清除本地登录凭证。 */
    public static void logout(Http.Callback cb) {
        Http.postJson(ApiClient.BASE_URL + "api/v1/frontend/logout", new JsonObject(), (ok, message, data) -> {
            // The local clear runs whether or not the server call succeeded, and is skipped only
            // if init never ran.
            if (session != null) {
                session.clear();
            }
            cb.onResult(ok, message, data);
        });
    }
}
