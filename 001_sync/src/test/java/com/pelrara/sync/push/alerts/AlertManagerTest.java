/*
 * Checks AlertManager's filter matching for a single mail alert. The test parses an XML alert
 * configuration into alert objects with parseAlerts. It then passes variants of one new, unread
 * mail to isMatch, changing one field at a time: the sender, the read flag, the change kind and
 * the application.
 */
package com.pelrara.sync.push.alerts;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * A device's alert configuration decides which changes become push alerts.
 */
class AlertManagerTest
{
    /**
     * Builds a newly added mail change. Each case below starts from it and alters one field.
     */
    private static AlertData mail(String sender, boolean isRead)
    {
        AlertData ad = new AlertData();
        ad.setApplicationId(AlertConstants.APPLICATION_ID_MAIL);
        ad.setChangeAdd(true);
        ad.setSender(sender);
        ad.setRead(isRead);
        return ad;
    }

    @Test
    void onlyUnreadNewMailFromTheListedSendersMatches() throws Exception
    {
        // The sender pattern goes into the configuration Base64-encoded; it is the regular
        // expression "@example\.com".
        String senders = Base64.getEncoder().encodeToString("@example\\.com".getBytes(StandardCharsets.UTF_8));
        // With ChangeUpdate and Read set to false, the asserts expect updates and mails already
        // read not to match.
        String config = "<Alerts><Alert><Type>1</Type><ProviderID>110</ProviderID><FilterList><Filter>"
                + "<Application>2</Application><SenderList><NameRegEx>" + senders + "</NameRegEx></SenderList>"
                + "<ChangeUpdate>false</ChangeUpdate><Read>false</Read>"
                + "</Filter></FilterList><ContentFilter><Sender>true</Sender></ContentFilter></Alert></Alerts>";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));

        // Only the first parsed alert is used.
        AlertObj alert = AlertManager.parseAlerts(doc).get(0);

        // A sender with a display name and angle brackets still matches, because the address part
        // fits the pattern.
        assertTrue(AlertManager.isMatch(alert, mail("Jane <jane@example.com>", false)));
        assertFalse(AlertManager.isMatch(alert, mail("Jane <jane@example.com>", true)));
        assertFalse(AlertManager.isMatch(alert, mail("joe@other.org", false)));
        // The mail is made an update rather than an add; it must not match.
        AlertData update = mail("jane@example.com", false);
        update.setChangeAdd(false);
        update.setChangeUpdate(true);
        assertFalse(AlertManager.isMatch(alert, update));
        AlertData calendar = mail("jane@example.com", false);
        // The same mail under the calendar application id must not match the mail filter.
        calendar.setApplicationId(AlertConstants.APPLICATION_ID_CALENDAR);
        assertFalse(AlertManager.isMatch(alert, calendar));
    }
}
