/*
 * Subclass of Status that marks a status as coming from a force delete. Every constructor passes
 * its arguments straight to the matching Status constructor.
 */
package com.pelrara.sync.caf;

/**
 * ForceDeleteStatus, lightweight class to convey the status of force
 * deletes.
 */
 
public class ForceDeleteStatus extends Status {
    private static final long serialVersionUID = 3257846571587481650L;

    public ForceDeleteStatus() {
        super();
    }

    public ForceDeleteStatus(short typeValue, short errorCode) {
        super(typeValue, errorCode);
    }

    public ForceDeleteStatus(short typeValue, short errCode, String errdesc) {
        super(typeValue, errCode, errdesc);
    }

    public ForceDeleteStatus(short typeValue, short errorCode, short actionType) {
        super(typeValue, errorCode, actionType);
    }

    public ForceDeleteStatus(short typeValue, short errCode, short actionType, String errdesc) {
        super(typeValue, errCode, actionType, errdesc);
    }

    public ForceDeleteStatus(Status stat) {
        super(stat);
    }

    /**
     * toString
     * 
     * @return information describing the status as a String
     */
    @Override
    public String toString() {
        // The prefix is put before Status's own text so that log output tells force-delete
        // statuses apart from plain ones.
        return "[ForceDeleteStatus]" + super.toString();
    }

}
