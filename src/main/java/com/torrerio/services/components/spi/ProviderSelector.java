/*
 * Filters candidate providers: select returns true for each provider to keep.
 */
package com.torrerio.services.components.spi;

/**
 * 从多个提供者中选择提供者。
 */
public interface ProviderSelector {

    boolean select(Object provider);
}
