package com.dalrivik.oil.util;

/**
 * 标准Base64编码（不换行），用于Basic认证头。
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
