package com.obnevel.json;

/**
 * Android's org.json object under the name that LogSender uses.
 */
public class JSONObject extends org.json.JSONObject {
}
