/*
 * Sends POST requests through one shared Apache HttpClient 5 client. jsonPost and binaryPost send
 * the given text as an application/json body, and formPost builds a multipart body. All three hand
 * their entity to post with a handler that turns the response into UTF-8 text or raw bytes.
 * Because execute is given a handler, the client closes the response after the handler has read
 * the body. An IOException from sending or reading is rethrown unchecked.
 */
package com.evvivex.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

/**
 * HTTP POST helpers. Each returns the response body whatever its status, and throws an unchecked
 * exception only when no answer comes.
 */
public final class HttpUtils {

    /**
     * Created once at class load and used by every call, so all requests share its connections.
     */
    private static final CloseableHttpClient CLIENT = HttpClients.createDefault();

    /**
     * The charset named by the response wins; UTF-8 is used only when the response names none.
     */
    private static final HttpClientResponseHandler<String> TEXT =
            response -> EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

    private HttpUtils() {
    }

    public static String jsonPost(String url, String json) {
        return post(url, new StringEntity(json, ContentType.APPLICATION_JSON), TEXT);
    }

    public static byte[] binaryPost(String url, String json) {
        // Returns the body as raw bytes, with no charset decoding, so downloaded file content
        // stays as sent.
        return post(url, new StringEntity(json, ContentType.APPLICATION_JSON),
                response -> EntityUtils.toByteArray(response.getEntity()));
    }

    /**
     * Posts multipart/form-data: a File, byte[] or InputStream value goes as a file part, any
     * other value as text.
     */
    public static String formPost(String url, Map<?, ?> param) {
        MultipartEntityBuilder form = MultipartEntityBuilder.create();
        // Text parts declare UTF-8 so that non-ASCII values keep their characters.
        ContentType text = ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8);
        param.forEach((key, value) -> {
            String name = key.toString();
            if (value instanceof File file) {
                // The builder takes the part's filename from the file itself.
                form.addBinaryBody(name, file);
            } else if (value instanceof byte[] bytes) {
                // A byte array has no file name of its own, so the field name is sent as its
                // filename.
                form.addBinaryBody(name, bytes, ContentType.APPLICATION_OCTET_STREAM, name);
            } else if (value instanceof InputStream stream) {
                form.addBinaryBody(name, stream, ContentType.APPLICATION_OCTET_STREAM, name);
            } else {
                // Null becomes an empty text part through trimStr, and any other value becomes its
                // trimmed toString.
                form.addTextBody(name, StrUtils.trimStr(value), text);
            }
        });
        return post(url, form.build(), TEXT);
    }

    private static <T> T post(String url, HttpEntity entity, HttpClientResponseHandler<T> handler) {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        try {
            return CLIENT.execute(post, handler);
        } catch (IOException e) {
            // Wrapped so callers need no throws clause; an error status never reaches here,
            // because the handlers return the body for any status.
            throw new UncheckedIOException(e);
        }
    }
}
