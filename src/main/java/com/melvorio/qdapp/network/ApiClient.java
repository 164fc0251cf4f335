package com.melvorio.qdapp.network;

import com.melvorio.qdapp.BuildConfig;

/**
 * 应用 API 基地址。
 *
 * 业务 token 不通过 body 传递，而是由 {@link AuthInterceptor} 注入到 `Authorization` 请求头里。
 */
public final class ApiClient {

    /** 应用 API 基地址；系统属性 qdapp.api_base_url 可改指本机（JVM 内只读取一次）。 */
    public static final String BASE_URL =
            System.getProperty("qdapp.api_base_url", BuildConfig.API_BASE_URL);
}
