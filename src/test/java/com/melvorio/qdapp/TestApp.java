package com.melvorio.qdapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvorio.qdapp.network.Api;
import com.melvorio.qdapp.network.ApiClient;
import com.melvorio.qdapp.network.Http;
import com.melvorio.qdapp.stubs.BackendStub;

import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Drives the app in tests. One server on 127.0.0.1 serves every test: the backend stand-in, unless
 * a test has queued a reply of its own shape. It starts in @BeforeClass, before Robolectric creates
 * QdApplication, because the app reads its API base once.
 */
public final class TestApp {
    public static final String USERNAME = "tester01";
    public static final String PASSWORD = "password01";
    public static BackendStub backend;
    private static boolean started;
    private static boolean registered;
    private static final Queue<MockResponse> SHAPED = new ConcurrentLinkedQueue<>();
    private static final List<RecordedRequest> REQUESTS = new CopyOnWriteArrayList<>();

    private TestApp() {}

    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        BackendStub.serve(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                REQUESTS.add(request);
                MockResponse reply = SHAPED.poll();
                return reply != null ? reply : backend.dispatch(request);
            }
        });
    }

    /** For @Before: a fresh stand-in, and frames only as the clock moves (the particles never stop). */
    public static void reset() {
        backend = new BackendStub();
        registered = false;
        SHAPED.clear();
        REQUESTS.clear();
        ShadowChoreographer.setPaused(true);
    }

    public static void enqueue(int code, String body) {
        SHAPED.add(new MockResponse().setResponseCode(code).setBody(body));
    }

    public static void enqueue(MockResponse response) {
        SHAPED.add(response);
    }

    /** The requests that reached api/v1/frontend/{route}. */
    public static List<RecordedRequest> sent(String route) {
        List<RecordedRequest> matching = new ArrayList<>();
        for (RecordedRequest r : REQUESTS) {
            if (r.getRequestUrl().encodedPath().equals("/api/v1/frontend/" + route)) matching.add(r);
        }
        return matching;
    }

    /** The body of the last request to api/v1/frontend/{route}. */
    public static JsonObject lastBody(String route) {
        List<RecordedRequest> matching = sent(route);
        return body(matching.get(matching.size() - 1));
    }

    public static List<RecordedRequest> sent() {
        return REQUESTS;
    }

    public static JsonObject body(RecordedRequest request) {
        return JsonParser.parseString(request.getBody().clone().readUtf8()).getAsJsonObject();
    }

    /**
     * Runs the main looper, a frame (15 ms) at a time, until no request is in flight. Time must
     * move: a layout pass holds back the looper's other messages until the next frame.
     */
    public static void settle() throws Exception {
        Field field = Http.class.getDeclaredField("IO");
        field.setAccessible(true);
        ThreadPoolExecutor io = (ThreadPoolExecutor) field.get(null);
        long deadline = System.currentTimeMillis() + 10_000;
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
            quiet = io.getActiveCount() == 0 && io.getQueue().isEmpty() ? quiet + 1 : 0;
            assertTrue("requests still running", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** Registers the test account on the stand-in (once per test) and logs in through Api. */
    public static void signIn() throws Exception {
        if (!registered) {
            OkHttpClient http = new OkHttpClient();
            String base = ApiClient.BASE_URL + "api/v1/frontend/";
            JsonObject captcha;
            try (Response r = http.newCall(new Request.Builder().url(base + "captcha").build()).execute()) {
                captcha = JsonParser.parseString(r.body().string()).getAsJsonObject().getAsJsonObject("data");
            }
            String token = captcha.get("captcha_token").getAsString();
            JsonObject form = new JsonObject();
            form.addProperty("username", USERNAME);
            form.addProperty("password", PASSWORD);
            form.addProperty("confirm_password", PASSWORD);
            form.addProperty("captcha_token", token);
            form.addProperty("captcha_answer", backend.captchaAnswer(token));
            RequestBody json = RequestBody.create(form.toString(), MediaType.get("application/json"));
            http.newCall(new Request.Builder().url(base + "register").post(json).build()).execute().close();
            registered = true;
        }
        Api.login(USERNAME, PASSWORD, (ok, message, data) -> assertTrue(message, ok));
        settle();
    }

    /** The first view of the type whose text is the given one. */
    public static <T extends TextView> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && text.contentEquals(((TextView) root).getText())) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The views of the type, in layout order. */
    public static <T extends View> List<T> all(View root, Class<T> type, List<T> into) {
        if (type.isInstance(root)) into.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) all(group.getChildAt(i), type, into);
        }
        return into;
    }
}
