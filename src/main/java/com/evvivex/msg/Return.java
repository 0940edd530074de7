/*
 * Parses a file-service response body into a Return with a shared Jackson mapper: the success
 * flag, a Message built from the trimmed msg text and the dataTable map. Callers check
 * isSuccessflag, read results from getDataTable, and on failure can throw msg().getException().
 */
package com.evvivex.msg;

import com.evvivex.utils.StrUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * The file service's answer envelope: {"successflag": true|false, "msg": "text", "dataTable": {...}}.
 */
public class Return {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private boolean successflag;
    private Message msg;
    private Map<String, Object> dataTable = new HashMap<>();

    /**
     * Reads a response body. An empty body or one that is not the envelope gives a failed Return
     * saying so.
     */
    @SuppressWarnings("unchecked")
    public static Return wrapperReturn(String response) {
        Return ret = new Return();
        try {
            Map<String, Object> map = MAPPER.readValue(response, new TypeReference<Map<String, Object>>() { });
            // Only a JSON boolean true sets the flag; a missing key, null or the string "true" all
            // leave it false.
            ret.successflag = Boolean.TRUE.equals(map.get("successflag"));
            // trimStr turns a missing or null msg into "", so msg is never null after a parse that
            // succeeds.
            ret.msg = new Message(StrUtils.trimStr(map.get("msg")));
            // A dataTable that is absent or not a JSON object keeps the empty HashMap from the
            // field initializer, so getDataTable does not return null here.
            if (map.get("dataTable") instanceof Map) {
                ret.dataTable = (Map<String, Object>) map.get("dataTable");
            }
        } catch (JsonProcessingException e) {
            // Empty text, HTML or a JSON array all fail to parse as a map and land here, leaving
            // successflag false and dataTable empty.
            ret.msg = new Message("The file service gave no envelope: " + StrUtils.trimStr(response));
        }
        return ret;
    }

    public boolean isSuccessflag() {
        return successflag;
    }

    public Map<String, Object> getDataTable() {
        return dataTable;
    }

    public Message msg() {
        return msg;
    }
}
