/*
 * Fills an alert's type, provider ID, filter list and optional content filter from a DOM subtree
 * rooted at an Alert element. parse walks the element's direct children once and acts on each node
 * name: Filter children of FilterList become AlertFilter objects added to listFilters, and a
 * ContentFilter child becomes an AlertContentFilter, each parsing its own element. Unknown tags
 * are logged as warnings and skipped, while any exception stops parsing and returns false.
 * toString prints the fields and shows the provider ID through AlertConstants.
 */
package com.pelrara.sync.push.alerts;

import com.pelrara.sync.logging.XLog;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlertObj {

    /**
     * The type of this Alert.
     */
    private int type = 0;

    /**
     * The provider ID of this Alert.
     * @see AlertConstants#getProviderIdString(short)
     */
    private short providerId = 0;

    /**
     * @see AlertFilter
     */
    private List<AlertFilter> listFilters = new ArrayList<AlertFilter>();

    /**
     * @see AlertContentFilter
     */
    private AlertContentFilter contentFilter = null;

    /***********************************************************************************************
     * ctor
     **********************************************************************************************/
    /**
     * ctor
     */
    public AlertObj() {
        super();
    }

    /**
     * Fills the attributes of this object from a DOM tree that starts with an <code>Alert</code> Element.
     * @param elAlert the DOM node that should be <code>Alert</code>, which must be an element.
     * @return <code>true</code> if <code>elAlert</code> was processed, even if invalid child tags were found,
     *         <code>false</code> otherwise.
     */
    public boolean parse(Element elAlert) {
        // Stays false unless the whole child loop completes without an exception.
        boolean success = false;

        try {
            // An element with any other name returns false and leaves every field unchanged.
            if (!"Alert".equals(elAlert.getNodeName())) {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.push.alerts", "AlertObj", "parse", 42, 0, "Alert is the only valid input Element, but this Element has name " + elAlert.getNodeName() + ".");
                }
                success = false;
            } else {
                // get children of Alert
                NodeList nlChildrenAlert = elAlert.getChildNodes();
                // getChildNodes also returns whitespace text nodes between tags, whose name is
                // "#text", so they reach the final else branch and are logged as invalid tags.
                for (int i = 0; i < nlChildrenAlert.getLength(); i++) {
                    Node nChildAlert = nlChildrenAlert.item(i);
                    if ("Type".equals(nChildAlert.getNodeName())) {
                        // Integer.parseInt does not trim, so text such as " 5" or "abc" throws
                        // NumberFormatException. The catch below then returns false, and fields
                        // set by earlier children keep their values.
                        type = Integer.parseInt(nChildAlert.getTextContent());
                    } else if ("ProviderID".equals(nChildAlert.getNodeName())) {
                        // Short.parseShort accepts only -32768..32767, so "40000" throws and parse
                        // returns false.
                        providerId = Short.parseShort(nChildAlert.getTextContent());
                    } else if ("FilterList".equals(nChildAlert.getNodeName())) {
                        NodeList nlChildrenFilterList = nChildAlert.getChildNodes();
                        // Filters are appended to the existing list, so calling parse twice on the
                        // same object keeps the filters from both calls.
                        for (int k = 0; k < nlChildrenFilterList.getLength(); k++) {
                            Node nChildFilterList = nlChildrenFilterList.item(k);
                            if ("Filter".equals(nChildFilterList.getNodeName())) {
                                AlertFilter af = new AlertFilter();
                                // The return value of AlertFilter.parse is ignored, so the filter
                                // is added even if its own parsing failed.
                                af.parse((Element) nChildFilterList);
                                listFilters.add(af);
                            } else {
                                if (XLog.isLoggable(XLog.WARNING)) {
                                    XLog.zIMPLwarning("com.pelrara.sync.push.alerts", "AlertObj", "parse", 73, 0, "Tag " + nChildFilterList.getNodeName() + " is invalid as a child of " + "FilterList");
                                }
                            }
                        }
                    } else if ("ContentFilter".equals(nChildAlert.getNodeName())) {
                        // A second ContentFilter child replaces the first one.
                        contentFilter = new AlertContentFilter();
                        contentFilter.parse((Element) nChildAlert);
                    } else {
                        if (XLog.isLoggable(XLog.WARNING)) {
                            XLog.zIMPLwarning("com.pelrara.sync.push.alerts", "AlertObj", "parse", 85, 0, "Tag " + nChildAlert.getNodeName() + " is invalid as a child of " + "Alert");
                        }
                    }
                }
                // Reached even when invalid child tags were logged, as the javadoc above
                // describes.
                success = true;
            }

        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push.alerts", "AlertObj", "parse", 91, 0, e);
            }
            // A failure partway through leaves this object partly filled, because earlier
            // assignments are not undone.
            success = false;
        }

        return success;
    }

    /*************************************************************************
     * Getters and Setters
     ************************************************************************/

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The stored short is widened to int, while setProviderId still takes a short.
     */
    public int getProviderId() {
        return providerId;
    }

    public void setProviderId(short providerId) {
        this.providerId = providerId;
    }

    public List<AlertFilter> getListFilters() {
        return listFilters;
    }

    public void setListFilters(List<AlertFilter> listFilters) {
        this.listFilters = listFilters;
    }

    public AlertContentFilter getContentFilter() {
        return contentFilter;
    }

    public void setContentFilter(AlertContentFilter contentFilter) {
        this.contentFilter = contentFilter;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(512);
        sb.append(AlertObj.class.getSimpleName());
        sb.append(" {type=");
        sb.append(type);
        sb.append(", providerId=");
        sb.append(providerId);
        sb.append('(');
        // Appends the provider name in parentheses, for example "providerId=3(...)".
        sb.append(AlertConstants.getProviderIdString(providerId));
        sb.append("), listFilters=");
        sb.append(listFilters);
        sb.append(", contentFilter=");
        sb.append(contentFilter);
        sb.append('}');
        return sb.toString();
    }

}
