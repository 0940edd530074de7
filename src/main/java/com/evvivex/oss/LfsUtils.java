/*
 * Talks to a remote storage service over HTTP for uploads, downloads and share links, using the
 * settings in OssUrlConfig. Every upload, download and temporary-link call first builds a
 * parameter map through initRequestMap, which takes the login token from CacheManager or, if none
 * is cached, logs in through auth and uses the token it returns. Uploads post form data and wrap
 * the reply in a Return, while downloads and temporary-link requests post JSON. Public links are
 * assembled locally from baseUrl, project code, bucket and file id with no request, but temporary
 * links need a round trip to the server. Overloads without a bucket use the configured bucket
 * code, and uploads without an access type use PRIVATE.
 */
package com.evvivex.oss;

import com.evvivex.cache.CacheManager;
import com.evvivex.msg.Return;
import com.evvivex.oss.config.OssUrlConfig;
import com.evvivex.utils.HttpUtils;
import com.evvivex.utils.JsonUtils;
import com.evvivex.utils.StrUtils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriUtils;

@Component
public class LfsUtils implements OssUtils {

    @Autowired
    private OssUrlConfig conf;

    /**
     * Prefix of the cache key; the project code is appended to it, so each project code keeps its
     * own cached token.
     */
    public static final String TOKEN = LfsUtils.class.getName();

    /**
     * Logs in by posting project code and security key as JSON and returns the wrapped reply; on
     * success the token is cached, and a failed login is returned without touching the cache.
     */
    @Override
    public Return auth() {
        Map<String, String> param = new HashMap<>();
        param.put("system_code", conf.getProjectCode());
        param.put("system_pwd", conf.getSecurityKey());
        String response = HttpUtils.jsonPost(conf.getUploadUrl() + "/auth/v1.0/login", JsonUtils.toJson(param));
        Return msg = Return.wrapperReturn(response);
        if (!msg.isSuccessflag()) {
            return msg;
        }
        String token = StrUtils.trimStr(msg.getDataTable().get("token"));
        String cacheToken = StrUtils.trimStr(CacheManager.get(TOKEN + conf.getProjectCode()));
        // When the fresh token equals the cached one the entry is left alone, so its expiry is not
        // reset.
        if (token.equals(cacheToken)) {
            return msg;
        }
        // tokenExpire is multiplied by 60, so "30" gives 1800; a missing or non-numeric value
        // makes parseInt throw NumberFormatException even though the login itself succeeded.
        CacheManager.put(TOKEN + conf.getProjectCode(), token, Integer.parseInt(conf.getTokenExpire()) * 60);
        return msg;
    }

    @Override
    public Return put(InputStream file, String fileName, AccessType accessType) {
        return put(file, fileName, conf.getBucketCode(), accessType);
    }

    @Override
    public Return put(File file, AccessType accessType) {
        return put(file, conf.getBucketCode(), accessType);
    }

    @Override
    public Return put(byte[] file, String fileName, AccessType accessType) {
        return put(file, fileName, conf.getBucketCode(), accessType);
    }

    @Override
    public Return put(String filePath, AccessType accessType) {
        return put(filePath, conf.getBucketCode(), accessType);
    }

    /**
     * Overloads without an access type pass PRIVATE, then the next overload fills in the
     * configured bucket code.
     */
    @Override
    public Return put(InputStream file, String fileName) {
        return put(file, fileName, AccessType.PRIVATE);
    }

    @Override
    public Return put(File file) {
        return put(file, AccessType.PRIVATE);
    }

    @Override
    public Return put(byte[] file, String fileName) {
        return put(file, fileName, AccessType.PRIVATE);
    }

    @Override
    public Return put(String filePath) {
        return put(filePath, AccessType.PRIVATE);
    }

    @Override
    public Return put(InputStream file, String fileName, String bucketCode, AccessType accessType) {
        Map param = initRequestMap(bucketCode, accessType);
        // The name is percent-encoded as UTF-8, so "a b.txt" is sent as "a%20b.txt".
        param.put("file_name", UriUtils.encode(fileName, "UTF-8"));
        param.put("file", file);
        return putFile(param);
    }

    @Override
    public Return put(File file, String bucketCode, AccessType accessType) {
        // Unlike the stream and byte-array forms, no file_name entry is added for a File.
        Map param = initRequestMap(bucketCode, accessType);
        param.put("file", file);
        return putFile(param);
    }

    @Override
    public Return put(byte[] file, String fileName, String bucketCode, AccessType accessType) {
        Map param = initRequestMap(bucketCode, accessType);
        param.put("file", file);
        param.put("file_name", UriUtils.encode(fileName, "UTF-8"));
        return putFile(param);
    }

    /**
     * Stream, File and byte-array uploads all post to this one endpoint; base64 uploads use their
     * own.
     */
    private Return putFile(Map param) {
        String response = HttpUtils.formPost(conf.getUploadUrl() + "/put/v1.0/byte.do", param);
        return Return.wrapperReturn(response);
    }

    @Override
    public Return put(String filePath, String bucketCode, AccessType accessType) {
        return put(new File(filePath), bucketCode, accessType);
    }

