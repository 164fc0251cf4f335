/*
 * Adds the stored session token as a Bearer Authorization header on each request, then inspects
 * the response. A 401, or a 403 whose X-Auth-Reason is account_banned, clears the local session
 * and tells the registered listener why, but only when a session was stored before the request
 * went out.
 */
package com.melvorio.qdapp.network;

import android.content.Context;

import com.melvorio.qdapp.auth.SessionManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp 拦截器：自动把保存的 session_token 写入到 `Authorization: Bearer ...` 请求头。
 *
 * 同时检测 401 以及带 X-Auth-Reason: account_banned 的 403 —— 若本地原本存有登录凭证，
 * 立刻清掉本地令牌并调用 OnUnauthorized 回调，交给上层把用户弹回登录页。
 */
public final class AuthInterceptor implements Interceptor {

    private final SessionManager session;

    public interface OnUnauthorized {
        void onRejected(String message);
    }

    /**
     * Static and volatile, so one listener serves every interceptor instance and a value set from
     * any thread is seen here.
     */
    private static volatile OnUnauthorized unauthorizedListener;

    public AuthInterceptor(SessionManager session) {
        this.session = session;
    }

    public static void setOnUnauthorized(OnUnauthorized listener) {
        unauthorizedListener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request req = chain.request();
        // Captured before the call so a request made while logged out, such as a failed login,
        // never triggers the rejection notice.
        boolean hadStoredSession = session != null && session.hasStoredSession();
        String tok = session != null ? session.token() : null;
        if (tok != null && !tok.isEmpty()) {
            req = req.newBuilder()
                    .header("Authorization", "Bearer " + tok)
                    .build();
        }
        Response resp = chain.proceed(req);
        boolean accountBanned = resp.code() == 403
                && "account_banned".equalsIgnoreCase(resp.header("X-Auth-Reason", ""));
        if ((resp.code() == 401 || accountBanned) && session != null && hadStoredSession) {
            session.clear();
            // Read into a local once so a concurrent setOnUnauthorized cannot null it between the
            // check and the call.
            OnUnauthorized cb = unauthorizedListener;
            if (cb != null) {
                cb.onRejected(accountBanned
                        ? "该账户已被封禁，如有疑问请联系客服！"
                        : "登录状态已失效，请重新登录");
            }
        }
        return resp;
    }

    /** 创建一个 SessionManager。 */
    public static SessionManager from(Context ctx) {
        return new SessionManager(ctx);
    }
}
