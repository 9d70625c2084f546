/*
 * Image output formats: PNG, JPG, GIF, BMP, raw binary, or a default.
 */
package com.torrerio.services.components.commontypes;

/**
 * 图片输出格式。
 */
public enum OutputFormat {
    PNG, JPG, GIF, BMP, BINARY, DEFAULT
}
