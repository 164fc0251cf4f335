/*
 * Checks what happens when an authenticated call is rejected. Each test queues a 401 or 403 reply
 * and fires Api.fetchMe through rejectNextCall. It then reads the stored session, the latest toast
 * and the activities started. Before each test the static QdApplication flag AUTH_REDIRECTING is
 * cleared by reflection, because it outlives a single test. assertLoginOpened takes one started
 * intent and then requires that nothing follows it, so a second redirect fails the check.
 */
package com.melvorio.qdapp.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melvorio.qdapp.QdApplication;
import com.melvorio.qdapp.TestApp;
import com.melvorio.qdapp.ui.LoginActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class AuthInterceptorTest {
    /**
     * Expected text when a 403 carries the ban reason; it is compared exactly against the latest
     * toast.
     */
    private static final String BANNED = "该账户已被封禁，如有疑问请联系客服！";
    private ShadowApplication app;

    @BeforeClass public static void server() throws Exception { TestApp.start(); }

    @Before
    public void reset() throws Exception {
        TestApp.reset();
        // A redirect left pending by an earlier test in this sandbox would swallow this test's.
        Field redirecting = QdApplication.class.getDeclaredField("AUTH_REDIRECTING");
        redirecting.setAccessible(true);
        ((AtomicBoolean) redirecting.get(null)).set(false);
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * The body is always a failure with message denied, so only the status and headers of the
     * passed response vary. The callback ignores its result because the effects are read from the
     * session, the toast and the started activities.
     */
    private static void rejectNextCall(MockResponse rejection) throws Exception {
        TestApp.enqueue(rejection.setBody("{\"success\":false,\"message\":\"denied\"}"));
        Api.fetchMe((ok, message, data) -> { });
        TestApp.settle();
    }

    private void assertLoginOpened() {
        Intent intent = app.getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Masking keeps only NEW_TASK and CLEAR_TASK, so other flags on the intent don't matter,
        // while both of these bits must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void rejectedOrBannedSessionReturnsToLoginOnceUntilItShows() throws Exception {
        TestApp.signIn();
        // A 401 with a stored session clears it, shows the expired-session toast and opens login.
        rejectNextCall(new MockResponse().setResponseCode(401));
        assertFalse(Api.session().hasStoredSession());
        assertEquals("登录状态已失效，请重新登录", ShadowToast.getTextOfLatestToast());
        assertLoginOpened();

        TestApp.signIn();
        // The session is still cleared, but no second login screen starts, because the login
        // opened by the first redirect has not been shown yet.
        rejectNextCall(new MockResponse().setResponseCode(403).setHeader("X-Auth-Reason", "Account_Banned"));
        assertFalse(Api.session().hasStoredSession());
        assertNull(app.getNextStartedActivity());

        // Showing a LoginActivity lets the next rejection redirect again, this time with the ban
        // toast.
        Robolectric.buildActivity(LoginActivity.class).setup();
        TestApp.signIn();
        rejectNextCall(new MockResponse().setResponseCode(403).setHeader("X-Auth-Reason", "account_banned"));
        assertFalse(Api.session().hasStoredSession());
        assertEquals(BANNED, ShadowToast.getTextOfLatestToast());
        assertLoginOpened();
    }

    @Test
    public void rejectionWithoutAStoredSessionOrBanReasonDoesNothing() throws Exception {
        // A 401 with no stored session changes nothing. After sign-in, a 403 without a ban reason
        // keeps the session, opens nothing and shows no toast.
        rejectNextCall(new MockResponse().setResponseCode(401));
        TestApp.signIn();
        rejectNextCall(new MockResponse().setResponseCode(403));
        assertEquals(TestApp.USERNAME, Api.session().username());
        assertNull(app.getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }
}
