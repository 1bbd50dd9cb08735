/*
 * Reads and writes a compact tagged binary encoding of numbers and byte strings over Data streams.
 * Each value starts with one signed code byte. A code from -100 to 127 is the number itself, while
 * codes -101 to -109 announce a wider number or a length-prefixed string that follows.
 * EncodedValue decodes one value, and the writeEncoded overloads pick the smallest form that fits.
 * The folder, type and field helpers accept either a literal string or a numeric code mapped
 * through ActionConversion. Reader and writer must handle values in the same order, since only
 * each value's own code marks where it ends.
 */
package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.TSS.Action.ActionConversion;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class SCAUtil {

    /**
     * One decoded value, held either as a number in numberValue or as raw bytes in stringValue;
     * the constructor consumes exactly one encoded value from the stream.
     */
    public static class EncodedValue {
        private final byte type;
        private long numberValue;
        private byte[] stringValue;

        private static final byte NUMBER = 1;
        private static final byte STRING = 2;
        private static final byte SUBSTRING = 3;

        /**
         * Dispatches on the code byte. The three string codes with skipped prefixes (-106 to -108)
         * are accepted on read, although writeEncoded never produces them.
         */
        public EncodedValue(DataInputStream in) throws IOException {

            int code = (int) in.readByte();

            switch (code) {
            case -106:  // byte length string, after two skipped bytes
                type = STRING;
                in.readByte();
                in.readByte();
                int college = (int) in.readByte();
                // The mask treats the length byte as unsigned, so a byte of -56 gives 200 bytes
                // rather than a negative size.
                stringValue = new byte[college & 0xFF];
                in.readFully(stringValue);
                break;
            case -107:           // short length string, after two skipped shorts
                type = STRING;
                in.readShort();
                in.readShort();
                int size = (int) in.readShort();
                stringValue = readBytes(in, size);
                break;
            case -108:            // int length string, after two skipped ints
                type = STRING;
                in.readInt();
                in.readInt();
                int siz = in.readInt();
                stringValue = readBytes(in, siz);
                break;
            case -105:              // int length string
                type = STRING;
                int length = in.readInt();
                stringValue = readBytes(in, length);
                break;
            case -104:             // short length string
                type = STRING;
                // The short is signed, so a length of 0x8000 or more would arrive negative and
                // readBytes would reject it; the writers switch to the int form before that size.
                int len = in.readShort();
                stringValue = readBytes(in, len);
                break;
            case -103:            // byte length string
                type = STRING;
                int coll = (int) in.readByte();
                stringValue = new byte[coll & 0xFF];
                in.readFully(stringValue);
                break;
            case -109:                     // 64-bit value
                type = NUMBER;
                numberValue = in.readLong();
                break;
            case -102:                     // 32-bit value
                type = NUMBER;
                numberValue = in.readInt();
                break;
            case -101:                    // 16-bit value
                type = NUMBER;
                numberValue = in.readShort();
                break;
            // Codes -100 to 127 land here as the value. Codes -110 to -128 also fall through and
            // are taken as numbers.
            default:
                // the code byte is the value itself
                type = NUMBER;
                numberValue = code;
            }
        }

        public boolean isNumber() {
            return type == NUMBER;
        }

        public boolean isString() {
            return (type == SUBSTRING) || (type == STRING);
        }

        public byte byteValue() {
            Assertion.t(type == NUMBER, "Value is not NUMBER!");
            Assertion.t((numberValue >= MIN_BYTEVALUE) && (numberValue <= MAX_BYTEVALUE), "Value is not in byte range: " + numberValue);
            return (byte) numberValue;
        }

        public int intValue() {
            Assertion.t(type == NUMBER, "Value is not NUMBER!");
            // Integer.MIN_VALUE fails this check because MIN_32BITVALUE is one above it, which
            // matches writeEncoded sending that value in the 64-bit form.
            Assertion.t((numberValue >= MIN_32BITVALUE) && (numberValue <= MAX_32BITVALUE), "Value is not in byte range: " + numberValue);
            return (int) numberValue;
        }

        public long longValue() {
            Assertion.t(type == NUMBER, "Value is not NUMBER!");
            return numberValue;
        }

        public byte[] bytesValue() {
            Assertion.t((type == SUBSTRING) || (type == STRING), "Value not a String");
            return stringValue;
        }

        public String stringValue() throws UnsupportedEncodingException {
            Assertion.t((type == SUBSTRING) || (type == STRING), "Value not a String");
            return new String(stringValue, "UTF8");
        }
    }

    /**
     * Copies length bytes in chunks of at most 8192, so memory grows only as data actually
     * arrives. A declared length beyond what the stream holds ends in an EOFException from
     * readFully, not one large allocation up front. A length of zero returns an empty array
     * without reading.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        if (length < 0) throw new IOException("Negative string length: " + length);
        byte[] buffer = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(buffer.length);
        int remaining = length;
        while (remaining > 0) {
            int count = Math.min(remaining, buffer.length);
            in.readFully(buffer, 0, count);
            bytes.write(buffer, 0, count);
            remaining -= count;
        }
        return bytes.toByteArray();
    }

    /**
     * Returns the literal string when one was sent, otherwise converts the numeric code through
     * ActionConversion; a number outside the int range fails in intValue.
     */
    public static final String readStringFolder(DataInputStream in) throws IOException {
        EncodedValue folder = new EncodedValue(in);
        if (folder.isString()) return folder.stringValue();
        return ActionConversion.newToOldFolder(folder.intValue());
    }

    public static final String readStringType(DataInputStream in) throws IOException {
        EncodedValue type = new EncodedValue(in);
        if (type.isString()) return type.stringValue();
        return ActionConversion.newToOldType(type.intValue());
    }

    public static final String readStringField(DataInputStream in) throws IOException {
        EncodedValue field = new EncodedValue(in);
        if (field.isString()) return field.stringValue();
        return ActionConversion.newToOldFieldID(field.intValue());
    }

    /**
     * Chooses the narrowest form. For example, 100 becomes the single byte 0x64, -101 becomes tag
     * -101 plus a short, and 40000 becomes tag -102 plus an int. Anything beyond the 32-bit range,
     * including Integer.MIN_VALUE, becomes tag -109 plus a long.
     */
    public static void writeEncoded(long val, DataOutputStream out) throws IOException {
        if(MIN_BYTEVALUE <= val && val <= MAX_BYTEVALUE) {
            out.writeByte((byte)val);
        } else if(MIN_16BITVALUE <= val && val <= MAX_16BITVALUE) {
            out.writeByte(-101); out.writeShort((short)val);
        } else if(MIN_32BITVALUE <= val && val <= MAX_32BITVALUE) {
            out.writeByte(-102); out.writeInt((int)val);
        } else {
            out.writeByte(-109); out.writeLong(val);
        }
    }

    /**
     * A null array is written as a zero-length string, so it reads back as an empty array, not
     * null. A length of 255 goes out as byte -1, which the reader's mask restores to 255.
     */
    public static void writeEncoded(byte[] val, DataOutputStream out) throws IOException {
        int length = 0;
        if(val != null) length = val.length;
        if(length < 0x100) {
            out.writeByte(-103); out.writeByte((byte)length);
        } else if(length < 0x8000) {
            out.writeByte(-104); out.writeShort((short)length);
        } else {
            out.writeByte(-105); out.writeInt(length);
        }
        if(val != null) out.write(val);
    }

    /**
     * The prefix counts UTF-8 bytes, not characters, so a 200-character string with multibyte
     * characters may need the short or int form.
     */
    public static void writeEncoded(String val, DataOutputStream out) throws IOException {
        int length = 0;
        byte[] bytes = new byte[0];
        if(val != null) {
            bytes = val.getBytes("UTF8");
            length = bytes.length;
        }
        if(length < 0x100) {
            out.writeByte(-103); out.writeByte((byte)length);
        } else if(length < 0x8000) {
            out.writeByte(-104); out.writeShort((short)length);
        } else {
            out.writeByte(-105); out.writeInt(length);
        }
        out.write(bytes);
    }

    private static final int MAX_BYTEVALUE  =  127;
    private static final int MIN_BYTEVALUE  = -100; // codes below -100 mark the encoding type
    private static final int MAX_16BITVALUE =  32767;
    private static final int MIN_16BITVALUE = -32768;
    private static final int MAX_32BITVALUE = Integer.MAX_VALUE;
    private static final int MIN_32BITVALUE = Integer.MIN_VALUE + 1;


    /**
     * Null becomes code -20, which fits in one byte. A name that oldToNewFolder maps to 0 is
     * treated as having no code and is written as its UTF-8 string, which readStringFolder then
     * returns unchanged.
     */
    public static final void outputFolder(String folderValue, DataOutputStream out) throws IOException {
        int folderByteCode;

        if (folderValue == null) {
            folderByteCode = -20;
        } else {
            folderByteCode = ActionConversion.oldToNewFolder(folderValue);
        }

        if (folderByteCode != 0) {
            writeEncoded(folderByteCode, out);
        } else {
            writeEncoded((folderValue == null) ? "" : folderValue, out);
        }
    }

    /**
     * Follows the same scheme as outputFolder but uses the type mapping, and pairs with
     * readStringType on the reading side.
     */
    public static final void outputType(String typeValue, DataOutputStream out)
        throws IOException {
        int infoTypeByteCode;

        if (typeValue == null) {
            infoTypeByteCode = -20;
        } else {
            infoTypeByteCode = ActionConversion.oldToNewType(typeValue);
        }

        if (infoTypeByteCode != 0) {
            writeEncoded(infoTypeByteCode, out);
        } else {
            writeEncoded((typeValue == null) ? "" : typeValue, out);
        }
    }
}
