/*
 * Runs HTTP calls on a four-thread background pool and hands every outcome back on the Android
 * main thread. JSON calls go from get or postJson into execute, and handleResponse reads the body
 * and unwraps the {success,message,data} envelope for a Callback. getRaw returns a whole body as
 * bytes, and download streams a body to a file with progress reports. All three paths share the
 * one OkHttpClient that init builds, so init must run before any request. Failures reach the
 * caller as a message string, not as a thrown exception.
 */
package com.melvorio.qdapp.network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 最小化 HTTP 客户端，使用 OkHttp + Gson。
 *
 * 解析服务端响应的 {success,message,data} 信封。
 */
public final class Http {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    // 小固定线程池，不需要每次都起一个线程
    private static final ExecutorService IO = Executors.newFixedThreadPool(4);
    /**
     * Every callback in this class is posted through this main-looper handler, so callers may
     * update UI directly. Posts made from one pool thread run in the order they were made.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Gson GSON = new Gson();

    /**
     * Written by init and read by pool threads; volatile makes the built client visible to them.
     * Every request path reads this field, which is why init must come first.
     */
    private static volatile OkHttpClient CLIENT;

    /** 以给定拦截器构建客户端；API 主机通过 ResilientDns 解析。 */
    public static void init(Interceptor... interceptors) {
        // Only the host of ApiClient.BASE_URL gets the racing resolver; ResilientDns sends lookups
        // for any other host to system DNS.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .dns(ResilientDns.forBaseUrl(ApiClient.BASE_URL));

        // Interceptors are added in argument order, and OkHttp runs them in that order on each
        // request. An empty argument list gives a plain client.
        for (Interceptor c : interceptors) {
            builder.addInterceptor(c);
        }
        CLIENT = builder.build();
    }

    public interface Callback {
        /**
         * 在主线程调用，恰好一次，附带解析后的 data 对象。
         * message 为 API 信封里 message 的副本（成功时可能会有信息，失败时会有错误）。
         */
        void onResult(boolean ok, String message, JsonObject data);
    }

    // ----- 二进制下载（URL 直链，无 JSON 信封） -----

    public interface RawCallback {
        /** 主线程回调：ok=true 时 bytes 为响应体；失败时 message 为错误文本。 */
        void onRaw(boolean ok, String message, byte[] bytes);
    }

    public interface DownloadCallback {
        /** 主线程回调：ok=true 时为写入磁盘的目标文件；message 为错误文本。 */
        void onComplete(boolean ok, String message, File saved);

        /** 主线程回调：进度（downloaded/total，未知时 total=-1）。 */
        void onProgress(long downloaded, long total);
    }

    /** 直接 GET 任意 URL。错误以文本形式返回。 */
    public static void getRaw(String url, RawCallback cb) {
        IO.execute(() -> {
            try (Response resp = CLIENT.newCall(new Request.Builder().url(url).get().build()).execute()) {
                if (!resp.isSuccessful()) {
                    invokeRaw(cb, false, "下载失败（HTTP " + resp.code() + "）", null);
                    return;
                }
                // The whole body is buffered in memory. A response with no body still reports
                // success, with an empty array.
                byte[] data = resp.body() != null ? resp.body().bytes() : new byte[0];
                invokeRaw(cb, true, "", data);
            } catch (IOException e) {
                invokeRaw(cb, false, "网络异常：" + e.getMessage(), null);
            }
        });
    }

    /** 将指定 URL 流式下载到 target（若存在则覆盖）。进度在主线程上报。 */
    public static void download(String url, File target, DownloadCallback cb) {
        IO.execute(() -> {
            try (Response resp = CLIENT.newCall(new Request.Builder().url(url).get().build()).execute()) {
                // An unsuccessful status returns before the target is opened, so an existing file
                // at that path is left untouched.
                if (!resp.isSuccessful() || resp.body() == null) {
                    invokeDownload(cb, false, "下载失败（HTTP " + resp.code() + "）", null);
                    return;
                }
                // contentLength is -1 when the server sends no length, and that -1 is passed to
                // onProgress as the unknown total.
                long total = resp.body().contentLength();
                long downloaded = 0;
                long lastNotch = 0;
                byte[] buf = new byte[8192];
                // Opening with append set to false truncates any existing target, so a new
                // download overwrites the file instead of extending it.
                try (InputStream in = resp.body().byteStream();
                     FileOutputStream out = new FileOutputStream(target, false)) {
                    int read;
                    while ((read = in.read(buf)) != -1) {
                        out.write(buf, 0, read);
                        downloaded += read;
                        // 约每 64KB 触发一次进度，以避免刷爆主线程。
                        if (downloaded - lastNotch >= 65536 || downloaded == total) {
                            lastNotch = downloaded;
                            // Copied into a local variable because the posted lambda can only
                            // capture an effectively final value, not the changing counter.
                            long d = downloaded;
                            MAIN.post(() -> cb.onProgress(d, total));
                        }
                    }
                }
                // This completion post and the progress posts come from the same thread through
                // the same handler, so onComplete runs after the last onProgress.
                invokeDownload(cb, true, "", target);
            } catch (IOException e) {
                // A failed read or write leaves a partial file, and it is removed so a truncated
                // file is not left at the target path.
                if (target.exists()) {
                    target.delete();
                }
                invokeDownload(cb, false, "下载失败：" + e.getMessage(), null);
            }
        });
    }

