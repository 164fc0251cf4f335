/*
 * Sends one reply per table row to Http.get and compares what the callback reports, written as ok,
 * message and data joined by spaces. Each row holds a status code, a body and the expected text.
 * The rows cover blank, HTML, plain text, JSON without success, broken or wrongly typed JSON,
 * failures with and without a message, and successes.
 */
package com.melvorio.qdapp.network;

import static org.junit.Assert.assertEquals;

import com.melvorio.qdapp.TestApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    @BeforeClass public static void server() throws Exception { TestApp.start(); }
    @Before public void reset() { TestApp.reset(); }

    @Test
    public void eachKindOfReplyGetsItsOwnResult() throws Exception {
        // In the ninth row a byte-order mark and a leading space are accepted before the JSON. In
        // the last row data given as an array is reported as an empty object, just as data is in
        // every failure row.
        Object[][] replies = {
                {200, " \n", "false 服务器返回空响应（HTTP 200） {}"},
                {502, "<html>Bad gateway</html>", "false 服务器返回网页（HTTP 502），请检查接口地址 {}"},
                {200, "OK", "false 服务器返回非 JSON 内容（HTTP 200），请检查接口地址 {}"},
                {200, "{\"message\":\"x\"}", "false 服务器响应缺少 success 字段（HTTP 200） {}"},
                {200, "{\"success\":", "false 服务器 JSON 格式无效（HTTP 200） {}"},
                {200, "{\"success\":{}}", "false 服务器 JSON 格式无效（HTTP 200） {}"},
                {418, "{\"success\":false,\"message\":null}", "false 请求失败（HTTP 418） {}"},
                {400, "{\"success\":false,\"message\":\"余额不足\"}", "false 余额不足 {}"},
                {200, "\uFEFF {\"success\":true,\"message\":\"好\",\"data\":{\"a\":1}}", "true 好 {\"a\":1}"},
                {200, "{\"success\":true,\"data\":[1]}", "true  {}"},
        };
        List<String> results = new ArrayList<>();
        for (Object[] reply : replies) {
            TestApp.enqueue((Integer) reply[0], (String) reply[1]);
            Http.get(ApiClient.BASE_URL + "reply", (ok, message, data) -> results.add(ok + " " + message + " " + data));
            // Each reply is settled before the next is queued, so results line up with the rows by
            // index.
            TestApp.settle();
        }
        // The row's body is the assertion message, which names the failing row.
        for (int i = 0; i < replies.length; i++) assertEquals(replies[i][1].toString(), replies[i][2], results.get(i));
    }
}
