/*
 * Tests the passphrase purchase screen. It closes when no shelf number is given. Otherwise it
 * submits a trimmed passphrase with the shelf from its extras, polls the order status, and shows
 * and copies the delivery once it is fulfilled. The third test drives the main looper by hand and
 * delays status replies, so the activity stops or restarts while a request is out. It then counts
 * status requests to show that polling follows the started state and never runs as two chains.
 */
package com.melvorio.qdapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melvorio.qdapp.TestApp;
import com.melvorio.qdapp.network.Api;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class PassphrasePaymentActivityTest {
    @BeforeClass public static void server() throws Exception { TestApp.start(); }
    @Before public void reset() { TestApp.reset(); }

    @Test
    public void missingShelfNumberClosesTheScreen() {
        // Built with no extras at all, the activity finishes during setup and shows the
        // invalid-package toast.
        PassphrasePaymentActivity activity = Robolectric.buildActivity(PassphrasePaymentActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("套餐信息无效，请重新选择", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paysWithAPassphraseAndCopiesTheDelivery() throws Exception {
        TestApp.signIn();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PassphrasePaymentActivity.class)
                .putExtra(PassphrasePaymentActivity.EXTRA_SHELF_NO, 3)
                .putExtra(PassphrasePaymentActivity.EXTRA_PACKAGE_TYPE, "月卡")
                .putExtra(PassphrasePaymentActivity.EXTRA_THREADS, 5)
                .putExtra(PassphrasePaymentActivity.EXTRA_PRICE_USDT, 10.0);
        PassphrasePaymentActivity activity = Robolectric.buildActivity(PassphrasePaymentActivity.class, intent).setup().get();
        TestApp.settle();
        View form = activity.getWindow().getDecorView();
        // A price of 10.0 U shows as 72.00 CNY, which is a rate of 7.2.
        assertNotNull(TestApp.find(form, TextView.class, "10.00 U = 72.00 CNY"));
        // The first EditText is the passphrase. Its surrounding spaces are trimmed before sending,
        // while the inner space is kept.
        TestApp.all(form, EditText.class, new ArrayList<>()).get(0).setText(" 口令 123 ");
        TestApp.find(form, Button.class, "立即提交").performClick();
        TestApp.settle();
        JsonObject body = TestApp.lastBody("purchase/passphrase");
        assertEquals(3, body.get("shelf_no").getAsInt());
        assertEquals("口令 123", body.get("passphrase").getAsString());
        // The submission is followed by a status request for order 1.
        assertEquals("order_id=1", TestApp.sent("purchase/passphrase/status").get(0).getRequestUrl().query());

        // Back press while waiting for delivery leaves the screen open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        TestApp.backend.deliver(1, "账号 A1 密码 B2");
        // After delivery, three seconds of main-looper time let a scheduled poll run and see the
        // fulfilled order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestApp.settle();
        View page = activity.getWindow().getDecorView();
        assertNotNull(TestApp.find(page, TextView.class, "出货成功"));
        TestApp.find(page, Button.class, "复制").performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("账号 A1 密码 B2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.onBackPressed();
        // Once the delivery is shown, back press finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pollsOnlyWhileStartedAndInOneChain() throws Exception {
        TestApp.signIn();
        Api.submitPassphrasePurchase(3, "口令", (ok, message, data) -> assertTrue(ok));
        TestApp.settle();
        // The next three status replies take half a second, so the screen can stop while one is out.
        for (int i = 0; i < 3; i++) {
            // These replies are queued before their requests are made, so each of the next three
            // status calls gets an unfulfilled reply after half a second.
            TestApp.enqueue(new MockResponse().setHeadersDelay(500, TimeUnit.MILLISECONDS)
                    .setBody("{\"success\":true,\"message\":\"\",\"data\":{\"fulfilled\":false}}"));
        }
        // As after a rotation: the saved order id opens the waiting page.
        Bundle saved = new Bundle();
        saved.putLong("passphrase_order_id", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PassphrasePaymentActivity.class)
                .putExtra(PassphrasePaymentActivity.EXTRA_SHELF_NO, 3);
        ActivityController<PassphrasePaymentActivity> controller =
                Robolectric.buildActivity(PassphrasePaymentActivity.class, intent).setup(saved);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Fifteen milliseconds let the first status request go out but fall far short of its 500
        // ms reply.
        looper.idleFor(Duration.ofMillis(15));
        // Stopped with the first status request in flight: its reply queues no poll.
        controller.pause().stop();
        TestApp.settle();
        // Thirty seconds would run any poll that had been queued, yet the count stays at one.
        looper.idleFor(Duration.ofSeconds(30));
        TestApp.settle();
        assertEquals(1, TestApp.sent("purchase/passphrase/status").size());

        // Started again, stopped and started before the reply: both replies leave one poll queued.
        controller.restart();
        looper.idleFor(Duration.ofMillis(15));
        // Both starts fall inside the half second of the first reply, so two status requests are
        // out at once.
        controller.pause().stop().restart();
        looper.idleFor(Duration.ofMillis(15));
        TestApp.settle();
        looper.idleFor(Duration.ofSeconds(3));
        TestApp.settle();
        // One request from the first start, two from the two restarts and one poll after the
        // replies make four. If each reply had queued its own poll, the count would be five.
        assertEquals(4, TestApp.sent("purchase/passphrase/status").size());
    }
}
