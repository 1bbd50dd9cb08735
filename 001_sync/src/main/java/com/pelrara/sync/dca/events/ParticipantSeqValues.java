/*
 * Holds lists of field values keyed by date, with a single-child mode in which a lookup ignores
 * the date asked for.
 */
package com.pelrara.sync.dca.events;

import com.pelrara.sync.dca.fieldmap.Value;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParticipantSeqValues {

    /**
     * Backed by a Hashtable, so neither a null date nor a null list can be stored.
     */
    Map<Date,List<Value>> participantSeqValues = null;

    boolean singleChildDocument = false;

    ParticipantSeqValues() {
        participantSeqValues = new Hashtable<Date,List<Value>>();
    }

    void put(Date _date, List<Value> _value) {
        participantSeqValues.put(_date,_value);
    }

    List<Value> get(Object _date) {
        // In single-child mode the list under the first key the key set yields is returned; with
        // exactly one entry, that list comes back whatever date is passed.
        if( isSingleChildDoc() && ! isEmpty()) {
            Iterator<Date> iterator = getKeySet().iterator();
            return participantSeqValues.get(iterator.next());
        }
        return participantSeqValues.get(_date);
    }

    Set<Date> getKeySet() {
        return participantSeqValues.keySet();
    }

    void setSingleChildDoc(boolean isSingleChild) {
        singleChildDocument = isSingleChild;
    }

    boolean isSingleChildDoc() {
        return singleChildDocument;
    }

    boolean isEmpty() {
        return participantSeqValues.isEmpty();
    }
}
