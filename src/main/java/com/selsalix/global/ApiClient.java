/*
 * Sends JSON requests over HTTPS to a base URL read from the selsalix-service.json asset and
 * returns the parsed replies. The typed helpers pass through request, which checks the
 * configuration and the /v1/ path, and then through exchange, which opens the connection, sends
 * the body and reads up to 4 MiB of UTF-8. An invalid address, a network error, a non-2xx status
 * or unparsable JSON each surfaces as ApiException with a message for the user. upload calls
 * exchange directly with an absolute URL, which must still be HTTPS.
 */
package com.selsalix.global;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** HTTPS-only client for the shared Selsalix service. */
public final class ApiClient {
    /**
     * statusCode holds the HTTP status for server errors, 400 for upload size rejection, and 0 for
     * local checks, network failures and unparsable replies.
     */
    public static final class ApiException extends Exception {
        public final int statusCode;
        private ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    private static final int MAX_RESPONSE_BYTES = 4 * 1024 * 1024;
    /**
     * Empty when the asset is missing, unreadable or rejected; every request then fails before
     * connecting.
     */
    private final String baseUrl;

    public ApiClient(Context context) {
        baseUrl = loadBaseUrl(context);
    }

    public boolean isConfigured() {
        return !baseUrl.isEmpty();
    }

    public JSONArray array(String path) throws ApiException {
        return array(path, null);
    }

    public JSONArray array(String path, String token) throws ApiException {
        try {
            return new JSONArray(request("GET", path, null, token));
        } catch (JSONException error) {
            throw unexpectedResponse();
        }
    }

    public JSONObject object(String path) throws ApiException {
        return object(path, null);
    }

    public JSONObject object(String path, String token) throws ApiException {
        return parseObject(request("GET", path, null, token));
    }

    public JSONObject post(String path, JSONObject body, String token) throws ApiException {
        return post(path, body, token, null);
    }

    public JSONObject post(String path, JSONObject body, String token, String idempotencyKey)
            throws ApiException {
        // A key must be 1 to 80 letters, digits, underscores or hyphens; a 36-character UUID
        // string passes.
        if (idempotencyKey != null && !idempotencyKey.matches("[A-Za-z0-9_-]{1,80}")) {
            throw new ApiException(0, "The request could not be assigned a valid reference.");
        }
        return parseObject(request("POST", path, body, token, idempotencyKey));
    }

    public JSONObject patch(String path, JSONObject body, String token) throws ApiException {
        return parseObject(request("PATCH", path, body, token));
    }

    public void delete(String path, String token) throws ApiException {
        delete(path, null, token);
    }

    public void delete(String path, JSONObject body, String token) throws ApiException {
        request("DELETE", path, body, token);
    }

    public JSONObject login(String username, String password) throws ApiException {
        // Only the username is trimmed; the password is sent exactly as typed.
        return post("/v1/admin/login", args("username", username.trim(), "password", password), null);
    }

    public JSONObject customerSession(String contact) throws ApiException {
        String trimmed = contact.trim();
        String key = trimmed.contains("@") ? "email" : "phone";
        // Any "@" selects email; otherwise the value is sent as a phone number with spaces,
        // parentheses, dots and hyphens stripped, so "(555) 123-4567" becomes "5551234567".
        String value = key.equals("phone") ? trimmed.replaceAll("[\\s().-]", "") : trimmed;
        return post("/v1/customers/session", args(key, value), null);
    }

    public JSONArray searchOem(String query) throws ApiException {
        // Uri.encode escapes the query, so characters such as "&" or "#" cannot add parameters or
        // a fragment.
        return array("/v1/oem?q=" + Uri.encode(query.trim()));
    }

    public JSONObject submitInquiry(JSONObject body, String token, String idempotencyKey)
            throws ApiException {
        return post("/v1/inquiries", body, token, idempotencyKey);
    }

    public void upload(String url, String contentType, byte[] data) throws ApiException {
        // Empty files and files over 16 MiB are rejected before any connection is made.
        if (data.length == 0 || data.length > 16 * 1024 * 1024) {
            throw new ApiException(400, "Choose a smaller file.");
        }
        // The URL is absolute and skips request's /v1/ check, but exchange still passes it through
        // secureUri; no token is sent.
        exchange("PUT", url, contentType, data, null, null);
    }

