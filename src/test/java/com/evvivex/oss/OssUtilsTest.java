/*
 * Starts a FileServiceStub HTTP server on a free port before the Spring context is built and
 * points evvivex.oss.base-url at it. The tests then drive the injected OssUtils through login,
 * each upload overload, download, base64 and share links, comparing the bytes that come back. They
 * also check CacheManager expiry and how Return handles bodies that are not envelopes. The token
 * cached in CacheManager under LfsUtils.TOKEN plus the project code is static state shared by all
 * tests. The login test changes the security key on the OssUrlConfig bean and restores it in
 * finally.
 */
package com.evvivex.oss;

import com.evvivex.cache.CacheManager;
import com.evvivex.msg.Return;
import com.evvivex.oss.config.OssConfig;
import com.evvivex.oss.config.OssUrlConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import lfs.FileServiceStub;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each job of OssUtils, as a Spring Boot application that imports OssConfig is handed it, against
 * the file service stand-in.
 */
@SpringBootTest(classes = OssUtilsTest.App.class, properties = {"evvivex.oss.project-code=demo",
        "evvivex.oss.bucket-code=files", "evvivex.oss.security-key=secret", "evvivex.oss.token-expire=30"})
class OssUtilsTest {

    // Boots only auto-configuration plus the imported OssConfig, as a host application would.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(OssConfig.class)
    static class App {
    }

    // Must match the text the server sends on a refused login, which reaches callers as Return's
    // msg.
    private static final String REFUSED = "wrong system code or security key";
    // Mixes non-ASCII and ASCII text, so a round trip shows the bytes survive UTF-8 and multipart
    // handling.
    private static final byte[] DATA = "文件 content".getBytes(StandardCharsets.UTF_8);
    // Static because the property is registered in a static method before the context exists; the
    // share-link test compares its link against it.
    private static String baseUrl;

    @DynamicPropertySource
    static void fileService(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the server take any free port, which is then read back from the bound
        // address.
        baseUrl = "http://localhost:" + FileServiceStub.start(0, "demo", "secret").getAddress().getPort();
        registry.add("evvivex.oss.base-url", () -> baseUrl);
    }

    @Autowired
    private OssUtils oss;

    @Autowired
    private OssUrlConfig conf;

    // Asserts success first, so a failed upload fails here rather than with a null file_id.
    private static String fileId(Return put) {
        assertTrue(put.isSuccessflag());
        return put.getDataTable().get("file_id").toString();
    }

    // A plain GET that sends no token, so a passing fetch shows the link works without a login.
    private static byte[] fetch(String link) throws IOException {
        try (InputStream in = URI.create(link).toURL().openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    void loginCachesTheTokenAndAWrongKeyIsRefused() {
        Return login = oss.auth();
        assertTrue(login.isSuccessflag());
        Object token = CacheManager.get(LfsUtils.TOKEN + "demo");
        assertEquals(login.getDataTable().get("token"), token);

        // Later tests share this Spring context, so the finally block must put the right key back.
        conf.setSecurityKey("wrong");
        try {
            Return refused = oss.auth();
            assertFalse(refused.isSuccessflag());
            assertEquals(REFUSED, refused.msg().getException().getMessage());
            // A refused login must leave the earlier cached token in place.
            assertEquals(token, CacheManager.get(LfsUtils.TOKEN + "demo"));

            // With an empty cached token, the test expects put to log in again, be refused and
            // throw the refusal text.
            CacheManager.put(LfsUtils.TOKEN + "demo", "", 60);
            RuntimeException e = assertThrows(RuntimeException.class, () -> oss.put(DATA, "a.txt"));
            assertEquals(REFUSED, e.getMessage());
        } finally {
            conf.setSecurityKey("secret");
        }
    }

    @Test
    void everyUploadFormReadsBackTheSameBytes(@TempDir Path dir) throws IOException {
        Path path = Files.write(dir.resolve("文件.txt"), DATA);
        // Covers a stream with a non-ASCII, spaced name, a byte array, a File and a path string;
        // each must read back identical bytes.
        for (Return put : List.of(oss.put(new ByteArrayInputStream(DATA), "名 1.txt"), oss.put(DATA, "b.txt"),
                oss.put(path.toFile()), oss.put(path.toString()))) {
            assertArrayEquals(DATA, oss.get(fileId(put)));
        }
        // The bucket-taking overloads must store to and read from bucket "other".
        assertArrayEquals(DATA, oss.get("other", fileId(oss.put(DATA, "c.txt", "other", AccessType.PUBLIC))));
    }

    @Test
    void base64UploadReadsBackTheSameText() {
        String base64 = Base64.getEncoder().encodeToString(DATA);
        assertEquals(base64, oss.getBase64(fileId(oss.putBase64(base64))));
    }

    @Test
    void shareLinksServeTheFile() throws IOException {
        String id = fileId(oss.put(DATA, "p.txt", AccessType.PUBLIC));
        String link = oss.sharePublicUrl4Byte(id);
        // A public link is the base URL, then /public/v1.0/byte/, the project, the bucket and the
        // file id.
        assertEquals(baseUrl + "/public/v1.0/byte/demo/files/" + id, link);
        assertArrayEquals(DATA, fetch(link));

        // A temporary link must serve a file that was uploaded without an access type.
        assertArrayEquals(DATA, fetch(oss.shareTempUrl4Byte(fileId(oss.put(DATA, "t.txt")))));
    }

    @Test
    void anExpiredEntryAndANonEnvelopeAnswerAreNothing() {
        // Zero seconds makes expiresAt equal to the put time, and get treats now >= expiresAt as
        // expired, so the entry is already gone.
        CacheManager.put("key", "value", 0);
        assertNull(CacheManager.get("key"));
        // An empty body fails Jackson parsing, so it gives a failed Return, as the HTML body does.
        assertFalse(Return.wrapperReturn("").isSuccessflag());
        assertFalse(Return.wrapperReturn("<html>busy</html>").isSuccessflag());
    }
}
