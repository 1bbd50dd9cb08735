package com.pelrara.sync.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The login name hash must stay the MurmurHash64A of the UTF-8 bytes with seed 0xe17a1465, or
 * stored LOGIN_NAME_HASH values no longer match.
 */
class Murmur2Test
{
    @Test
    void hashMatchesMurmurHash64AReference()
    {
        // values of the reference C implementation of MurmurHash64A with seed 0xe17a1465
        assertEquals(-7207201254813729732L, Murmur2.hash64(""));
        // "abcdefgh" is exactly one 8-byte block, and "John Doe/Acme" leaves a 5-byte tail. é
        // takes two UTF-8 bytes, so the hash is of UTF-8, not chars.
        assertEquals(-1152242316416648093L, Murmur2.hash64("abcdefgh"));
        assertEquals(-3602980458552211309L, Murmur2.hash64("John Doe/Acme"));
        assertEquals(7843130868285712371L, Murmur2.hash64("H\u00e9llo"));
    }
}