    public static JSONObject args(String... pairs) {
        JSONObject result = new JSONObject();
        try {
            // Arguments alternate key and value, so args("a", "1", "b", "2") gives
            // {"a":"1","b":"2"}.
            for (int index = 0; index < pairs.length; index += 2) {
                result.put(pairs[index], pairs[index + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException("Invalid JSON field", error);
        }
        return result;
    }

    private String request(String method, String path, JSONObject body, String token)
            throws ApiException {
        return request(method, path, body, token, null);
    }

    private String request(String method, String path, JSONObject body, String token,
            String idempotencyKey) throws ApiException {
        if (!isConfigured()) {
            throw new ApiException(0, "The shared Selsalix service is not connected yet.");
        }
        // Requiring "/v1/" and no "#" keeps every call under the versioned root of the configured
        // base URL.
        if (!path.startsWith("/v1/") || path.indexOf('#') >= 0) {
            throw new ApiException(0, "The requested Selsalix service path is invalid.");
        }
        byte[] encoded = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        return exchange(method, baseUrl + path, "application/json", encoded, token, idempotencyKey);
    }

    private String exchange(String method, String value, String contentType, byte[] body,
            String token, String idempotencyKey) throws ApiException {
        HttpsURLConnection connection = null;
        try {
            // secureUri and URL conversion throw IllegalArgumentException for bad addresses, which
            // the handler below maps to an ApiException.
            connection = (HttpsURLConnection) secureUri(value).toURL().openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply reaches the status check instead of being
            // fetched from another location.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (idempotencyKey != null) {
                connection.setRequestProperty("Idempotency-Key", idempotencyKey);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // A fixed length sends Content-Length up front instead of buffering or chunking
                // the body.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Any non-2xx status, 3xx included, becomes an ApiException carrying that code.
            if (status < 200 || status >= 300) {
                throw statusError(status);
            }
            try (InputStream stream = connection.getInputStream()) {
                return readUtf8(stream);
            }
        } catch (IllegalArgumentException error) {
            throw new ApiException(0, "The secure Selsalix service address is invalid.");
        } catch (IOException error) {
            throw new ApiException(0, "Could not connect to the Selsalix service. Try again when you are online.");
        } finally {
            // Runs on success and on failure, so the connection is released on every path.
            if (connection != null) connection.disconnect();
        }
    }

    private static String loadBaseUrl(Context context) {
        try (InputStream stream = context.getAssets().open("selsalix-service.json")) {
            JSONObject config = new JSONObject(readUtf8(stream));
            String value = config.optString("apiBaseUrl").trim();
            if (value.isEmpty()) return "";
            URI uri = secureUri(value);
            // A query or fragment in the base URL is rejected because paths are appended straight
            // after it.
            if (uri.getRawQuery() != null || uri.getRawFragment() != null) return "";
            return value.replaceFirst("/+$", "");
        } catch (IOException | JSONException | IllegalArgumentException ignored) {
            return "";
        }
    }

    private static URI secureUri(String value) {
        URI uri = URI.create(value);
        // Plain HTTP, a missing host, embedded credentials and fragments are all refused.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("A secure HTTPS URL is required");
        }
        return uri;
    }

    private static String readUtf8(InputStream stream) throws IOException {
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                // The check runs before the write, so a reply that would pass 4 MiB fails as soon
                // as one chunk crosses the limit, and the partial data is discarded.
                if (buffer.size() + read > MAX_RESPONSE_BYTES) {
                    throw new IOException("Response exceeds size limit");
                }
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static JSONObject parseObject(String response) throws ApiException {
        try {
            // An empty or blank body, for example from a 204 reply, becomes an empty object
            // instead of a parse error.
            return response.trim().isEmpty() ? new JSONObject() : new JSONObject(response);
        } catch (JSONException error) {
            throw unexpectedResponse();
        }
    }

    private static ApiException unexpectedResponse() {
        return new ApiException(0, "The Selsalix service returned an unexpected response.");
    }

    private static ApiException statusError(int status) {
        if (status == 401) {
            return new ApiException(status, "The sign-in details were rejected or the session has expired.");
        }
        if (status == 403) {
            return new ApiException(status, "This account does not have permission for that action.");
        }
        if (status == 429) {
            return new ApiException(status, "Too many attempts. Wait a moment and try again.");
        }
        if (status == 400 || status == 422) {
            return new ApiException(status, "Check the information you entered and try again.");
        }
        if (status == 404) {
            return new ApiException(status, "This Selsalix item or service could not be found.");
        }
        if (status == 409) {
            return new ApiException(status, "This item conflicts with an existing record. Refresh and try again.");
        }
        if (status == 413) {
            return new ApiException(status, "This file is too large for the Selsalix service.");
        }
        // Every status not matched above, including 5xx and 3xx, falls back to this message with
        // its own code.
        return new ApiException(status, "The Selsalix service is temporarily unavailable. Try again shortly.");
    }
}
