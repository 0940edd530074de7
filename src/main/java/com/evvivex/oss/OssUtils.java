/*
 * Declares the storage operations: login, uploads from a stream, File, byte array, file path or
 * base64 text, downloads as bytes or base64 text, and builders for public and temporary share
 * links. Most operations come in a form that names the bucket and a short form that relies on
 * defaults; LfsUtils implements them over HTTP.
 */
package com.evvivex.oss;

import com.evvivex.msg.Return;

import java.io.File;
import java.io.InputStream;

public interface OssUtils {

    Return auth();

    Return put(InputStream file, String fileName, AccessType accessType);

    Return put(File file, AccessType accessType);

    Return put(byte[] file, String fileName, AccessType accessType);

    Return put(String filePath, AccessType accessType);


    Return put(InputStream file, String fileName, String bucketCode, AccessType accessType);

    Return put(File file, String bucketCode, AccessType accessType);

    Return put(byte[] file, String fileName, String bucketCode, AccessType accessType);

    Return put(String filePath, String bucketCode, AccessType accessType);


    Return putBase64(String base64, String bucketCode, AccessType accessType);


    /**
     * In LfsUtils this form passes a null access type to the three-argument form.
     */
    byte[] get(String bucketCode, String fileId);

    byte[] get(String bucketCode, String fileId, AccessType accessType);

    String getBase64(String bucketCode, String fileId);

    String getBase64(String bucketCode, String fileId, AccessType accessType);


    String sharePublicUrl4Byte(String bucketCode, String fileId);

    String sharePublicUrl4Base64(String bucketCode, String fileId);

    String shareTempUrl4Byte(String bucketCode, String fileId);

    String shareTempUrl4Base64(String bucketCode, String fileId);


    /**
     * Short forms without bucket or access type; LfsUtils fills in the configured bucket code and,
     * for uploads, PRIVATE.
     */
    Return put(InputStream file, String fileName);

    Return put(File file);

    Return put(byte[] file, String fileName);

    Return put(String filePath);

    Return putBase64(String base64);


    String sharePublicUrl4Byte(String fileId);

    String sharePublicUrl4Base64(String fileId);

    String shareTempUrl4Byte(String fileId);

    String shareTempUrl4Base64(String fileId);


    byte[] get(String fileId);

    String getBase64(String fileId);
}
