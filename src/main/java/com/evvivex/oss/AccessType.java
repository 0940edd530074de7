/*
 * Names the two access levels that LfsUtils sends to the storage service as access_type.
 */
package com.evvivex.oss;

public enum AccessType {
    /**
     * 公共读，无需访问权限
     */
    PUBLIC,
    /**
     * 私有访问，需校验访问权限
     */
    PRIVATE;

}
