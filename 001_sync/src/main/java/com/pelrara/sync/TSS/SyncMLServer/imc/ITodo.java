package com.pelrara.sync.TSS.SyncMLServer.imc;

/** an iCal VTODO object */
public class ITodo extends ICalEntity {
    /**
     * Entity name "VTODO" is passed to ICalEntity.
     */
    public ITodo(ICal ical) {
        super(ical,"VTODO");
    }
}
