/*
 * Makes the publishing console's administrator calls with the app's own ApiClient, signing in once
 * at construction and reusing that token for every post. update builds an update from a title,
 * upload fetches an upload address then sends bytes to it, and photo reads the bundled logo asset.
 */
package com.selsalix.global;

import android.content.Context;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** The publishing console's calls, made with the app's own ApiClient against the stand-in. */
final class Console {
    final ApiClient api;
    final String token;

    Console(Context context) throws Exception {
        api = new ApiClient(context);
        token = api.login("admin", "selsalix-admin").getString("token");
    }

    JSONObject post(String path, JSONObject body) throws Exception {
        return api.post(path, body, token);
    }

    /**
     * The body is the title plus " in detail.", which several tests assert on.
     */
    JSONObject update(String title, boolean important, String... imageUrls) throws Exception {
        return post("/v1/admin/updates", ApiClient.args("title", title, "body", title + " in detail.")
                .put("isImportant", important).put("imageURLs", new JSONArray(imageUrls)));
    }

    /** Uploads bytes and returns their public address. */
    String upload(String contentType, byte[] data) throws Exception {
        // Asks the service for an upload and public address, sends the bytes to the first, and
        // returns the second.
        JSONObject target = post("/v1/admin/media/upload-url",
                ApiClient.args("filename", "test", "contentType", contentType));
        api.upload(target.getString("uploadURL"), contentType, data);
        return target.getString("publicURL");
    }

    /** A real PNG: the app's logo. */
    static byte[] photo(Context context) throws Exception {
        try (InputStream input = context.getAssets().open("logo-neutral.png")) {
            return input.readAllBytes();
        }
    }
}
