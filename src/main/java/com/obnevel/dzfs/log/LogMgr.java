/*
 * Static entry points that pass configuration and log requests to the shared LogSender singleton.
 * Setting the save directory also reloads records left by earlier failed sends and queues their
 * resend. sendLog takes either a numeric type string with a JSON object of extra fields, which it
 * converts into an enum and a string map, or those already converted. Both forms end in
 * LogSender.SendLog, which does the work in the background.
 */
package com.obnevel.dzfs.log;

import android.util.Log;

import com.obnevel.utils.JsonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LogMgr {
    public static void initLogServerAddress(String url){
        LogSender.getInstance().initLogServerAddress(url);
    }

    public static void initClientInfo(String strClientInfo){
        LogSender.getInstance().initClientInfo(strClientInfo);
    }

    public static void initClientInfo(String versions, String project){
        LogSender.getInstance().initClientInfo(versions,project);
    }

    /**
     * Besides storing the directory, the sender reads the pending file there and queues a resend,
     * which posts to whatever server address is set when that task runs.
     */
    public static void initLogSavePath(String path){
        Log.d("lida", "initLogSavePath:" + path);
        LogSender.getInstance().initPath(path);
    }

    /**
     * Any exception in these steps, for example from a type such as "abc", is only written to the
     * debug log and nothing is sent.
     */
    public static void sendLog(String type, String strOtherInfo){
        Log.d("lida", "send Log type:" + type + ", loginfo:"+strOtherInfo);
        try{
            int logType = Integer.parseInt(type);
            // An id with no matching constant falls back to CrashLog, so "2" gives PatchFinish but
            // "9" gives CrashLog.
            eBILogType biLogType = eBILogType.getLogType(logType);
            Map<String, Object> readJson2Map = JsonUtil.readJson2Map(strOtherInfo, String.class);
            Map<String, String> otherInfo = new HashMap<>();
            Iterator<Map.Entry<String, Object>> iterator = readJson2Map.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, Object> entry = iterator.next();
                // Values are turned into strings because the sender takes only string maps; a null
                // value would throw here and end in the catch below.
                otherInfo.put(entry.getKey(), entry.getValue().toString());
            }
            sendLog(biLogType, otherInfo);
        }catch(Exception ex){
            Log.d("lida","send Log exception:"+ex.getMessage());
        }

    }
    /**
     * Returns without waiting for the post; the map passed in gains a logTime entry when the type
     * has a template.
     */
    public static void sendLog(eBILogType type, Map<String, String> otherInfo){
        LogSender.getInstance().SendLog(type,otherInfo);
    }

    /**
     * Standalone run that sets up the singleton and sends one log built from the sample JSON. The
     * system property logServerAddress, if set, replaces the default server address.
     */
    public static void main(String[] args){
        LogSender.getInstance().initPath("D:/doc");
        LogSender.getInstance().initClientInfo("1.0.0_1","dzfs");
        LogSender.getInstance().initLogServerAddress(System.getProperty("logServerAddress", "http://203.0.113.10:7778"));
        String strClientInfo ="{\"channelId\":\"1\",\"subChannelId\":\"2\",\"clientPlatForm\":\"5\",\"netType\":\"\"" +
                ",\"clientVersion\":\"ios_1.0.0_0\",\"phoneType\":\"iPhone 6 Plus (A1522/A1524)\",\"clientIp\":\"192.168.4.167\"" +
                ",\"imei\":\"\",\"imac\":\"02:00:00:00:00:00\",\"phoneOp\":\"中国联通\",\"sdkVersion\":\"2.0.0\"}";
        LogSender.getInstance().initClientInfo(strClientInfo);
        String strOtherInfo ="{\"optype\":\"exception_weak\",\"exception_reason\":\"网络超时\"}";
        Map<String, Object> readJson2Map = JsonUtil.readJson2Map(strOtherInfo, String.class);
        Map<String, String> otherInfo = new HashMap<>();
        Iterator<Map.Entry<String, Object>> iterator = readJson2Map.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, Object> entry = iterator.next();
            otherInfo.put(entry.getKey(), entry.getValue().toString());
        }
        eBILogType biLogType = eBILogType.getLogType(1);
        LogMgr.sendLog(biLogType, otherInfo);
    }
}
