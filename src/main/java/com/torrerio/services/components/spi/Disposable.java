/*
 * Marks objects that hold resources, which are released by calling dispose.
 */
package com.torrerio.services.components.spi;

/**
 * 持有需要释放的资源的对象。
 */
public interface Disposable {

    void dispose();
}