    private static void invokeDownload(final DownloadCallback cb, final boolean ok, final String message,
                                       final File saved) {
        MAIN.post(() -> cb.onComplete(ok, message, saved));
    }

    private static void invokeRaw(final RawCallback cb, final boolean ok, final String message,
                                  final byte[] bytes) {
        MAIN.post(() -> cb.onRaw(ok, message, bytes));
    }

    /** GET {@code url}。 */
    public static void get(String url, Callback cb) {
        execute(new Request.Builder().url(url).get().build(), cb);
    }

    /** POST 给定对象的 JSON 序列化结果。 */
    public static void postJson(String url, Object body, Callback cb) {
        // Gson turns the body object into JSON text, which is sent as UTF-8 with the JSON media
        // type.
        RequestBody rb = RequestBody.create(GSON.toJson(body), JSON);
        execute(new Request.Builder().url(url).post(rb).build(), cb);
    }

    private static void execute(final Request req, final Callback cb) {
        IO.execute(() -> {
            // try-with-resources closes the response after handleResponse has read the body,
            // whether parsing succeeds or fails.
            try (Response resp = CLIENT.newCall(req).execute()) {
                handleResponse(resp, cb);
            } catch (IOException e) {
                // Connection, timeout and DNS failures land here, including the
                // UnknownHostException that ResilientDns throws when no source answers.
                fail(cb, "网络异常：" + e.getMessage());
            }
        });
    }

    // 解析 API 信封并通过 cb 返回 data。
    //
    // 先判定正文是不是 JSON 对象,不是则给出可行动的提示。
    private static void handleResponse(final Response resp, final Callback cb) {
        try {
            String raw = resp.body() != null ? resp.body().string() : "";
            // 去除可能的 BOM 与首尾空白，便于判定正文是否真的是 JSON。
            String trimmed = raw;
            // String.trim only strips characters up to U+0020, so a leading byte-order mark has to
            // be removed separately. Without this, the '{' test below would reject a valid body.
            if (trimmed.startsWith("\uFEFF")) {
                trimmed = trimmed.substring(1);
            }
            trimmed = trimmed.trim();

            if (trimmed.isEmpty()) {
                fail(cb, "服务器返回空响应（HTTP " + resp.code() + "）");
                return;
            }
            // 任何情况下都先判定正文形态：非 '{' 开头（含 '<' 的 HTML 错误页）
            // 一律视作非 JSON,避免 JsonParser 抛出晦涩的类型错误。
            if (trimmed.charAt(0) != '{') {
                // A leading '<' marks an HTML page and is labelled as a web page. Anything else
                // that is not an object, such as a bare array starting with '[', is labelled as
                // non-JSON content.
                String kind = (trimmed.charAt(0) == '<') ? "网页" : "非 JSON 内容";
                fail(cb, "服务器返回" + kind + "（HTTP " + resp.code() + "），请检查接口地址");
                return;
            }

            // A leading '{' does not prove the text is valid JSON. Malformed text after the brace
            // throws here and is caught below.
            JsonElement root = JsonParser.parseString(trimmed);
            if (!root.isJsonObject()) {
                fail(cb, "服务器响应不是 JSON 对象（HTTP " + resp.code() + "）");
                return;
            }
            JsonObject obj = root.getAsJsonObject();
            // A success field holding JSON null is treated the same as a missing one.
            if (!obj.has("success") || obj.get("success").isJsonNull()) {
                fail(cb, "服务器响应缺少 success 字段（HTTP " + resp.code() + "）");
                return;
            }

            boolean ok = obj.get("success").getAsBoolean();
            String message = obj.has("message") && !obj.get("message").isJsonNull()
                    ? obj.get("message").getAsString() : "";
            // A missing, null or non-object data field becomes an empty object, so onResult always
            // receives a non-null data.
            JsonObject data = obj.has("data") && obj.get("data").isJsonObject()
                    ? obj.getAsJsonObject("data") : new JsonObject();
            // For example, {"success":false} with status 500 reaches the caller as 请求失败（HTTP 500）
            // rather than an empty message.
            if (!ok && message.isEmpty()) {
                message = "请求失败（HTTP " + resp.code() + "）";
            }
            invoke(cb, ok, message, data);
        } catch (Exception e) {
            // Any other parse or type error ends here with the invalid-JSON text, for example
            // malformed JSON after the opening brace or a message field that is an object.
            fail(cb, "服务器 JSON 格式无效（HTTP " + resp.code() + "）");
        }
    }

    /**
     * A failure always carries an empty data object, which keeps the non-null data rule of the
     * success path.
     */
    private static void fail(final Callback cb, final String message) {
        invoke(cb, false, message, new JsonObject());
    }

    private static void invoke(final Callback cb, final boolean ok,
                               final String message, final JsonObject data) {
        MAIN.post(() -> cb.onResult(ok, message, data));
    }
}
