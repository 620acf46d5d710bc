/*
 * Keeps the login id and password in a private SharedPreferences file; init must run before any
 * other method, since pref is null until then.
 */
package kr.calbeza.aiplayer.seed.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class DAO {
    private static SharedPreferences pref;

    public static void init(final Context context) {
        pref = context.getSharedPreferences("DAO.v4", Context.MODE_PRIVATE);
    }

    public static void clear() {
        pref.edit().clear().apply();
    }

    public static boolean isLogin() {
        // Logged in only when both values are non-empty; a missing key reads as null and counts as
        // empty.
        return !(TextUtils.isEmpty(getId()) || TextUtils.isEmpty(getPassword()));
    }

    public static String getId() {
        return pref.getString("id", null);
    }

    public static void setId(final String id) {
        // apply writes to disk in the background, but a following getId in the same process
        // already sees the new value.
        pref.edit().putString("id", id).apply();
    }

    public static String getPassword() {
        return pref.getString("password", null);
    }

    public static void setPassword(final String password) {
        pref.edit().putString("password", password).apply();
    }
}
