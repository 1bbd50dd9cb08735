package com.pelrara.sync.push.alerts;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Which content of a change a visible alert may carry, filled in from a "ContentFilter" element
 * as provided by the big push conduit. Each part is shown only when the device asked for it and
 * the server allows it (NTS_PUSH_ALERTS_ALLOW_SENDER, _SUMMARY and _ABSTRACT).
 */
public class AlertContentFilter
{
	/**
	 * Every part starts false: an Alert without a ContentFilter, or a ContentFilter that omits a
	 * tag, carries no such content.
	 */
	private boolean sender = false;
	private boolean summary = false;
	private boolean abstractText = false;

	/**
	 * Parses and fills in this AlertContentFilter from the incoming Element, which should be a
	 * ContentFilter element.
	 * @param elContentFilter
	 * @return true if the element was read, even when unknown child tags were found; false for a
	 *         wrong element name or an exception
	 */
	public boolean parse(Element elContentFilter)
	{
		try
		{
			// getNodeName returns the qualified name, so a prefixed tag such as "x:ContentFilter"
			// is rejected. A null element throws here and is caught below, returning false.
			if (!"ContentFilter".equals(elContentFilter.getNodeName()))
			{
				if (XLog.isLoggable(XLog.WARNING))
				{
					XLog.zIMPLwarning("com.pelrara.sync.push.alerts", AlertContentFilter.class.getSimpleName(), "parse", 40, 0,
							"ContentFilter is the only valid input Element, but this Element has name " + elContentFilter.getNodeName() + ".");
				}
				return false;
			}

			final NodeList nlChildren = elContentFilter.getChildNodes();
			Node nChild;
			// Text nodes between tags, such as whitespace, are skipped silently; only unknown
			// elements are warned about.
			for (int i = 0; i < nlChildren.getLength(); i++)
			{
				nChild = nlChildren.item(i);
				// As in AlertFilter, only the exact word "true" (any case) turns a part on.
				if ("Sender".equals(nChild.getNodeName()))
				{
					// A repeated tag overrides the earlier one, so the last one wins. parseBoolean
					// does not trim, so " true " with spaces gives false.
					this.sender = Boolean.parseBoolean(nChild.getTextContent());
				}
				else if ("Summary".equals(nChild.getNodeName()))
				{
					this.summary = Boolean.parseBoolean(nChild.getTextContent());
				}
				else if ("Abstract".equals(nChild.getNodeName()))
				{
					this.abstractText = Boolean.parseBoolean(nChild.getTextContent());
				}
				else if (Node.ELEMENT_NODE == nChild.getNodeType() && XLog.isLoggable(XLog.WARNING))
				{
					XLog.zIMPLwarning("com.pelrara.sync.push.alerts", AlertContentFilter.class.getSimpleName(), "parse", 66, 0,
							"Tag " + nChild.getNodeName() + " is invalid as a child of " + "ContentFilter");
				}
			}
			// An empty ContentFilter still returns true with every part false, so it allows
			// nothing.
			return true;
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.push.alerts", AlertContentFilter.class.getSimpleName(), "parse", 75, 0, e);
			}
			return false;
		}
	}

	/**
	 * @return true if the sender may be shown: the device asked for it and the server allows it
	 */
	public boolean isSenderAllowed()
	{
		// The server setting is read on each call, so a change applies to filters that were
		// already parsed.
		return this.sender && Configuration.NTS_PUSH_ALERTS_ALLOW_SENDER.getBoolean();
	}

	/**
	 * @return true if the summary (subject) may be shown: the device asked for it and the server
	 *         allows it
	 */
	public boolean isSummaryAllowed()
	{
		return this.summary && Configuration.NTS_PUSH_ALERTS_ALLOW_SUMMARY.getBoolean();
	}

	/**
	 * @return true if the abstract (start of the body) may be shown: the device asked for it and
	 *         the server allows it
	 */
	public boolean isAbstractAllowed()
	{
		return this.abstractText && Configuration.NTS_PUSH_ALERTS_ALLOW_ABSTRACT.getBoolean();
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder(128);
		sb.append(AlertContentFilter.class.getSimpleName());
		sb.append(" {sender=");
		sb.append(this.sender);
		sb.append(", summary=");
		sb.append(this.summary);
		sb.append(", abstract=");
		sb.append(this.abstractText);
		sb.append('}');
		return sb.toString();
	}
}
