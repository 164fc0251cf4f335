package com.melvorio.qdapp.network;

/**
 * 应用 API 基地址。
 *
 * 业务 token 不通过 body 传递，而是由 {@link AuthInterceptor} 注入到 `Authorization` 请求头里。
 */
public final class ApiClient {

    /** 应用 API 基地址。 */
    public static final String BASE_URL = "https://api.backend.example/";
}
