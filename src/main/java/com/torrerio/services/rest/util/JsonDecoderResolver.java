/*
 * Decoder plug-in for custom types: canDecoder says whether a class is handled, and toObject then
 * builds that class from a JSON string.
 */
package com.torrerio.services.rest.util;

import org.json.JSONException;

/**
 * 自定义类型的 JSON 解码器。
 */
public interface JsonDecoderResolver {

    boolean canDecoder(Class<?> clazz);

    /**
     * Malformed JSON surfaces as JSONException.
     */
    Object toObject(String jsonStr, Class<?> targetClass) throws JSONException;

    /**
     * 按解码设置解码，例如在引用对象上更新。
     */
    Object toObject(String jsonStr, Class<?> targetClass, DecoderSetting decoderSetting) throws JSONException;
}
