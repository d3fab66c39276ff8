package com.selsalix.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/** Native string localization and the website's language parameter. */
final class AppLanguage {
    /**
     * NAMES and CODES are parallel arrays. Index 0 must stay English because translate and
     * websiteUrl treat 0 as the untranslated default.
     */
    static final String[] NAMES = {
        "English", "简体中文", "العربية", "Español", "Français", "Português"
    };
    private static final String[] CODES = {"en", "zh", "ar", "es", "fr", "pt"};

    private final SharedPreferences store;
    private final JSONObject strings;
    private int selected;

    AppLanguage(Context context, SharedPreferences store) {
        this.store = store;
        // With no saved choice, the device language is used. Region is ignored, and any code not
        // in CODES leaves English selected.
        String saved = store.getString("language", Locale.getDefault().getLanguage());
        for (int index = 0; index < CODES.length; index++) {
            if (CODES[index].equals(saved)) selected = index;
        }

        JSONObject loaded = new JSONObject();
        try (InputStream asset = context.getAssets().open("selsalix-localization.json");
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = asset.read(buffer)) != -1) output.write(buffer, 0, read);
            loaded = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // Without the translation asset, texts stay in English.
        }
        strings = loaded;
    }

    int index() { return selected; }
    String name() { return NAMES[selected]; }
    boolean isRtl() { return "ar".equals(CODES[selected]); }

    void select(int index) {
        // Out-of-range indices are ignored, and the previous choice is kept.
        if (index < 0 || index >= CODES.length) return;
        selected = index;
        store.edit().putString("language", CODES[selected]).apply();
    }

    String translate(String english) {
        if (english == null || selected == 0) return english;
        JSONObject table = strings.optJSONObject(CODES[selected]);
        // Strings missing from a language table, or a missing table, fall back to the English
        // text.
        return table == null ? english : table.optString(english, english);
    }

    Uri websiteUrl(Uri url) {
        String host = url.getHost();
        // Only these two hosts are rewritten; every other URL, including one without a host, is
        // returned unchanged.
        if (!"storefront.example".equalsIgnoreCase(host)
                && !"www.storefront.example".equalsIgnoreCase(host)) {
            return url;
        }

        // The query is rebuilt to drop every "lang" value while keeping the other parameters,
        // including repeated ones, in their order. A "+" in the query is read as the space a form
        // writes, not re-sent as a literal plus.
        String query = url.getEncodedQuery();
        Uri form = query == null ? url : url.buildUpon().encodedQuery(query.replace("+", "%20")).build();
        Uri.Builder builder = url.buildUpon().clearQuery();
        for (String name : form.getQueryParameterNames()) {
            if ("lang".equals(name)) continue;
            for (String value : form.getQueryParameters(name)) builder.appendQueryParameter(name, value);
        }
        // English is the default and carries no lang parameter; any earlier one is dropped.
        if (selected != 0) builder.appendQueryParameter("lang", CODES[selected]);
        return builder.build();
    }
}
