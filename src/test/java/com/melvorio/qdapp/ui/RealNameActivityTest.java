/*
 * Tests the real-name screen, which takes a name and an ID card number. open builds the activity
 * and returns its text fields in view order, name first. button takes the first Button under a
 * field's root view. One test submits, checks the cleaned values and the locked form, then reopens
 * to see the saved identity read-only. The other shows that a malformed ID sends no request.
 */
package com.melvorio.qdapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.melvorio.qdapp.TestApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RealNameActivityTest {
    @BeforeClass public static void server() throws Exception { TestApp.start(); }
    @Before public void reset() { TestApp.reset(); }

    private static List<EditText> open() throws Exception {
        Activity activity = Robolectric.buildActivity(RealNameActivity.class).setup().get();
        TestApp.settle();
        return TestApp.all(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>());
    }

    private static Button button(EditText field) {
        return TestApp.all(field.getRootView(), Button.class, new ArrayList<>()).get(0);
    }

    @Test
    public void submitsAndLocksThenShowsTheIdentityReadOnly() throws Exception {
        TestApp.signIn();
        List<EditText> fields = open();
        fields.get(0).setText(" 张三 ");
        // The lower-case x at the end is sent upper-cased, and the padded name is sent trimmed.
        fields.get(1).setText("11010519491231002x");
        button(fields.get(0)).performClick();
        TestApp.settle();
        JsonObject body = TestApp.lastBody("real-name");
        assertEquals("张三", body.get("real_name").getAsString());
        assertEquals("11010519491231002X", body.get("id_card").getAsString());
        assertFalse(fields.get(0).isEnabled());
        assertEquals("已完成实名认证", button(fields.get(0)).getText().toString());

        // A second open loads the stored identity into disabled fields, with the button disabled.
        List<EditText> again = open();
        assertEquals("张三", again.get(0).getText().toString());
        assertEquals("11010519491231002X", again.get(1).getText().toString());
        assertFalse(again.get(1).isEnabled());
        assertFalse(button(again.get(0)).isEnabled());
    }

    @Test
    public void malformedIdCardSendsNothing() throws Exception {
        List<EditText> fields = open();
        fields.get(0).setText("张三");
        // Sixteen digits and a letter make 17 characters, which gives the field error and sends no
        // request.
        fields.get(1).setText("1101051949123100A");
        button(fields.get(0)).performClick();
        TestApp.settle();
        assertEquals("请输入18位有效身份证号", fields.get(1).getError().toString());
        assertTrue(TestApp.sent("real-name").isEmpty());
    }
}
