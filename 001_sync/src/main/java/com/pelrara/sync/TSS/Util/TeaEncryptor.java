/*
 * Turns a string into text made of signed decimal numbers, mixed with two fixed 64-bit keys and
 * two random nine-digit keys. Characters at or above 256 are first replaced by their decimal
 * codes. The text is then read twelve characters at a time: encode6bits packs each half into a
 * long, encipher runs 32 rounds that mix the two halves with the four keys, and encrypt12bits
 * appends the pair. The two random keys lead the output in decimal.
 */
package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.logging.XLog;

import java.math.BigDecimal;
import java.util.Date;

public final class TeaEncryptor {
    private static final long key0 = 115116597114102105L;
    private static final long key1 = 104112597115500500L;
    private static final int chunklength = 20;
    private static final int iteration = 32;
    /**
     * Shared static counter added to the clock when random digits are padded, and raised after
     * each use so that successive pads differ.
     */
    private static long m_increment = 0;

    private static final long delta = -1640531527L;

    private TeaEncryptor() {
        // prevent instantiation
    }

    public static String encrypt(String args) {
        if (args == null) {
            return null;
        }
        args = mangle16BitStuff(args);
        int len = args.length();
        long[] wrk = new long[2]; // y=wrk[0], z=wrk[1];

        // calculate the expected length of result
        int index;
        // Reserves 18 digits for the two key prefixes plus up to 40 characters for each
        // 12-character chunk; a 24-character input gives 18 + 3 × 40 = 138.
        StringBuilder sb = new StringBuilder(18 + (len / 12 + 1) * 2 * chunklength);
        for (int loop = 0; loop < 500; loop++) {
            long k0 = key0;
            long k1 = key1;
            long k2 = creatrandomlong9();
            long k3 = creatrandomlong9();
            sb.setLength(0);
            sb.append(k2).append(k3);
            index = 0;
            // The first chunk is always encoded, so even an empty string yields one pair, made
            // from padding values.
            encrypt12bits(args, index, key0, key1, k2, k3, wrk, sb);
            for (index += 12; index < len; index += 12) {
                encrypt12bits(args, index, key0, key1, k2, k3, wrk, sb);
            }
            try {
                return sb.toString();
            } catch (NumberFormatException e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.Util","TeaEncryptor","encrypt",89,0, e);
                }
            } catch (StringIndexOutOfBoundsException e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.Util","TeaEncryptor","encrypt",93,0, e);
                }
            }
        }
        Assertion.failure("need to rollback Util.TeaEncryptor again");
        return "";
    }

    private static String mangle16BitStuff(String args) {
        // characters above 8 bits are replaced by their numeric code
        int i;
        int len = args.length();
        char c;
        StringBuilder mangled = new StringBuilder();
        for (i = 0; i < len; i++) {
            c = args.charAt(i);
            // The euro sign, code 8364, becomes the four characters "8364".
            if (c < 256) {
                mangled.append(c);
            } else {
                mangled.append((int)c);
            }
        }
        return mangled.toString();
    }

    private static void encrypt12bits(
            String key,
            int index,
            long k0,
            long k1,
            long k2,
            long k3,
            long[] wrk,
            StringBuilder sb) {
        long y=encode6bits(key, index);
        long z=encode6bits(key, index+6);
        encipher(y,z, k0, k1, k2, k3, wrk);
        // Writing '+' before non-negative values gives every number a sign, so the sign marks
        // where each concatenated number begins.
        if (wrk[0]>=0)
            sb.append('+');
        sb.append(wrk[0]);
        if (wrk[1]>=0)
            sb.append('+');
        sb.append(wrk[1]);
    }

    /**
     * Each character becomes three decimal digits: codes below 100 get 500 added ('A', code 65,
     * becomes 565), and positions past the end of the string are padded with 500. At most
     * 599599599599599599 results, which fits in a long.
     */
    private static long encode6bits(String k, int index) {
        int ic;
        int len;
        if (k == null) {
            len = 0;
        } else {
            len = k.length();
        }
        if (len > index + 6) {
            len = index + 6;
        }
        int i;
        long result = 0;
        for (i = index; i < len; i++) {
            ic = k.charAt(i);
            if (ic < 100) {
                ic += 500; // only three-digit numbers allowed
            }
            result = 1000 * result + ic;
        }
        for (; i < index + 6; i++) {
            result = 1000 * result + 500;
        }
        return result;
    }

    private static void encipher(
            long y,
            long z,
            long k0,
            long k1,
            long k2,
            long k3,
            long[] result) {
        long sum;
        // Each round derives sum from the round number, and each half is updated from the other's
        // shifted value; all arithmetic wraps in 64 bits.
        for (int i = 1; i <= iteration; i++) {
            sum = delta * i;
            y += ((z << 4) + k0) ^ (z + sum) ^ ((z >> 5) + k1);
            z += ((y << 4) + k2) ^ (y + sum) ^ ((y >> 5) + k3);
        }
        result[0] = y;
        result[1] = z;
    }



    /**
     * Builds a nine-digit number from the decimal text of Math.random. A leading "0" is replaced
     * by the last digit, the point becomes the first character, and short text is extended with
     * clock digits. For "0.5", the steps give "5.5", then "555", plus clock digits, of which the
     * first nine are kept.
     */
    private static long creatrandomlong9() {
        String db = "";
        Long l = null;
        db = new BigDecimal(String.valueOf(Math.random())).toPlainString();
        if (db.substring(0, 1).equals("0")) {
            db = db.substring(db.length() - 1, db.length()) + db.substring(1, db.length());
        }
        db = db.replace('.', db.charAt(0));

        StringBuilder bufy = new StringBuilder(db);
        while (db.length() < 9) {
            bufy.append(String.valueOf(m_increment + (new Date()).getTime())); 
            m_increment++;
            db = bufy.toString();
        }
        db = bufy.toString();
        l = Long.valueOf(db.substring(0, 9));
        return l.longValue();

    }

}
