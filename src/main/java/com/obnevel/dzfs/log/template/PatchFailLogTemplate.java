/*
 * Fixes the template's log type to eBILogType.PatchFail; build does the rest.
 */
package com.obnevel.dzfs.log.template;

import com.obnevel.dzfs.log.eBILogType;

public class PatchFailLogTemplate extends BILogTemplate {
    public PatchFailLogTemplate(){
        super(eBILogType.PatchFail);
    }
}
