/*
 * Checks that an attachment filter, built from a bracketed filter string plus an administrator
 * limit, still reports attachments as included and still gives its size limit after a round trip
 * through Java serialization. It also checks that nested OR lists inside a compound filter or an
 * attachment filter accept the listed file types and reject others.
 */
package com.pelrara.sync.caf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Attachment filters as the device profile gives them ("!sync_SyncFilterCaf"): serialized, and
 * with nested bracketed lists.
 */
class AttachmentsFilterTest
{
    @Test
    void keepsTheAdminLimitWhenSerialized() throws Exception
    {
        AttachmentsFilter filter = new AttachmentsFilter("AND[includeAttachments=true, attachSize<500]", 1000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(filter);
        }
        AttachmentsFilter read = (AttachmentsFilter) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertTrue(read.getAttachments());
        // 500 * 1024 = 512000, so the limit read back is the filter's attachSize bound of 500
        // scaled by 1024, not the 1000 passed as the admin limit.
        assertEquals(500 * 1024, read.getMaxSize(null));
    }

    @Test
    void evaluatesNestedLists() throws Exception
    {
        CompoundFilter types = new CompoundFilter("OR[attachType=jpg, OR[attachType=gif, attachType=png]]");
        // png appears only in the inner OR list, so a true result shows that the nested list is
        // searched too.
        assertTrue(types.evaluate("png"));
        assertFalse(types.evaluate("exe"));

        AttachmentsFilter filter = new AttachmentsFilter("AND[includeAttachments=true, OR[attachType=jpg, OR[attachType=gif]]]");
        assertTrue(filter.isAcceptableType("gif"));
        assertFalse(filter.isAcceptableType("exe"));
    }
}
