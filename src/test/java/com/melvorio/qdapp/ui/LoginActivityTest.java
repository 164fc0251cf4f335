/*
 * Drives LoginActivity through the views a user touches. open builds it from an intent and
 * settles, submit fills username, password and captcha and taps login, and drawnCode reads the
 * captcha the screen drew. One test follows the launcher intent to a sign-in, checks the token
 * header on a later call and the remembered fields on the next open. The other shows that a wrong
 * captcha sends no request.
 */
package com.melvorio.qdapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.melvorio.qdapp.QdApplication;
import com.melvorio.qdapp.R;
import com.melvorio.qdapp.TestApp;
import com.melvorio.qdapp.network.Api;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @BeforeClass public static void server() throws Exception { TestApp.start(); }
    @Before public void reset() { TestApp.reset(); }

    private static LoginActivity open(Intent intent) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        TestApp.settle();
        return activity;
    }

    /**
     * Read by reflection from a private field, so renaming the field makes this throw
     * NoSuchFieldException.
     */
    private static String drawnCode(LoginActivity activity) throws Exception {
        Field code = LoginActivity.class.getDeclaredField("currentCaptchaCode");
        code.setAccessible(true);
        return (String) code.get(activity);
    }

    private static void submit(LoginActivity activity, String captcha) {
        ((EditText) activity.findViewById(R.id.inputUsername)).setText(TestApp.USERNAME);
        ((EditText) activity.findViewById(R.id.inputPassword)).setText(TestApp.PASSWORD);
        ((EditText) activity.findViewById(R.id.inputCaptcha)).setText(captcha);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void launcherOpensLoginWhichSignsInAndRemembers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof QdApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // Signing in and then clearing leaves no session before the screen opens.
        TestApp.signIn();
        Api.session().clear();

        LoginActivity activity = open(launch);
        ((CheckBox) activity.findViewById(R.id.checkRememberPassword)).setChecked(true);
        // The lower-cased code is accepted, so the captcha comparison ignores case.
        submit(activity, drawnCode(activity).toLowerCase());
        TestApp.settle();

        JsonObject body = TestApp.lastBody("login");
        assertEquals(TestApp.USERNAME, body.get("username").getAsString());
        assertEquals(TestApp.PASSWORD, body.get("password").getAsString());
        assertTrue(Api.session().hasSession());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        Api.fetchMe((ok, message, data) -> assertTrue(message, ok));
        TestApp.settle();
        // The later call carries the session token as a Bearer Authorization header.
        assertEquals("Bearer " + Api.session().token(), TestApp.sent("me").get(0).getHeader("Authorization"));

        // Because remember was ticked, the next open refills username and password and ticks the
        // box again.
        LoginActivity next = open(launch);
        assertEquals(TestApp.USERNAME, ((EditText) next.findViewById(R.id.inputUsername)).getText().toString());
        assertEquals(TestApp.PASSWORD, ((EditText) next.findViewById(R.id.inputPassword)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.checkRememberPassword)).isChecked());
    }

    @Test
    public void wrongCaptchaSendsNothingAndClearsTheAnswer() throws Exception {
        LoginActivity activity = open(null);
        // Chooses an answer that cannot match the drawn code. For example, if the code is AAAA,
        // then BBBB is typed.
        submit(activity, drawnCode(activity).equals("AAAA") ? "BBBB" : "AAAA");
        TestApp.settle();
        // No request reaches the server, and the captcha field is emptied for a new try.
        assertTrue(TestApp.sent().isEmpty());
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) activity.findViewById(R.id.inputCaptcha)).getText().toString());
    }
}
