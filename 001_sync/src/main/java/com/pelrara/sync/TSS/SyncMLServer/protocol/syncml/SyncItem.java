package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.SyncMLDTD;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.dca.access.BodyStreamConnector;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.StreamedDataInfo;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
 * A structure to hold the contents of a SyncML Item
 */
public class SyncItem implements Cloneable, Serializable 
{
	private static final long serialVersionUID = 8517297881356483653L;

	public String target;
	public String targetName;
	public String targetParent;

	public String source;
	public String sourceName;
	public String sourceParent;

	public String mimeType;
	public String format;
	public String size;
	public String mark;
	
	public int maxMsgSize; // This gets set later
	public String maxObjSize;
	
	public String version;

	public String anchorLast;
	public String anchorNext;

	public String[] emi;

	public String flagStatus;
	public String flagDate;
	public String flagText;

	public Node xmlData;
	public byte[] binaryData;
	
	// Primary content of item
	private String stringData;
	
	// When we push more data down to a base64 encoded body, we need to use stringDataTotalSize to track
	// the number of total bytes we have pushed to a client
	private int stringDataTotalSize;
	
	// Optional information describing the current state of an attachment to stream down to a client
	public StreamedDataInfo sdi;
	
	// Optional bsc if the stringData can span multiple client Sync messages
	public BodyStreamConnector bsc;
	
	// Optional flag to indicate there is more data for a client
	public boolean moreData;	
	
	// Output processing
	public boolean useCDATA;
	
	// Data formats
	public static final String FORMAT_B64 = "b64";
	public static final String FORMAT_XML = "xml";
	public static final String FORMAT_BIN = "bin";
	
	public SyncItem() {}
	
