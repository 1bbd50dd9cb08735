package com.pelrara.sync.servlet;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

/**
 * Test helper: a user at /traveler, signed in with HTTP Basic, as a browser (query strings, forms
 * and file uploads) or as the product's own sync client (its User-Agent and a device ID on every
 * request). Redirects are not followed, so a 302 is seen as such.
 */
final class TravelerClient
{
    /** The User-Agent of the product's Android sync client. */
    static final String ANDROID_CLIENT = "Lotus Traveler Android 9.0";

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final String base;
    private final String authorization;
    private final String userAgent;

    /** @param base the server's base URL; user null: no sign-in; userAgent null: a desktop browser */
    TravelerClient(String base, String user, String password, String userAgent)
    {
        this.base = base;
        this.authorization = (null == user) ? null
            : "Basic " + Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
        this.userAgent = (null == userAgent) ? "Mozilla/5.0 (X11; Linux x86_64)" : userAgent;
    }

    private HttpResponse<String> send(String pathAndQuery, String contentType, byte[] body) throws Exception
    {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(pathAndQuery.startsWith("http") ? pathAndQuery : base + pathAndQuery))
            .timeout(Duration.ofSeconds(90)).header("User-Agent", userAgent);
        if (null != authorization)
            b.header("Authorization", authorization);
        if (null == body)
            b.GET();
        else
            b.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofByteArray(body));
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /** GET /traveler with the query (may be empty). */
    HttpResponse<String> get(String query) throws Exception
    {
        return send("/traveler" + (query.isEmpty() ? "" : "?" + query), null, null);
    }

    /** POST of a body to a path with query, or to a whole URL (such as a SyncML RespURI). */
    HttpResponse<String> post(String pathOrUrl, String contentType, String body) throws Exception
    {
        return send(pathOrUrl, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** POST of a form (application/x-www-form-urlencoded) to the path. */
    HttpResponse<String> postForm(String path, Map<String, String> fields) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> f : fields.entrySet())
            sb.append(0 == sb.length() ? "" : "&").append(URLEncoder.encode(f.getKey(), StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(f.getValue(), StandardCharsets.UTF_8));
        return post(path, "application/x-www-form-urlencoded", sb.toString());
    }

    /** POST of a multipart/form-data form to /traveler: the fields, then a file part "file". */
    HttpResponse<String> postMultipart(Map<String, String> fields, String fileName, byte[] file) throws Exception
    {
        String boundary = "----TravelerClient" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> f : fields.entrySet())
            out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"\r\n\r\n"
                + f.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.writeBytes(file);
        out.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send("/traveler", "multipart/form-data; boundary=" + boundary, out.toByteArray());
    }
}
