package com.pelrara.sync.caf.devcap;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This represents a single Device and its capabilities
 * 
 */
public final class Device {
	/**
	 * Description of the device
	 */
	private final String _description;

	/**
	 * Keywords present in the User Agent String which can be used to identify
	 * the device
	 */
	private final String _grammar;

	/**
	 * DeviceCapabilities of this Device
	 */
	private final DevCapCollection _devCaps;

	/**
	 * Constructor which creates the collections of device capabilities
	 * represented by this Device. Parses the XML file and represents it as Java
	 * object
	 * 
	 * @param description
	 * @param grammar
	 * @param xmlFile
	 * @throws SAXException
	 * @throws IOException
	 */
	public Device(final String description, final String grammar, final String xmlFile) throws SAXException, IOException {
		_description = description;
		_grammar = grammar;

		// If parsing throws, the stream is never closed, because close is not in a finally block.
		FileInputStream fis = new FileInputStream(new File(xmlFile));
		Document doc = XML.decode(fis);
		fis.close();

		// Every CTCap element in the document is read, at any depth.
		NodeList nodes = doc.getElementsByTagName("CTCap");
		_devCaps = new DevCapCollection(nodes);

	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The parts are joined with no separator between them.
		return _description + _grammar + _devCaps.toString();
	}

	/**
	 * @return devCaps Device Capabilities
	 */
	public DevCapCollection getDevCaps() {
		return _devCaps;
	}

	/**
	 * @return _grammar Search Grammar
	 */
	public String getSearchGrammar() {
		return _grammar;
	}
}
