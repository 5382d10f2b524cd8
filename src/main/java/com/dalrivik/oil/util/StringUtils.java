/*
 * String helpers that measure width in GBK bytes, so a CJK character counts as two, and that cut
 * long text to a byte budget ending in dots.
 */
package com.dalrivik.oil.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

/**
 * 字符串操作工具包
 */
final public class StringUtils {

    /**
     * 根据长度来截取字符串，超过该范围用"."来拼接
     *
     * @param text
     * @param maxlen
     * @return
     */
    public static String truncateText(String text, int maxlen) {
        try {
            if (StringUtils.byteLength(text) > maxlen) {
                // Example: 中文字符 is 8 bytes; with maxlen 5, characters are dropped until at most 2
                // bytes remain, leaving 中, then dots pad it to 5 bytes: 中...
                while (StringUtils.byteLength(text) > maxlen - 3) {
                    text = text.substring(0, text.length() - 1);
                }
                while (StringUtils.byteLength(text) < maxlen) {
                    text += ".";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return text;
    }

    /**
     * 得到一个字符串所占的字节长度（按GBK编码计算）。
     *
     * @param text
     * @return
     */
    public static int byteLength(String text) {
        String temp = text;
        int byte_len;
        try {
            // ISO8859_1 maps each byte to one char, so the string length equals the GBK byte
            // count.
            temp = new String(temp.getBytes("GBK"), "ISO8859_1");
            byte_len = temp.length();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            byte_len = text.length();
        }

        return byte_len;
    }

    /**
     * 判断字符串是否为空或只包含空白
     *
     * @param s
     * @return
     */
    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s) || s.trim().equals("");
    }

}
