/*
 * Static MD5 helper whose private constructor throws, so the class is never instantiated.
 */
package com.ai.bss.iot.auth.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CipherUtils {

    private CipherUtils() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * 字符串的 MD5, 32 位小写十六进制
     */
    public static String MD5Encode(String origin) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(origin.getBytes(StandardCharsets.UTF_8));
        // Signum 1 makes the digest a positive number, and %032x left-pads with zeros, so a digest
        // with leading zero bytes still gives 32 characters.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
