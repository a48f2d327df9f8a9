package com.solveren.home;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    public static final String DEFAULT_SERVER = "https://ask-server.example";

    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("logy", Context.MODE_PRIVATE);
    }

    public static String server(Context c) {
        String s = p(c).getString("server", DEFAULT_SERVER);
        if (s == null || s.trim().isEmpty()) s = DEFAULT_SERVER;
        s = s.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    public static void setServer(Context c, String s) {
        p(c).edit().putString("server", s == null ? DEFAULT_SERVER : s.trim()).apply();
    }
}
