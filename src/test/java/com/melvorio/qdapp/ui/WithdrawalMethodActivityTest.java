/*
 * Tests the withdrawal method picker. bind taps a method's row, fills the first field of the
 * dialog and presses its positive button. The first test opens the picker from the withdrawal
 * screen's request and binds an address. It checks that the address and the preferred method are
 * saved and that USDT_TRC20 comes back as the result. That result is then fed back to show the new
 * address. The second test shows a blank destination is refused without a preferred-method call.
 */
package com.melvorio.qdapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.melvorio.qdapp.TestApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WithdrawalMethodActivityTest {
    @BeforeClass public static void server() throws Exception { TestApp.start(); }
    @Before public void reset() { TestApp.reset(); }

    /** Taps the method's row and saves the dialog with the given destination. */
    private static void bind(Activity picker, String method, String destination) throws Exception {
        ((View) TestApp.find(picker.getWindow().getDecorView(), TextView.class, method).getParent().getParent()).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TestApp.all(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(destination);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.settle();
    }

    @Test
    public void bindsAndChoosesTrc20FromTheWithdrawalScreen() throws Exception {
        TestApp.signIn();
        ActivityController<WithdrawalActivity> controller = Robolectric.buildActivity(WithdrawalActivity.class).setup();
        WithdrawalActivity withdrawal = controller.get();
        TestApp.settle();
        View screen = withdrawal.getWindow().getDecorView();
        ((View) TestApp.find(screen, TextView.class, "收款方式").getParent().getParent()).performClick();
        Intent request = shadowOf(withdrawal).getNextStartedActivityForResult().intent;
        assertEquals(WithdrawalMethodActivity.class.getName(), request.getComponent().getClassName());
        // The withdrawal screen is stopped while the picker is in front.
        controller.pause().stop();

        WithdrawalMethodActivity picker = Robolectric.buildActivity(WithdrawalMethodActivity.class, request).setup().get();
        TestApp.settle();
        // Before binding, the picker shows the unbound label.
        assertNotNull(TestApp.find(picker.getWindow().getDecorView(), TextView.class, "未绑定"));
        bind(picker, "USDT（TRC20）", "TXtestAddress01");

        JsonObject saved = TestApp.lastBody("withdraw-account");
        assertEquals("TXtestAddress01", saved.get("address").getAsString());
        // okx_uid is sent as an empty string when only an address is bound.
        assertEquals("", saved.get("okx_uid").getAsString());
        JsonObject preferred = TestApp.lastBody("withdraw-account/preferred-method");
        assertEquals("USDT_TRC20", preferred.get("withdrawal_method").getAsString());
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("USDT_TRC20", result.getStringExtra("withdrawal_method"));

        // The result is delivered before restart, and the resumed screen shows the new address.
        shadowOf(withdrawal).receiveResult(request, Activity.RESULT_OK, result);
        controller.restart().resume();
        TestApp.settle();
        assertNotNull(TestApp.find(screen, TextView.class, "地址：TXtestAddress01"));
    }

    @Test
    public void emptyDestinationSendsNothing() throws Exception {
        TestApp.signIn();
        Activity picker = Robolectric.buildActivity(WithdrawalMethodActivity.class).setup().get();
        TestApp.settle();
        // A single space counts as blank, so the destination is trimmed before it is checked.
        bind(picker, "内部-欧易", " ");
        assertEquals("请填写完整的收款信息", ShadowToast.getTextOfLatestToast());
        // The count stays at one and no preferred-method request is made, so the blank entry saves
        // nothing.
        assertEquals(1, TestApp.sent("withdraw-account").size());
        assertTrue(TestApp.sent("withdraw-account/preferred-method").isEmpty());
    }
}
