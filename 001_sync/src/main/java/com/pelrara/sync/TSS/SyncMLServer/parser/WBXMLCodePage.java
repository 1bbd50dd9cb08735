package com.pelrara.sync.TSS.SyncMLServer.parser;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *
 * Provides basic functionality for handling the WBXML code page tables, as well as keeping
 * track of the namespaceURI and code page identifier.
 */
public abstract class WBXMLCodePage 
{
    /**
     * First valid element code.
     */
    public static final byte FIRST_ELEMENT =  0x05;

    /**
     * Last valid element code.
     */
    public static final byte LAST_ELEMENT =  0x3f;

    /**
     * All of these are filled by init(), which has to run before any getter is used.
     */
    private byte codePage;
    private String namespaceURI;
    private String[] elements;
    private final Map<String, Byte> encodings = new HashMap<String, Byte>();
    
    /**
     * Initializes the code page object
     * @throws Exception
     */
    protected void init() throws Exception
    {
        // The concrete class must declare public fields CODEPAGE (byte) and NAMESPACE_URN
        // (String). If either is missing, a NoSuchFieldException is thrown.
        Field f;
        /*
         * must exist and must be byte. IllegalArgumentException is thrown
         * when the field type does not match
         */
        f = getClass().getField("CODEPAGE");
        codePage = f.getByte(this);
        f = getClass().getField("NAMESPACE_URN");
        
        // must exist and must be String
        namespaceURI = (String)f.get(this);
        
        // go through all fields, find all elements
        int maxElement = -1;
        Field[] fields = getClass().getFields();
        for (int i = 0; i < fields.length; i++)
        {
            // Each public byte field named ELEMENT_xxx maps element "xxx" to its value. Codes
            // outside 0x05..0x3f are ignored.
            if (fields[i].getType() == byte.class &&
                    fields[i].getName().startsWith("ELEMENT_"))
            {
                byte code = fields[i].getByte(this);
                // check on valid element types
                if (code < FIRST_ELEMENT || code > LAST_ELEMENT)
                    continue;
                String element = generateElementName(fields[i].getName());
                if (code > maxElement) maxElement = code;
                // If two fields give the same element name, the later one wins. Two names sharing
                // one code both encode, but the reverse table keeps only one of them.
                encodings.put(element, code);
            }
        }
        
        // The table is sized to the highest code, so codes below 0x05 and any unused codes stay
        // null. With no elements it is empty.
        elements = new String[maxElement+1];
        // reverse encoding
        for (Iterator<Map.Entry<String,Byte>> i = encodings.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry<String,Byte> e = i.next();
            elements[e.getValue()] = e.getKey();   
        }
    }
    
    /**
     * Gets the element name
     * @param fieldName the field name in the class
     * @return the name of the element as used by XML
     */
    protected String generateElementName(String fieldName)
    {
        // remove the first 8 chars: "ELEMENT_"
        return fieldName.substring(8); 
    }
    
    /**
     * Gets the code page for the codec. This is the constant CODEPAGE of the implementation
     * @return the code page for the codec
     */
    public byte getCodePage()
    {
        return codePage;
    }

    /**
     * Gets the namespaceURI for the codec. This is the constant NAMESPACE_URN of the implementation
     * @return the namespaceURI for the codec
     */
    public String getNamespaceURI()
    {
        return namespaceURI;
    }
    
    /**
     * The element identified with the code.
     * @param code the code to get the element for. 
     * @return the element name or null if the code is not recognized
     */
    public String getElement(byte code)
    {
        // A byte is signed, so a negative code is rejected here too.
        if (0 <= code && code < elements.length)
            return elements[code];
        return null;
    }

    /** 
     * The code for the the element.
     * @param element the element to get the code for
     * @return the code for the element, or 0 if the element is not in the codepage
     */
    public byte getEncoding(String element)
    {
        Byte encoding = encodings.get(element);
        // 0 is never a valid element code, because codes start at 0x05, so it is safe to use as
        // "not found".
        return (encoding == null) ? 0 : encoding.byteValue();
    }
    
}
