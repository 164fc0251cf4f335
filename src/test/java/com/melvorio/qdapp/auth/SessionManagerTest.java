package com.melvorio.qdapp.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("qd_app_session", Context.MODE_PRIVATE);

    @Test
    public void expiredOrUnparseableExpiryClearsTheSession() {
        SessionManager session = new SessionManager(app);
        for (String expiresAt : new String[] {"2020-01-01 00:00:00", "2099-13-01 00:00:00", "soon"}) {
            session.save("token-1", "alice", expiresAt, 0);
            assertTrue(session.hasStoredSession());
            assertFalse(expiresAt, session.hasSession());
            assertFalse(session.hasStoredSession());
        }
        session.save("token-1", "alice", "", 60);
        assertTrue(session.hasSession());
    }

    @Test
    public void legacyPlainTokenMovesToTheEncryptedForm() {
        prefs.edit().putString("token", "legacy-token").putString("username", "bob")
                .putString("expires_at", "2099-01-01 00:00:00").commit();
        assertEquals("legacy-token", new SessionManager(app).token());
        assertFalse(prefs.contains("token"));
        assertFalse(prefs.getString("token_ciphertext", "").contains("legacy"));
        SessionManager reopened = new SessionManager(app);
        assertTrue(reopened.hasSession());
        assertEquals("legacy-token", reopened.token());
        assertEquals("bob", reopened.username());
    }
}