	// Make a SyncItem out of an item DOM element
	public SyncItem(Element item)
	{
		String tag = item.getLocalName();
		
		// Only Item and MapItem elements are accepted; anything else throws with the tag name as
		// the message.
		if (! tag.equals("Item") && ! tag.equals("MapItem"))
			throw new IllegalArgumentException(tag);
		
		Element dataElt = null;
		
		for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element elt = (Element) n;
				String name = n.getLocalName();
				
				if ("Target".equals(name))
				{
					target = XML.getXMLContents(elt, "LocURI");
					targetName = XML.getXMLContents(elt, "LocName");		
				}
				else if ("Source".equals(name))
				{
					source = XML.getXMLContents(elt, "LocURI");
					sourceName = XML.getXMLContents(elt, "LocName");
				}
				else if ("Meta".equals(name))
				{
					getMeta(elt);
				}
				else if ("OpaqueData".equals(name))
				{
					binaryData = Base64.decode(XML.getXMLContents(elt));
				}
				else if ("Data".equals(name))
				{
					dataElt = elt;
				}
				else if ("MoreData".equals(name))
				{
					this.moreData = true;
				}
				else if ("SourceParent".equals(name))
				{
					sourceParent = XML.getXMLContents(elt, "LocURI");
				}
				else if ("TargetParent".equals(name))
				{
					targetParent = XML.getXMLContents(elt, "LocURI");
				}
			}
		}
		
		// Data is handled only after all children are read, because the Meta format that decides
		// how to read it may come after Data.
		this.useCDATA = false;
		//
		// An Item can contain an arbitrary DOM structure, just pass that straight through
		if (null != dataElt) 
		{
		    // Both b64 and bin are base64-decoded into binaryData.
		    if (SyncItem.FORMAT_B64.equals(this.format) || SyncItem.FORMAT_BIN.equals(this.format))
		    {
				binaryData = Base64.decode(XML.getXMLContents(dataElt));
		    }
		    else if (SyncItem.FORMAT_XML.equals(this.format))
		    {
		        // Keep the first child of the Data element as the XML payload
				xmlData = dataElt.getFirstChild();
		    }
		    else
		    {
		        stringData = XML.getXMLContents(dataElt);
		        // check to see if this might be a CDATA section and set the flag so we echo the information in the same way
		        if ((null == stringData) || StringUtil.isBasicallyEmpty(stringData) )
		        {
                	for (Node n = dataElt.getFirstChild(); n != null; n = n.getNextSibling())
                	{
            			if (n.getNodeType() == Node.ELEMENT_NODE)
            			{
            				stringData = null;
            			    xmlData = n;
            			    break;
            			}
                	}
		        }
	            else
                {
                	for (Node n = dataElt.getFirstChild(); n != null; n = n.getNextSibling())
                	{
            			if (n.getNodeType() == Node.CDATA_SECTION_NODE)
            			{
            				useCDATA = true;
            				break;
            			}
                	}
                }
		        
		        if (null != stringData)
		        {
		            // This size is in characters; setStringData and makeItem count UTF-8 bytes
		            // instead.
		            stringDataTotalSize = stringData.length();
		        }
		    }
		}
	}
	
	// Like above, but when grabbing the Meta data, also check for a parent
	public SyncItem(Element item, Element parent)
	{
		this(item);
		// Runs after the item's own Meta, and getMeta fills only null fields, so values from the
		// item win over the parent's.
		getMeta(XML.getXMLElement(parent, "Meta"));
	}
	
	public String getStringData()
    {
        return stringData;
    }

    public void setStringData(String data)
    {
        this.stringData = data;
        if (null == this.stringData)
        {
            stringDataTotalSize = 0;
        }
        else
        {
            // The size is kept in UTF-8 bytes, which can exceed the character count for non-ASCII
            // text.
            stringDataTotalSize = StringUtil.getUTF8ByteCount(this.stringData);
        }
    }
    
    public int getStringDataTotalSize()
    {
        return stringDataTotalSize;
    }
	
	// Extract information in the Meta element
	private void getMeta(Element meta)
	{
		if (meta == null)
			return;
		
		ArrayList<String> emiList = null;
		
		for (Node n = meta.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element elt = (Element) n;
				String name = n.getLocalName();
				
				// If fields are defined in both the parent and the child, use the child first

				if ("Type".equals(name) && mimeType == null)
				{
					mimeType = XML.getXMLContents(elt);
				}
				else if ("Format".equals(name) && format == null)
				{
					format = XML.getXMLContents(elt);
				}
				else if ("Size".equals(name) && size == null)
				{
					size = XML.getXMLContents(elt);
				}
				else if ("Mark".equals(name) && mark == null)
				{
					mark = XML.getXMLContents(elt);
				}
				else if ("MaxObjSize".equals(name) && maxObjSize == null)
				{
					maxObjSize = XML.getXMLContents(elt);
				}
				else if ("Version".equals(name) && version == null)
				{
					version = XML.getXMLContents(elt);
				}
				else if ("Anchor".equals(name) && anchorNext == null)
				{
					anchorNext = XML.getXMLContents(elt, "Next");
					anchorLast = XML.getXMLContents(elt, "Last");
				}
				else if ("Flag".equals(name) && flagStatus == null)
				{
					flagStatus = XML.getXMLContents(elt, "FlagStatus", true);
					flagDate = XML.getXMLContents(elt, "FlagDate", true);
					flagText = XML.getXMLContents(elt, "FlagText", true);
					
					// A Flag element with none of its three children still sets all three to empty
					// strings, so makeItem writes an empty Flag back out.
					if (flagStatus == null && flagDate == null && flagText == null)
					{
						flagStatus = "";
						flagDate = "";
						flagText = "";
					}
				}
				else if ("EMI".equals(name) && emi == null)
				{
					// EMI is the only field that may repeat; every EMI element in this Meta is
					// collected in order.
					if (emiList == null)
						emiList = new ArrayList<String>();
					
					emiList.add(XML.getXMLContents(elt));
				}
				else if ("MetInf".equals(name))
				{
					// MetInf is walked with the same rules, so its fields fill only those still
					// null.
					getMeta(elt);
				}
			}
		}
		
		if (emiList != null) // Copy the EMI data
			emi = emiList.toArray(new String[emiList.size()]);
	}
	
	/**
	 * clone makes a shallow copy: arrays, DOM nodes and the connector are shared with the
	 * original.
	 */
	public SyncItem copy()
	{
		try
		{
			return (SyncItem) clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	// Extract the Item elements from a SyncML parent element (Put, Get, Results etc)
	public static SyncItem[] getItems(Element parent)
	{
		ArrayList<SyncItem> items = new ArrayList<SyncItem>();
		
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element elt = (Element) n;
				
				if ("Item".equals(elt.getLocalName()))
				{
					items.add(new SyncItem(elt));
				}
			}
		}
		
		return items.toArray(new SyncItem[items.size()]);
	}
	
	public static SyncItem[] getItemsWithParentMeta(Element parent)
	{
		ArrayList<SyncItem> items = new ArrayList<SyncItem>();
		
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element elt = (Element) n;
				
				if ("Item".equals(elt.getLocalName()))
				{
					items.add(new SyncItem(elt, parent));
				}
			}
		}
		
		return items.toArray(new SyncItem[items.size()]);
	}
	
	public static SyncItem[] getMapItems(Element parent)
	{
		ArrayList<SyncItem> items = new ArrayList<SyncItem>();
		
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element elt = (Element) n;
				
				if ("MapItem".equals(elt.getLocalName()))
				{
					items.add(new SyncItem(elt));
				}
			}
		}
		
		return items.toArray(new SyncItem[items.size()]);
	}
	
	private void makeItemTargetAndSource(Element item)
	{
		Element e;
		
		if (target != null || targetName != null)
		{
			e = SyncMLDTD.DTD.makeSubelement(item, "Target", "syncml:syncml");
			if (target != null)
				SyncMLDTD.DTD.makeSubelement(e, "LocURI", "syncml:syncml", target);
			if (targetName != null)
				SyncMLDTD.DTD.makeSubelement(e, "LocName", "syncml:syncml", targetName);			
		}
	    
		if (targetParent != null)
		{
			// Only one parent element is written; TargetParent wins if both are set.
			Element sourceElt = SyncMLDTD.DTD.makeSubelement(item, "TargetParent", "syncml:syncml");
			SyncMLDTD.DTD.makeSubelement(sourceElt, "LocURI", "syncml:syncml", targetParent);
		}
		else if (null != sourceParent)
		{
			Element sourceElt = SyncMLDTD.DTD.makeSubelement(item, "SourceParent", "syncml:syncml");
			SyncMLDTD.DTD.makeSubelement(sourceElt, "LocURI", "syncml:syncml", sourceParent);			
		}
	    
		if (source != null || sourceName != null)
		{
			e = SyncMLDTD.DTD.makeSubelement(item, "Source", "syncml:syncml");
			if (source != null)
				SyncMLDTD.DTD.makeSubelement(e, "LocURI", "syncml:syncml", source);
			if (sourceName != null)
				SyncMLDTD.DTD.makeSubelement(e, "LocName", "syncml:syncml", sourceName);
		}
							
	}
		
	// Add an item SyncML element to a parent - e.g Add
	public Element makeItem(Element parent, int maxMsgSize0)
	{
		Element item = SyncMLDTD.DTD.makeSubelement(parent, "Item", "syncml:syncml");
		
		makeItemTargetAndSource(item);
		
		this.maxMsgSize = maxMsgSize0;
		
		// The Format written to Meta follows the kind of data held, overriding any format read in;
		// text data keeps the format it already had.
		if (binaryData != null)
			this.format = FORMAT_BIN;
		else if (xmlData != null)
			this.format = FORMAT_XML;
		
		// One Meta element is created lazily by whichever field first needs it, and is left out
		// entirely if all are null.
		Element meta = null;
		
		if (mimeType != null)
		{
			meta = SyncMLDTD.DTD.makeSubelement(item, "Meta", "syncml:syncml");
			SyncMLDTD.DTD.makeSubelement(meta, "Type", "syncml:syncml", mimeType);
		}
		
		if (format != null)
		{
			if (meta == null)
				meta = SyncMLDTD.DTD.makeSubelement(item, "Meta", "syncml:syncml");				
			
			SyncMLDTD.DTD.makeSubelement(meta, "Format", "syncml:syncml", format);
		}
		
		if (size != null)
		{
			if (meta == null)
				meta = SyncMLDTD.DTD.makeSubelement(item, "Meta", "syncml:syncml");				
			
			SyncMLDTD.DTD.makeSubelement(meta, "Size", "syncml:syncml", size);
		}
		
		if (mark != null)
		{
			if (meta == null)
				meta = SyncMLDTD.DTD.makeSubelement(item, "Meta", "syncml:syncml");				
			
			SyncMLDTD.DTD.makeSubelement(meta, "Mark", "syncml:syncml", mark);
		}
		
		if (maxObjSize != null)
		{
			if (meta == null)
				meta = SyncMLDTD.DTD.makeSubelement(item, "Meta", "syncml:syncml");				
			
			SyncMLDTD.DTD.makeSubelement(meta, "MaxObjSize", "syncml:syncml", maxObjSize);
		}
		
		if (version != null)
		{
			if (meta == null)
				meta = SyncMLDTD.DTD.makeSubelement(item, "Meta", "syncml:syncml");				
			
			SyncMLDTD.DTD.makeSubelement(meta, "Version", "syncml:syncml", version);
		}
		
		if (anchorLast != null || anchorNext != null)
		{
			if (meta == null)
				meta = SyncMLDTD.DTD.makeSubelement(item, "Meta", "syncml:syncml");
			
			Element anchor = SyncMLDTD.DTD.makeSubelement(meta, "Anchor", "syncml:syncml");
			
			if (anchorLast != null)
				SyncMLDTD.DTD.makeSubelement(anchor, "Last", "syncml:syncml", anchorLast);
			
			if (anchorNext != null)
				SyncMLDTD.DTD.makeSubelement(anchor, "Next", "syncml:syncml", anchorNext);
		}
		
		if (flagStatus != null || flagText != null || flagDate != null)
		{
			if (meta == null)
				meta = SyncMLDTD.DTD.makeSubelement(item, "Meta", "syncml:syncml");
			
			Element flag = SyncMLDTD.DTD.makeSubelement(meta, "Flag", "syncml:syncml");
			
			if (flagStatus != null)
				SyncMLDTD.DTD.makeSubelement(flag, "FlagStatus", "syncml:syncml", flagStatus);
			
			if (flagDate != null)
				SyncMLDTD.DTD.makeSubelement(flag, "FlagDate", "syncml:syncml", flagDate);
			
			if (flagText != null)
				SyncMLDTD.DTD.makeSubelement(flag, "FlagText", "syncml:syncml", flagText);
		}
		
		if (emi != null && emi.length > 0)
		{
			if (meta == null)
				meta = SyncMLDTD.DTD.makeSubelement(item, "Meta", "syncml:syncml");
			
			for (int i = 0; i < emi.length; i++)
				SyncMLDTD.DTD.makeSubelement(meta, "EMI", "syncml:syncml", emi[i]);
		}

		if (null != sdi)
		{
		    // Streaming is chosen only when the config flag is on and the attachment is more than
		    // twice maxMsgSize; e.g. maxMsgSize 10000 streams a 20001-byte attachment but not a
		    // 20000-byte one.
		    boolean isStream = (Configuration.NTS_SMIME_SYNCITEM_STREAM.getBoolean() && (((2 * maxMsgSize) < sdi.getDataSize())));
		    if (XLog.isLoggable(XLog.FINEST))
		    {
		        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncItem", "makeItem", 531, 0, 
		                        "isStream=" + isStream + " based on " + Configuration.NTS_SMIME_SYNCITEM_STREAM.getNotesIniName() 
		                        + "=" + Configuration.NTS_SMIME_SYNCITEM_STREAM.getBoolean() + ", maxMsgSize=" + maxMsgSize
		                        + " and sdi.getDataSize()=" + sdi.getDataSize());
		            
		    }
		    
		    if (isStream)
		    {
    	        // when streaming we need to figure out the data size after the encoding before mapping to the stream
    	        //
    	        // We must use the BodyStreamConnector to stream up to the size of the buffer over to the outputStream.
                // Since we cannot yet guesstimate how much data we can stream in the fixed maxMsgSize buffer up front we
                // leverage the ability to have multiple instances of the BodyStreamConnector just for determining the 
                // buffer size.
    	        BodyStreamConnector bscSize = new BodyStreamConnector(new ByteArrayOutputStream(sdi.getDataSize()), Long.MAX_VALUE, 
    	                            sdi, null, null);
    	        bscSize.streamAttachment(); // count bytes in the base64 encoding to figure out our max data size
    	        // The estimate is the UTF-8 size of the text already in stringData plus the
    	        // counted encoded attachment bytes plus 2 for the trailing CRLF, so it covers the
    	        // whole body across all messages and not just this chunk.
    	        stringDataTotalSize = (int)(StringUtil.getUTF8ByteCount(stringData) + bscSize.getStreamedBytes() + 2); // \r\n
		    }

		    // if we are going to do a streaming connection we need to setup the BodyStreamConnector so it can process a range
		    // of data at a time, so make sure to bound the outputStream to the maxMsgSize of raw bytes
		    bsc = new BodyStreamConnector(new ByteArrayOutputStream(isStream ? maxMsgSize : sdi.getDataSize() ), 
		                                    isStream ? maxMsgSize : Long.MAX_VALUE, sdi, null, null);
            
            // for dealing with streaming data, since we are delaying the return of the Sync response to the client request we need to have 
            // an additional thread to complete the transfer to the client
            if (isStream)
            {
		        // set the BodyStreamConnector on the initial thread, replace any existing BSC object
                Object oldObj = ThreadPool.getInstance().setCurrentThreadData(BodyStreamConnector.THREAD_DATA_KEY,bsc);
                // we should clean up any previous bsc data that was abandoned
                if (null != oldObj)
                {
                    ((BodyStreamConnector)oldObj).stop();
                }
                
		        // process the streaming of the attachment in its own thread
		        final CAFSession cafSession = Dispatch.getDispatchThreadData().getCAFSession();
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // add in some details so we can trace things down 
                        Thread.currentThread().setName(Thread.currentThread().getName() + "[" + sdi.getUnid() 
                                        + "][" + cafSession.getAccountID() + "]");
                        // explicitly set up the same thread data we saved off on the parent thread, specifically the CAFSession
                        Dispatch.getDispatchThreadData().setCAFSession(cafSession);
                        bsc.streamAttachment();
                    }
                };
                ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_MISC, sdi.getUserId(), sdi.getDeviceId(),
                                             "Stream " + sdi.getUnid(), null, false, runnable, null, null);
                                             
                // wait for the other thread to get the initial batch of data, blocking the original call meanwhile
                while (! bsc.isPaused() && ! bsc.isDone() && ! Dispatch.isQuitRequested(false))
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    // an interrupt is logged and the wait goes on
                    catch (InterruptedException ie)
                    {
                        if (XLog.isLoggable(XLog.SEVERE))
                        {
                            XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncItem", "makeItem", 582, 0, bsc.toString(), ie);
                        }
                    }
                }
            }
            else
            {
                bsc.streamAttachment();
            }
		    
		    // A connector that finished with a nonzero return code adds nothing to stringData;
		    // only the warning is logged.
		    if (bsc.isDone() && 0 != bsc.getStreamRC())
		    {
                if (XLog.isLoggable(XLog.WARNING))
                {
                    XLog.zIMPLwarning("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncItem", "makeItem", 594, 0, "Unable to stream the " + mimeType + " body of UNID " + sdi.getUnid());
                }
		    }
		    else 
		    {
    		    try
    		    {
        			// Appends to any text already in stringData; if stringData was null the result
        			// holds only the streamed text.
        			stringData = (null == stringData ? "" : stringData) + ((ByteArrayOutputStream)bsc.getOutputStream()).toString("UTF-8");
        			if (bsc.isDone())
        			{
        				stringData += "\r\n";
        				// Clearing bsc marks that no more ranges remain for this item.
        				bsc = null; // done with this connector
			            // we're done streaming so recalculate the final actual UTF-8 byte size
			            if (! isStream) // only when sending as a single buffer do we want our best estimate to end up being accurate 
			            {
             				stringDataTotalSize = StringUtil.getUTF8ByteCount(stringData);
			            }
        			}
        			else // otherwise reset the outputStream buffer so we can fill it with the next range up to maxMsgSize
        			{
        				((ByteArrayOutputStream)bsc.getOutputStream()).reset();
        			}
    		    }
    		    catch (UnsupportedEncodingException e)
    		    {
    		        if (XLog.isLoggable(XLog.SEVERE))
                    {
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml", "SyncItem", "makeItem", 620, 0, e);
                    }
    		    }
		    }
		}
		else if (null != stringData)
		{
			// With no attachment the total size is just the UTF-8 byte count of the text, not its
			// character count.
			stringDataTotalSize = StringUtil.getUTF8ByteCount(stringData);
		}
		
		// Only one Data element is written, chosen in this order: binary, then XML, then text.
		if (binaryData != null)
		{
			SyncMLDTD.DTD.makeSubelement(item, "Data", "syncml:syncml", Base64.encode(binaryData));
		}
		else if (xmlData != null)
		{
			Element data = SyncMLDTD.DTD.makeSubelement(item, "Data", "syncml:syncml");
			
			// Create a new Node that exists in the correct Document
			Node n = item.getOwnerDocument().importNode(xmlData, true);
			data.appendChild(n);
		}
		else if (null != stringData)
		{
			Element data = SyncMLDTD.DTD.makeSubelement(item, "Data", "syncml:syncml");
			if (this.useCDATA) 
			{
				SyncMLDTD.DTD.setCDATA(data, stringData);
			}
			else
			{
				SyncMLDTD.DTD.setContents(data, stringData);
			}
		}

		if (moreData)
		{
			SyncMLDTD.DTD.makeSubelement(item, "MoreData", "syncml:syncml");			
		}
		
		return item;
	}
	
	// Add a list of item elements to a parent
	public static void addItems(Element parent, SyncItem[] items)
	{
		for (int i = 0; i < items.length; i++)
		{
			items[i].makeItem(parent, items[i].maxMsgSize);
		}
	}
	
	// Replace an item.  This is only valid for sending out a single item in a Replace command
	// Remove any existing items, just to be safe.
	public static void replaceItems(Element parent, SyncItem item)
	{
		removeItemsForReplacing(parent);
		item.makeItem(parent, item.maxMsgSize);
	}
	
	private static void removeItemsForReplacing(Element parent)
	{
		// The next sibling is saved before removal, since a removed node no longer links to its
		// siblings.
		for (Node n = parent.getFirstChild(); n != null; )
		{
			Node p = n.getNextSibling();
			
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				if ("Item".equals(n.getLocalName()))
					parent.removeChild(n);
			}
			
			n = p;
		}		
	}
}
