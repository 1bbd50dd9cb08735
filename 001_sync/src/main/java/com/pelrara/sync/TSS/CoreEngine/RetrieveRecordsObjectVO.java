/*
 * Carries the parameters of one record retrieval: account, device, the requesting action, buffer,
 * count and size limits, the wanted fields and two filter nodes. The fields are protected and most
 * have setters, so one instance can be filled in stages.
 */
package com.pelrara.sync.TSS.CoreEngine;

import com.pelrara.sync.TSS.Action.ActionRetrieveRecords;
import com.pelrara.sync.TSS.Action.ActionView;
import com.pelrara.sync.TSS.Filters.FilterNode;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.logging.XLog;

import java.util.Collection;

public class RetrieveRecordsObjectVO {
    protected TSSAccountID account;
    protected DeviceID device;
    /**
     * Declared as ActionView, yet the full constructor stores an ActionRetrieveRecords here.
     */
    protected ActionView action;
    protected int bufferSize;
    protected int maxCount;
    protected int maxSize;
    protected Collection<String> fields;
    /**
     * Neither filter node is set by a constructor or setter here, so both stay null unless a
     * subclass or same-package code assigns them.
     */
    protected FilterNode newFilterNode;
    protected FilterNode newNoDeleteFilterNode;

    /**
     * Leaves every reference null and the three int limits at zero; bufferSize and maxSize have no
     * setters.
     */
    public RetrieveRecordsObjectVO() {
    }

    public RetrieveRecordsObjectVO(TSSAccountID accountIn, DeviceID deviceIn, ActionRetrieveRecords actionIn, int bufferSizeIn, int maxCountIn, int maxSizeIn, Collection<String> fieldsIn) {
        this.account = accountIn;
        this.action = actionIn;
        this.device = deviceIn;
        this.bufferSize = bufferSizeIn;
        this.maxCount = maxCountIn;
        this.maxSize = maxSizeIn;
        this.fields = fieldsIn;
    }

    public void setAccount(TSSAccountID account) {
        this.account = account;
    }

    public TSSAccountID getAccount() {
        return this.account;
    }

    public void setDevice(DeviceID deviceIn) {
        // Logs the incoming device at FINEST before storing it.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.CoreEngine", "RetrieveRecordsObjectVO", "setDevice", 101, 0, deviceIn);
        }

        this.device = deviceIn;
    }

    public DeviceID getDevice() {
        return this.device;
    }

    public void setAction(ActionView action) {
        this.action = action;
    }

    public ActionView getAction() {
        return this.action;
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getMaxCount() {
        return this.maxCount;
    }

    public int getMaxSize() {
        return this.maxSize;
    }

    public void setFields(Collection<String> fields) {
        this.fields = fields;
    }

    public Collection<String> getFields() {
        return this.fields;
    }

    public FilterNode getNewFilterNode() {
        return this.newFilterNode;
    }

    public FilterNode getNewNoDeleteFilterNode() {
        return this.newNoDeleteFilterNode;
    }
}
