package com.obnevel.json;

/**
 * Android's org.json array under the name that LogSender uses.
 */
public class JSONArray extends org.json.JSONArray {
}
