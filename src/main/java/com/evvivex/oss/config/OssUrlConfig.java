/*
 * Holds the evvivex.oss settings that LfsUtils reads: baseUrl for public and share links,
 * uploadUrl for the service calls, project code and security key for login, the default bucket
 * code and the token lifetime. Spring fills the fields through the setters.
 */
package com.evvivex.oss.config;

import com.evvivex.utils.StrUtils;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from properties under the evvivex.oss prefix.
 */
@Component
@ConfigurationProperties(prefix = "evvivex.oss")
public class OssUrlConfig {

    private String baseUrl;
    private String uploadUrl;
    private String projectCode;
    private String bucketCode;
    private String securityKey;
    /**
     * Kept as text; LfsUtils parses it with Integer.parseInt and multiplies it by 60, so it must
     * be a whole number, for example "30" gives 1800.
     */
    private String tokenExpire;

    public String getTokenExpire() {
        return tokenExpire;
    }

    public void setTokenExpire(String tokenExpire) {
        this.tokenExpire = tokenExpire;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getProjectCode() {
        return projectCode;
    }

    public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

    public String getBucketCode() {
        return bucketCode;
    }

    public void setBucketCode(String bucketCode) {
        this.bucketCode = bucketCode;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }

    /**
     * Falls back to baseUrl whenever StrUtils.isNull reports uploadUrl as unset, so a single
     * baseUrl setting serves both the service calls and the link building.
     */
    public String getUploadUrl() {
        if (!StrUtils.isNull(uploadUrl)) {
            return uploadUrl;
        }
        return baseUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }
}
