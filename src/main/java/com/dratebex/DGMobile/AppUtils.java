package com.dratebex.DGMobile;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers for logging, form encoding, reading page lines and making a session.
 */
public abstract class AppUtils {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Form-encodes text for a field that is sent already encoded.
     */
    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The HREF target of a page line, or null when it has none.
     */
    public static String extractLink(String line) {
        int i = line.indexOf("HREF=");
        return i < 0 ? null : attributeValue(line.substring(i + 5));
    }

    /**
     * The first line that contains text, or null.
     */
    public static String findLine(String text, ArrayList lines) {
        for (Object line : lines) {
            if (((String) line).contains(text))
                return (String) line;
        }
        return null;
    }

    /**
     * In the first line that holds marker, the value right after it, such as a form's action
     * path; null when no line holds marker.
     */
    public static String findAfter(ArrayList lines, String marker) {
        String line = findLine(marker, lines);
        return line == null ? null : attributeValue(line.substring(line.indexOf(marker) + marker.length()));
    }

    /**
     * An attribute value as the page writes it (quoted or not, with entities), as plain text.
     */
    public static String unescape(String value) {
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
            value = value.substring(1, value.length() - 1);
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    /**
     * A new session, logged in with the stored username and password.
     */
    public static NetworkService createSession(SharedPreferences prefs) {
        NetworkService session = new NetworkService();
        Map<String, String> params = new HashMap<>();
        params.put("login", prefs.getString("username", null));
        params.put("password", prefs.getString("password", null));
        try {
            session.login(params);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return session;
    }

    /** The value at the start of text: a quoted one, or the text up to a blank or '>'. */
    private static String attributeValue(String text) {
        if (text.startsWith("\""))
            return text.substring(1, text.indexOf('"', 1));
        int end = text.length();
        for (char c : new char[] {' ', '>'}) {
            int i = text.indexOf(c);
            if (i >= 0 && i < end)
                end = i;
        }
        return text.substring(0, end);
    }
}
