/*
 * Nests the permission constant under a permission class, mirroring the Manifest.permission
 * layout.
 */
package com.dalrivik.oil;

/** 声明JPush服务器定义的自定义消息权限，以处理JPush消息 */
public final class Manifest {  
   public static final class permission {  
        public static final String JPUSH_MESSAGE="com.dalrivik.oil.permission.JPUSH_MESSAGE";  
   }  
}
