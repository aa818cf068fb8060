/*
 * Holds the client details that Gson fills from the host's JSON by field name, so each field name
 * must match a JSON key. BILogTemplate turns the whole object back into JSON, and Gson leaves out
 * fields that are null.
 */
package com.obnevel.dzfs.log;

/**
 * The client info that the host hands in as JSON. JsonUtil reads and the templates write its
 * fields directly.
 */
public class ClientInfo {
    private String channelId;
    private String subChannelId;
    private String clientPlatForm;
    private String netType;
    private String clientVersion;
    private String phoneType;
    private String clientIp;
    private String imei;
    private String imac;
    private String phoneOp;
    private String sdkVersion;
    private String accountId;
    /**
     * Set only through the setter; the tests expect channelId and accountId joined as "1_42", and
     * no key when accountId is empty.
     */
    private String regChannelId_uid;

    public String getChannelId(){
        return channelId;
    }

    public String getAccountId(){
        return accountId;
    }

    public void setRegChannelId_uid(String regChannelId_uid){
        this.regChannelId_uid = regChannelId_uid;
    }

    public void setClientIp(String clientIp){
        this.clientIp = clientIp;
    }
}
