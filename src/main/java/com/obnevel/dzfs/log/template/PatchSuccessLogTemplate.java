/*
 * Fixes the log type to eBILogType.PatchFinish; BILogTemplate.build does the rest.
 */
package com.obnevel.dzfs.log.template;

import com.obnevel.dzfs.log.eBILogType;

public class PatchSuccessLogTemplate extends BILogTemplate {
    public PatchSuccessLogTemplate(){
        super(eBILogType.PatchFinish);
    }
}
