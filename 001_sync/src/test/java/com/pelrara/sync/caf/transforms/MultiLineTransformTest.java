package com.pelrara.sync.caf.transforms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Multiline event summaries for a device that shows a summary on one line only: the lines after
 * the first go to the description ahead of the marker, and come back from it.
 */
class MultiLineTransformTest
{
    @Test
    void exceptionWithoutDescriptionGetsItsOwnLinesAndTheSeriesDescription()
    {
        TSSEvent series = new TSSEvent();
        series.setSummary("Review\nagenda");
        series.setDescription("Room 4");
        TSSEvent moved = new TSSEvent();
        moved.setSummary("Review\nbudget");
        series.addException(moved);
        Map<String, RawValue> fields = new HashMap<String, RawValue>();
        fields.put("!Event", new RawValue(series));

        MultiLineTransform.processTSSEvent(fields, true);
        TSSEvent sent = fields.get("!Event").getTSSEvent(null);
        assertEquals("Review", sent.getSummary());
        assertEquals("\nagenda" + MultiLineTransform.SEPARATOR + "Room 4", sent.getDescription());
        assertEquals("Review", sent.getException(0).getSummary());
        assertEquals("\nbudget" + MultiLineTransform.SEPARATOR + "Room 4", sent.getException(0).getDescription());

        // the device sends the series back as it got it
        MultiLineTransform.processTSSEvent(fields, false);
        TSSEvent back = fields.get("!Event").getTSSEvent(null);
        assertEquals("Review\nbudget", back.getException(0).getSummary());
        assertEquals("Room 4", back.getException(0).getDescription());
    }
}
