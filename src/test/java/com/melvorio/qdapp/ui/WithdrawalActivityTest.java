/*
 * Tests the withdrawal screen for a signed-in user who has a bound address and an ALIPAY binding,
 * both saved through Api before the screen opens. Typing an amount updates a fee preview in U.
 * Choosing ALIPAY through the picker's result switches the preview to CNY and shows the binding.
 * Submitting posts the amount as typed with the chosen method. A second test checks that the lower
 * bound and the balance cap set field errors and post nothing.
 */
package com.melvorio.qdapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WithdrawalActivityTest {
    @BeforeClass public static void server() throws Exception { TestApp.start(); }
    @Before public void reset() { TestApp.reset(); }

    /**
     * Set by open: screen is the decor view searched by text, and amount is its first EditText.
     */
    private WithdrawalActivity activity;
    private View screen;
    private EditText amount;

    private void open() throws Exception {
        TestApp.signIn();
        Api.saveWithdrawAccount("TXbound01", "", "", (ok, message, data) -> assertTrue(ok));
        Api.saveWithdrawalBinding("ALIPAY", "李四", "lisi@example.com", (ok, message, data) -> assertTrue(ok));
        TestApp.settle();
        activity = Robolectric.buildActivity(WithdrawalActivity.class).setup().get();
        TestApp.settle();
        screen = activity.getWindow().getDecorView();
        amount = TestApp.all(screen, EditText.class, new ArrayList<>()).get(0);
    }

    private void submit(String value) throws Exception {
        amount.setText(value);
        TestApp.find(screen, Button.class, "申请提现").performClick();
        TestApp.settle();
    }

    private boolean shows(String text) {
        return TestApp.find(screen, TextView.class, text) != null;
    }

    @Test
    public void previewsFeesAndWithdrawsTheAmountAsTyped() throws Exception {
        open();
        // 100.00 U is the available balance that the cap in the other test is measured against.
        assertTrue(shows("100.00 U"));
        assertTrue(shows("地址：TXbound01"));
        amount.setText("33.33");
        // 33.33 U less a 1.67 U fee leaves 31.66 U. The fee is 5% of 33.33, which is 1.6665,
        // rounded to 1.67.
        assertTrue(shows("手续费 1.67 U  ·  实际到账 31.66 U"));

        ((View) TestApp.find(screen, TextView.class, "收款方式").getParent().getParent()).performClick();
        // The row holding the label sits two parents up, and tapping it starts the method picker
        // for a result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("withdrawal_method", "ALIPAY"));
        // 33.33 U at the stand-in's rate 7.2 is 239.98 CNY, less a 12.00 CNY fee.
        assertTrue(shows("折合金额 239.98 CNY\n手续费 12.00 CNY  ·  实际到账 227.98 CNY"));
        assertTrue(shows("姓名：李四  账号：lisi@example.com"));

        submit("20.50");
        JsonObject body = TestApp.lastBody("withdraw");
        // The amount is sent as the typed string 20.50, not reformatted.
        assertEquals("20.50", body.get("amount").getAsString());
        assertEquals("ALIPAY", body.get("withdrawal_method").getAsString());
        assertEquals("提现申请已提交，等待审核", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void amountsUnderTheMinimumOrOverTheBalanceSendNothing() throws Exception {
        open();
        // 14.99 is just under the 15 U minimum, and 100.01 is just over the 100.00 balance.
        submit("14.99");
        assertEquals("最低提现金额为 15 U", amount.getError().toString());
        submit("100.01");
        assertEquals("提现金额不能超过可提现余额", amount.getError().toString());
        assertTrue(TestApp.sent("withdraw").isEmpty());
    }
}
