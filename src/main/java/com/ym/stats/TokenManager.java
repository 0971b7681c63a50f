/*
 * Stores the page's auth token in the private SharedPreferences file "web_storage", reads it, and
 * adds it as a Bearer Authorization header to OkHttp request builders.
 */
package com.ym.stats;

import android.content.Context;
import android.content.SharedPreferences;

import okhttp3.Request;

/**
 * 公用的 Token 管理器
 *
 * 统一管理 __VTJ_TOKEN__ 的读取和 Bearer 鉴权头注入。
 */
public class TokenManager {

    private static final String PREFS_NAME = "web_storage";
    static final String KEY_TOKEN = "__VTJ_TOKEN__";

    private final SharedPreferences prefs;

    public TokenManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 读取当前 token
     *
     * @return token 字符串，不存在时返回 null
     */
    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    /**
     * 保存页面 localStorage 中的 token
     *
     * @param token token 字符串，为 null 时删除
     */
    public void saveToken(String token) {
        if (token == null) {
            prefs.edit().remove(KEY_TOKEN).apply();
        } else {
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
    }

    /**
     * 给 OkHttp Request.Builder 注入 Bearer 鉴权头
     * token 不存在或为空时直接返回原 builder
     *
     * @param builder OkHttp Request.Builder
     * @return builder 自身，便于链式调用
     */
    public Request.Builder authorize(Request.Builder builder) {
        String token = getToken();
        // An empty token counts as absent, so no header carrying just "Bearer " is ever sent.
        if (token != null && !token.isEmpty()) {
            builder.header("Authorization", "Bearer " + token);
        }
        return builder;
    }
}
