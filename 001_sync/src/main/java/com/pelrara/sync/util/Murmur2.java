package com.pelrara.sync.util;

import java.nio.charset.StandardCharsets;

/**
 * MurmurHash2, 64-bit variant for 64-bit platforms (MurmurHash64A), as used for the login name
 * hash of the account table (LOGIN_NAME_HASH). The stored hashes are compared with freshly
 * computed ones, so the seed and the byte order must never change.
 */
public final class Murmur2 {

    /** Seed of the 64-bit hash. */
    private static final int SEED64 = 0xe17a1465;

    private Murmur2() {
    }

    /**
     * The 64-bit hash of the UTF-8 bytes of text.
     */
    public static long hash64(final String text) {
        // Empty text skips both the block loop and the tail switch, so only the seed and the final
        // mixing shape its hash.
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return hash64(bytes, bytes.length, SEED64);
    }

    /**
     * MurmurHash64A of the first length bytes of data. The 8-byte blocks are read little-endian,
     * and the seed is taken as an unsigned 32-bit value.
     */
    private static long hash64(final byte[] data, final int length, final int seed) {
        final long m = 0xc6a4a7935bd1e995L;
        final int r = 47;

        // The mask keeps the negative int seed from sign-extending. length * m is a long multiply
        // that wraps modulo 2^64.
        long h = (seed & 0xffffffffL) ^ (length * m);

        final int length8 = length / 8;
        for (int i = 0; i < length8; i++) {
            final int i8 = i * 8;
            // The & 0xff masks are needed because Java bytes are signed; without them, a byte of
            // 0x80 or above would fill the upper bits with ones.
            long k = ((long) data[i8] & 0xff)
                    | (((long) data[i8 + 1] & 0xff) << 8)
                    | (((long) data[i8 + 2] & 0xff) << 16)
                    | (((long) data[i8 + 3] & 0xff) << 24)
                    | (((long) data[i8 + 4] & 0xff) << 32)
                    | (((long) data[i8 + 5] & 0xff) << 40)
                    | (((long) data[i8 + 6] & 0xff) << 48)
                    | (((long) data[i8 + 7] & 0xff) << 56);

            k *= m;
            // Uses the unsigned shift >>>; a signed >> would give different hashes.
            k ^= k >>> r;
            k *= m;

            h ^= k;
            h *= m;
        }

        // The 1 to 7 bytes left over go into the low bytes of one more word.
        final int tail = length & ~7;
        // Each case deliberately falls through to the ones below it, and the multiply runs once at
        // the end. A length that is a multiple of 8 skips the whole switch.
        switch (length % 8) {
            case 7: h ^= (long) (data[tail + 6] & 0xff) << 48;
            case 6: h ^= (long) (data[tail + 5] & 0xff) << 40;
            case 5: h ^= (long) (data[tail + 4] & 0xff) << 32;
            case 4: h ^= (long) (data[tail + 3] & 0xff) << 24;
            case 3: h ^= (long) (data[tail + 2] & 0xff) << 16;
            case 2: h ^= (long) (data[tail + 1] & 0xff) << 8;
            case 1: h ^= (long) (data[tail] & 0xff);
                h *= m;
        }

        h ^= h >>> r;
        h *= m;
        h ^= h >>> r;

        return h;
    }
}
