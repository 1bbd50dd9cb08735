/*
 * Stand-in for the native library travelerca (libtravelerca.so): what it asks the SaaS directory
 * service about subscribers and customers. The directory is the Domino stand-in's saasdir.nsf:
 * a subscriber's "Subscriber" document (SubscriberID) gives the sites he must use (RequiredSite)
 * and prefers (PreferredSite); a customer's "Customer" document (CustomerID) says whether its
 * users may empty their trash (CanEmptyTrash 0: no). No document or item: no site (-1), trash may
 * be emptied.
 */
package travelercastub;

import dominostub.data.Note;
import dominostub.data.Nsf;

public final class Saas {

    static final String DIRECTORY = "saasdir.nsf";

    private Saas() {
    }

    private static Note find(String form, String item, String value) {
        Nsf dir = Nsf.of(DIRECTORY);
        if (null == value || !dir.exists()) {
            return null;
        }
        for (Note n : dir.select(n -> !n.stub && !n.softDeleted && form.equalsIgnoreCase(n.form()))) {
            if (value.equalsIgnoreCase(n.text(item))) {
                return n;
            }
        }
        return null;
    }

    private static int site(String personId, String item) {
        Note s = find("Subscriber", "SubscriberID", personId);
        try {
            return (null == s || s.text(item).isEmpty()) ? -1 : (int) Double.parseDouble(s.text(item));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The site a subscriber must be served from (-1: none). */
    public static int jniActiveActiveUserRequiredSite(String clusterName, String serverName, String customerId, String personId) {
        return site(personId, "RequiredSite");
    }

    /** The site a subscriber is best served from (-1: none). */
    public static int jniActiveActiveUserPreferredSite(String clusterName, String serverName, String customerId, String personId) {
        return site(personId, "PreferredSite");
    }

    /** Whether the users of a customer may empty their trash. */
    public static boolean jniGetSaaSUserCanEmptyTrash(String customerId) {
        Note c = find("Customer", "CustomerID", customerId);
        return null == c || !"0".equals(c.text("CanEmptyTrash"));
    }
}
