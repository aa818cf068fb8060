/*
 * Fixes the template's log type to eBILogType.CrashLog; build does the rest.
 */
package com.obnevel.dzfs.log.template;

import com.obnevel.dzfs.log.eBILogType;

public class CrashLogTemplate extends BILogTemplate {
    public CrashLogTemplate(){
        super(eBILogType.CrashLog);
    }
}
