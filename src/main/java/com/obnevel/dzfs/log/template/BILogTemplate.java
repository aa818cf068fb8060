/*
 * Turns a ClientInfo and a string map into the JSON text of one log body, with the log type fixed
 * per subclass.
 */
package com.obnevel.dzfs.log.template;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obnevel.dzfs.log.ClientInfo;
import com.obnevel.dzfs.log.eBILogType;

import java.util.Map;

/**
 * Builds a log body: one JSON object with the client info's fields, every otherInfo entry and
 * the type's id as logId. Each subclass only names its type.
 */
public abstract class BILogTemplate {
    private static final Gson gson = new Gson();
    private final eBILogType logType;

    protected BILogTemplate(eBILogType logType){
        this.logType = logType;
    }

    public String build(ClientInfo clientInfo, Map<String, String> otherInfo){
        // A null clientInfo gives an empty object, but a null otherInfo throws at the loop below.
        JsonObject body = clientInfo == null ? new JsonObject() : gson.toJsonTree(clientInfo).getAsJsonObject();
        for(Map.Entry<String, String> entry : otherInfo.entrySet()){
            // A key that matches a client field replaces that field's value.
            body.addProperty(entry.getKey(), entry.getValue());
        }
        // Added last, so it overrides any logId from otherInfo or the client info.
        body.addProperty("logId", logType.getLogId());
        return body.toString();
    }
}
