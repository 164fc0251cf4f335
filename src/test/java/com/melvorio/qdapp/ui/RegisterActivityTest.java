/*
 * Tests registration. Opening the screen fetches one server captcha. The test reads its token from
 * the private currentCaptchaToken field and asks the test backend for the matching answer. fill
 * types a space-padded username, two passwords and the captcha, then taps register. A matching
 * form posts the trimmed username, both passwords and the token, then opens login and finishes.
 * Differing passwords post nothing.
 */
package com.melvorio.qdapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.melvorio.qdapp.R;
import com.melvorio.qdapp.TestApp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @BeforeClass public static void server() throws Exception { TestApp.start(); }
    @Before public void reset() { TestApp.reset(); }

    private RegisterActivity open() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TestApp.settle();
        return activity;
    }

    private void fill(RegisterActivity activity, String password, String confirm, String answer) {
        ((EditText) activity.findViewById(R.id.inputUsername)).setText(" newuser ");
        ((EditText) activity.findViewById(R.id.inputPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.inputConfirm)).setText(confirm);
        ((EditText) activity.findViewById(R.id.inputCaptcha)).setText(answer);
        activity.findViewById(R.id.btnRegister).performClick();
    }

    @Test
    public void registersWithTheServerCaptchaAndOpensLogin() throws Exception {
        RegisterActivity activity = open();
        // Opening makes exactly one captcha request, and its image is set on the view.
        assertEquals(1, TestApp.sent("captcha").size());
        ImageView image = activity.findViewById(R.id.imageCaptcha);
        assertNotNull(image.getDrawable());
        Field tokenField = RegisterActivity.class.getDeclaredField("currentCaptchaToken");
        tokenField.setAccessible(true);
        String token = (String) tokenField.get(activity);

        // The lower-cased answer is still accepted.
        fill(activity, "password01", "password01", TestApp.backend.captchaAnswer(token).toLowerCase());
        TestApp.settle();

        JsonObject body = TestApp.lastBody("register");
        assertEquals("newuser", body.get("username").getAsString());
        assertEquals("password01", body.get("password").getAsString());
        assertEquals("password01", body.get("confirm_password").getAsString());
        // The token read from the field is sent back, tying the answer to that captcha.
        assertEquals(token, body.get("captcha_token").getAsString());
        assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passwordsThatDifferSendNothing() throws Exception {
        RegisterActivity activity = open();
        // The captcha answer doesn't matter here. The mismatched passwords show their toast and no
        // register request is made.
        fill(activity, "password01", "password02", "ABCD");
        TestApp.settle();
        assertTrue(TestApp.sent("register").isEmpty());
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
    }
}
