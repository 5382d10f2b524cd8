/*
 * Encodes bytes with Android's Base64; NO_WRAP keeps the output free of line breaks.
 */
package com.dalrivik.oil.util;

/**
 * 标准Base64编码（不换行），用于Basic认证头。
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
    }
}
