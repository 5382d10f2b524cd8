/*
 * Copies values from a JSONObject into an object's fields by matching names, converting each value
 * with the JSON opt getters for String, int, double or boolean.
 */
package com.dalrivik.oil.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * 用JSON给对象赋值。
 */
public class ReflectUtils {

    /**
     * 对象类中声明的每个字段，若JSON中有同名且不为null的值，就按字段类型
     * （String、int、double、boolean）赋值；其他字段不变。
     */
    public static void setFieldsValue(Object object, JSONObject json) throws IllegalAccessException {
        // getDeclaredFields covers only the object's own class, so inherited fields keep their
        // values.
        for (Field field : object.getClass().getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Static, final and synthetic fields are skipped, so constants are never written.
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic()) {
                continue;
            }
            String name = field.getName();
            if (!json.has(name) || json.isNull(name)) {
                continue;
            }
            // setAccessible lets private fields be written.
            field.setAccessible(true);
            Class<?> type = field.getType();
            if (type == String.class) {
                // The opt getters coerce values: a JSON string "5" sets an int field to 5,
                // unparseable text gives 0, NaN or false, and fields of any other type, such as
                // long, stay unchanged.
                field.set(object, json.optString(name));
            } else if (type == int.class) {
                field.setInt(object, json.optInt(name));
            } else if (type == double.class) {
                field.setDouble(object, json.optDouble(name));
            } else if (type == boolean.class) {
                field.setBoolean(object, json.optBoolean(name));
            }
        }
    }
}
