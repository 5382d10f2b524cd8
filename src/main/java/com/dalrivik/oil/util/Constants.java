/*
 * Holds one shared, reassignable static tag string, set to receiver.
 */
package com.dalrivik.oil.util;

final public class Constants {

    public static String RECEIVER_TAG = "receiver";

}
