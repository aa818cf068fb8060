/*
 * Numbers the three log types and maps an integer id back to its constant.
 */
package com.obnevel.dzfs.log;

public enum eBILogType {
    CrashLog(1,"异常日志"),
    PatchFinish(2,"补丁成功日志"),
    PatchFail(3,"补丁失败日志");
    /**
     * Lazily filled copy of values(), reused by later lookups.
     */
    private static  eBILogType[] allValue;

    private int logId;
    private String logDesc;
    private eBILogType(int _logId, String _logDesc){
        logId = _logId;
        logDesc = _logDesc;
    }
    public int getLogId(){
        return logId;
    }
    public String getLogDesc(){
        return logDesc;
    }
    /**
     * Linear search by id; an unmatched id such as 0 or 7 returns CrashLog, never null.
     */
    public static eBILogType getLogType(int type){
        if(allValue == null){
            allValue = eBILogType.values();
        }
        for(eBILogType logType:allValue){
            if(logType.getLogId() == type){
                return logType;
            }
        }
        return CrashLog;
    }
}
