/*
 * Wraps one writable JSON target on an owner object, either a public field or a setter. A decoder
 * can read its type and current value and write a new value the same way in both cases. Exactly
 * one of field and writeMethod is non-null, depending on which constructor was used, and every
 * method branches on field.
 */
package com.torrerio.services.rest.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 对象上一个可写的 JSON 字段：公共字段或者 JavaBean 的 set 方法。
 */
class JsonField {

    private Field field;
    private Method writeMethod;
    /**
     * Used only when reading the current value; set writes to the object passed in.
     */
    private Object owner;

    JsonField(Field field, Object owner) {
        this.field = field;
        this.owner = owner;
    }

    JsonField(Method writeMethod, Object owner) {
        this.writeMethod = writeMethod;
        this.owner = owner;
    }

    Class getType() {
        // For a setter, the type is that of its first parameter.
        return field != null ? field.getType() : writeMethod.getParameterTypes()[0];
    }

    /**
     * The current value; for a setter it is read through the matching getter, and is null when
     * there is none.
     */
    Object getValue() throws IllegalAccessException, InvocationTargetException {
        if (field != null) {
            return field.get(owner);
        }
        // Drops the three-letter set prefix, so setScale gives Scale; then getScale and isScale
        // are tried in that order.
        String property = writeMethod.getName().substring(3);
        for (String prefix : new String[] {"get", "is"}) {
            try {
                // getMethod finds only public no-argument methods. An exception thrown inside the
                // getter surfaces as InvocationTargetException rather than moving on to the next
                // prefix.
                return owner.getClass().getMethod(prefix + property).invoke(owner);
            } catch (NoSuchMethodException e) {
                // try the next prefix
            }
        }
        return null;
    }

    /**
     * Writes to obj rather than owner, so one JsonField can fill any instance of the owner's
     * class.
     */
    void set(Object obj, Object value) throws IllegalAccessException, InvocationTargetException {
        if (field != null) {
            field.set(obj, value);
        } else {
            writeMethod.invoke(obj, value);
        }
    }

    /**
     * The typed setters box the value and go through set, and reflection unboxes it again for
     * primitive fields and parameters.
     */
    void setInt(Object obj, int value) throws IllegalAccessException, InvocationTargetException {
        set(obj, value);
    }

    void setShort(Object obj, short value) throws IllegalAccessException, InvocationTargetException {
        set(obj, value);
    }

    void setByte(Object obj, byte value) throws IllegalAccessException, InvocationTargetException {
        set(obj, value);
    }

    void setChar(Object obj, char value) throws IllegalAccessException, InvocationTargetException {
        set(obj, value);
    }

    void setBoolean(Object obj, boolean value) throws IllegalAccessException, InvocationTargetException {
        set(obj, value);
    }

    void setLong(Object obj, long value) throws IllegalAccessException, InvocationTargetException {
        set(obj, value);
    }

    void setFloat(Object obj, float value) throws IllegalAccessException, InvocationTargetException {
        set(obj, value);
    }

    void setDouble(Object obj, double value) throws IllegalAccessException, InvocationTargetException {
        set(obj, value);
    }
}
