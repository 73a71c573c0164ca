package com.zalnolin.fmslib;

import com.zalnolin.fmslib.net.FMSRestClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small text helpers: stream to string, SHA-1 digests and joining.
 */
public class FMSUtils {

    /**
     * Reads the whole stream as UTF-8. An empty or unreadable stream gives "".
     */
    public static String stringFromInputStream(InputStream inputStream) {
        try {
            return FMSRestClient.getJsonFromInputStream(inputStream);
        } catch (IOException e) {
            FMSLog.e("FMSUtils: reading the stream failed", e);
            return "";
        }
    }

    /**
     * @return the lowercase hex SHA-1 digest of the string's UTF-8 bytes.
     */
    public static String fmsSHA1Sum(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String join(String[] parts, String separator) {
        return String.join(separator, parts);
    }
}
