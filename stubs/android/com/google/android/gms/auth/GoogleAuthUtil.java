/*
 * Stand-in for Google Play services' sign-in token API, which can't be had here. It is what
 * google-api-client-android's GoogleAccountCredential calls before each backend request.
 */
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /** No sign-in service runs here: the token only names the account and the scope asked. */
    public static String getToken(Context context, String accountName, String scope) {
        return scope + "/" + accountName;
    }

    /**
     * This does nothing, unlike the real call, which drops the token from the cache.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