    @Override
    public Return putBase64(String base64) {
        // Uses the configured bucket and PRIVATE, matching the other short upload overloads.
        return putBase64(base64, conf.getBucketCode(), AccessType.PRIVATE);
    }

    @Override
    public Return putBase64(String base64, String bucketCode, AccessType accessType) {
        Map param = initRequestMap(bucketCode, accessType);
        param.put("file", base64);
        String response = HttpUtils.formPost(conf.getUploadUrl() + "/put/v1.0/base64.do", param);
        return Return.wrapperReturn(response);
    }

    /**
     * Builds the fields every storage request carries. If no token is cached it calls auth and, on
     * a failed login, throws the exception taken from the Return, so callers get an exception
     * rather than a failed Return.
     */
    private Map initRequestMap(String bucketCode, AccessType accessType) {
        String token = StrUtils.trimStr(CacheManager.get(TOKEN + conf.getProjectCode()));
        if (StrUtils.isNull(token)) {
            Return msg = auth();
            if (!msg.isSuccessflag()) {
                throw msg.msg().getException();
            }
            token = StrUtils.trimStr(msg.getDataTable().get("token"));
        }
        Map param = new HashMap();
        param.put("system_code", conf.getProjectCode());
        param.put("bucket_code", bucketCode);
        // access_type is the trimStr form of the enum; getTempUrl always passes null here, and so
        // do the two-argument get and getBase64.
        param.put("access_type", StrUtils.trimStr(accessType));
        param.put("token", token);
        return param;
    }

    @Override
    public String sharePublicUrl4Byte(String fileId) {
        return sharePublicUrl4Byte(conf.getBucketCode(), fileId);
    }

    @Override
    public String sharePublicUrl4Base64(String fileId) {
        return sharePublicUrl4Base64(conf.getBucketCode(), fileId);
    }

    @Override
    public String shareTempUrl4Byte(String fileId) {
        return shareTempUrl4Byte(conf.getBucketCode(), fileId);
    }

    @Override
    public String shareTempUrl4Base64(String fileId) {
        return shareTempUrl4Base64(conf.getBucketCode(), fileId);
    }

    /**
     * Built locally without a request or token, and from baseUrl rather than the upload URL.
     */
    @Override
    public String sharePublicUrl4Byte(String bucketCode, String fileId) {
        return conf.getBaseUrl() + "/public/v1.0/byte/" + conf.getProjectCode() + "/" + bucketCode + "/" + fileId;
    }

    @Override
    public String sharePublicUrl4Base64(String bucketCode, String fileId) {
        return conf.getBaseUrl() + "/public/v1.0/base64/" + conf.getProjectCode() + "/" + bucketCode + "/" + fileId;
    }

    @Override
    public String shareTempUrl4Byte(String bucketCode, String fileId) {
        // Needs a server round trip; the path the service returns is appended after the share
        // prefix on baseUrl.
        String url = getTempUrl(bucketCode, fileId, null);
        return conf.getBaseUrl() + "/share/v1.0/byte/" + url;
    }

    @Override
    public String shareTempUrl4Base64(String bucketCode, String fileId) {
        String url = getTempUrl(bucketCode, fileId, null);
        return conf.getBaseUrl() + "/share/v1.0/base64/" + url;
    }

    /**
     * Asks the service for a temporary path to the file and throws the Return's exception when the
     * request fails, so a failure reaches share callers as an exception, not as text.
     */
    private String getTempUrl(String bucketCode, String fileId, AccessType accessType) {
        Map param = initRequestMap(bucketCode, accessType);
        param.put("file_id", fileId);
        Return msg = Return.wrapperReturn(HttpUtils.jsonPost(conf.getUploadUrl() + "/share/v1.0/url.do",
                JsonUtils.toJson(param)));
        if (!msg.isSuccessflag()) {
            throw msg.msg().getException();
        }
        return StrUtils.trimStr(msg.getDataTable().get("url"));
    }

    @Override
    public byte[] get(String fileId) {
        return get(conf.getBucketCode(), fileId);
    }

    @Override
    public byte[] get(String bucketCode, String fileId) {
        return get(bucketCode, fileId, null);
    }

    @Override
    public byte[] get(String bucketCode, String fileId, AccessType accessType) {
        Map param = initRequestMap(bucketCode, accessType);
        param.put("file_id", fileId);
        // The bytes come straight from binaryPost with no Return wrapper around them.
        return HttpUtils.binaryPost(conf.getUploadUrl() + "/get/v1.0/byte.do", JsonUtils.toJson(param));
    }

    @Override
    public String getBase64(String fileId) {
        return getBase64(conf.getBucketCode(), fileId);
    }

    @Override
    public String getBase64(String bucketCode, String fileId) {
        return getBase64(bucketCode, fileId, null);
    }

    @Override
    public String getBase64(String bucketCode, String fileId, AccessType accessType) {
        Map param = initRequestMap(bucketCode, accessType);
        param.put("file_id", fileId);
        // Returns the raw response text of jsonPost rather than a Return-wrapped value.
        return HttpUtils.jsonPost(conf.getUploadUrl() + "/get/v1.0/base64.do", JsonUtils.toJson(param));
    }
}
