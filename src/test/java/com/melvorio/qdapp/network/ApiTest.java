package com.melvorio.qdapp.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.melvorio.qdapp.TestApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private interface Call { void send(Http.Callback cb); }

    @BeforeClass public static void server() throws Exception { TestApp.start(); }
    @Before public void reset() { TestApp.reset(); }

    @Test
    public void eachCallSendsItsMethodPathQueryAndBodyAsWritten() throws Exception {
        TestApp.signIn();
        Object[][] calls = {
                {(Call) Api::fetchMe, "GET me", ""},
                {(Call) Api::checkSessionStatus, "GET session/status", ""},
                {(Call) Api::fetchFeatureFlags, "GET features", ""},
                {(Call) cb -> Api.checkAppUpdate(-3, cb), "GET app-update/check?version_code=0", ""},
                {(Call) Api::fetchPackages, "GET packages", ""},
                {(Call) Api::fetchPaymentOrders, "GET purchase/orders", ""},
                {(Call) cb -> Api.purchaseWithBalance(2, cb), "POST purchase/balance", "{\"shelf_no\":2}"},
                {(Call) cb -> Api.createUsdtPurchase(2, cb), "POST purchase/usdt", "{\"shelf_no\":2}"},
                {(Call) cb -> Api.createInternalUsdtPurchase(2, "OKX", cb), "POST purchase/internal-usdt",
                        "{\"shelf_no\":2,\"platform\":\"OKX\"}"},
                {(Call) cb -> Api.fetchUsdtPurchaseStatus("A&B=1 ", cb), "GET purchase/usdt/status?order_no=A%26B%3D1%20", ""},
                {(Call) cb -> Api.cancelUsdtPurchase("A1", cb), "POST purchase/usdt/cancel", "{\"order_no\":\"A1\"}"},
                {(Call) cb -> Api.fetchInternalUsdtPurchaseStatus("B/2", cb),
                        "GET purchase/internal-usdt/status?order_no=B%2F2", ""},
                {(Call) cb -> Api.cancelInternalUsdtPurchase("B2", cb), "POST purchase/internal-usdt/cancel",
                        "{\"order_no\":\"B2\"}"},
                {(Call) cb -> Api.redeemCardKey("K-1", cb), "POST card-key/redeem", "{\"card_key\":\"K-1\"}"},
                {(Call) Api::fetchCloudWindows, "GET cloud-window", ""},
                {(Call) cb -> Api.addCloudWindows("p", "w1", 0, cb), "POST cloud-window/add",
                        "{\"project\":\"p\",\"warehouse_id\":\"w1\",\"quantity\":1}"},
                {(Call) cb -> Api.tickCloudWindow("y", "w", -5, cb), "POST cloud-window/tick",
                        "{\"yun_id\":\"y\",\"warehouse_id\":\"w\",\"used_seconds\":0}"},
                {(Call) cb -> Api.heartbeatCloudWindow("y", "w", -5, cb), "POST cloud-window/heartbeat",
                        "{\"yun_id\":\"y\",\"warehouse_id\":\"w\",\"used_seconds\":0}"},
                {(Call) cb -> Api.heartbeatCloudWindows(null, cb), "POST cloud-window/heartbeat-batch", "{\"items\":[]}"},
                {(Call) cb -> Api.updateCloudWindowState("y", "w", "RUNNING", 7, cb), "POST cloud-window/state",
                        "{\"yun_id\":\"y\",\"warehouse_id\":\"w\",\"state\":\"RUNNING\",\"used_seconds\":7}"},
                {(Call) Api::fetchCloudRewardLedger, "GET cloud-reward-ledger?limit=100", ""},
                {(Call) Api::fetchThreadWarehouse, "GET thread-warehouse", ""},
                {(Call) Api::fetchLeaderboard, "GET leaderboard", ""},
                {(Call) Api::fetchUserMessages, "GET messages", ""},
                {(Call) cb -> Api.fetchUserMessage(-1, cb), "GET messages?message_id=0", ""},
                {(Call) cb -> Api.markUserMessageRead(-2, cb), "POST messages/read", "{\"message_id\":0}"},
                {(Call) Api::fetchWithdrawalRecords, "GET withdrawals", ""},
        };
        for (Object[] call : calls) {
            int before = TestApp.sent().size();
            List<Boolean> answers = new ArrayList<>();
            ((Call) call[0]).send((ok, message, data) -> answers.add(ok));
            TestApp.settle();
            RecordedRequest request = TestApp.sent().get(before);
            assertEquals(call[1], request.getMethod() + " " + request.getPath().substring("/api/v1/frontend/".length()));
            assertEquals((String) call[1], call[2], request.getBody().clone().readUtf8());
            assertEquals((String) call[1], List.of(true), answers);
        }
    }

    @Test
    public void logoutClearsTheSessionWhateverTheServerSays() throws Exception {
        TestApp.signIn();
        TestApp.enqueue(500, "{\"success\":false,\"message\":\"维护中\"}");
        List<String> results = new ArrayList<>();
        Api.logout((ok, message, data) -> results.add(ok + " " + message));
        TestApp.settle();
        assertEquals(List.of("false 维护中"), results);
        assertFalse(Api.session().hasStoredSession());
    }

    @Test
    public void appUpdateDownloadsWithProgressAndAFailedOneLeavesNoFile() throws Exception {
        byte[] apk = new byte[100_000];
        new Random(7).nextBytes(apk);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        List<String> events = new ArrayList<>();
        Http.DownloadCallback cb = new Http.DownloadCallback() {
            @Override public void onComplete(boolean ok, String message, File saved) { events.add(ok + " " + message); }
            @Override public void onProgress(long downloaded, long total) { events.add(downloaded + "/" + total); }
        };
        JsonObject update = new JsonObject();
        update.addProperty("download_url", "files/qd.apk");
        TestApp.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
        File saved = new File(dir, "qd.apk");
        Api.downloadAppUpdate(update, saved, cb);
        TestApp.settle();
        assertEquals("/files/qd.apk", TestApp.sent().get(0).getPath());
        assertEquals(3, events.size());
        assertEquals(List.of("100000/100000", "true "), events.subList(1, 3));
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

        events.clear();
        update.addProperty("download_url", ApiClient.BASE_URL + "broken.apk");
        TestApp.enqueue(new MockResponse().setBody(new Buffer().write(apk))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        File broken = new File(dir, "broken.apk");
        Api.downloadAppUpdate(update, broken, cb);
        TestApp.settle();
        assertEquals("/broken.apk", TestApp.sent().get(1).getPath());
        assertEquals("false 下载失败：", events.get(events.size() - 1).substring(0, 11));
        assertFalse(broken.exists());

        List<String> raw = new ArrayList<>();
        TestApp.enqueue(200, "bytes");
        TestApp.enqueue(404, "");
        for (int i = 0; i < 2; i++) {
            Http.getRaw(ApiClient.BASE_URL + "raw", (ok, message, bytes) -> raw.add(ok + " " + message + " " + (bytes == null ? "-" : new String(bytes))));
            TestApp.settle();
        }
        assertEquals(List.of("true  bytes", "false 下载失败（HTTP 404） -"), raw);
    }

    @Test
    public void avatarDecodesFromMeAndEmptyOrNonImageValuesAreReported() throws Exception {
        TestApp.signIn();
        List<JsonObject> me = new ArrayList<>();
        Api.fetchMe((ok, message, data) -> me.add(data));
        TestApp.settle();
        JsonObject empty = new JsonObject();
        empty.addProperty("avatar_b64", "data:image/png;base64,");
        JsonObject text = new JsonObject();
        text.addProperty("avatar_b64", "aGVsbG8=");
        List<String> results = new ArrayList<>();
        for (JsonObject data : List.of(me.get(0), empty, text)) {
            Api.decodeAvatarFromMe(data, (ok, error, bitmap) -> results.add(
                    ok + " " + error + " " + (bitmap == null ? "-" : bitmap.getWidth() + "x" + bitmap.getHeight())));
        }
        assertEquals(List.of("true  32x32", "false avatar_b64 为空字符串 -",
                "false PNG 解码失败（前 16 字节：68 65 6C 6C 6F） -"), results);
    }
}
