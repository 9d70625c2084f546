/*
 * Connects to a tile store through a provider bean, looked up by source type in a Spring context
 * that is loaded once per class, and then forwards tileset queries to that provider. connect must
 * succeed before getTilesets, refresh or either getTileset; otherwise validate makes them throw
 * IllegalStateException. An atomic flag gives a lock-free fast path, while the lock serializes
 * connecting and disconnecting.
 */
package com.torrerio.services.tilesource;

import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.cal10n.LocLogger;
import org.springframework.beans.BeansException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 瓦片数据源.
 */
public class TileSource<T extends TileSourceInfo> {

    private static final String PROVIDERS_CONFIG_PATH = "com/torrerio/services/tilesource/impl/tilesourceProviders.xml";
    /**
     * Null when loading the provider definitions failed. getProvider then returns null, and
     * connect returns false.
     */
    private static ClassPathXmlApplicationContext springContext;

    private static ResourceManager resources = new ResourceManager("resource/TileSource");
    private static LocLogger logger = LogUtil.getLocLogger(TileSourceContainer.class, resources);

    static {
        try {
            springContext = new ClassPathXmlApplicationContext(PROVIDERS_CONFIG_PATH);
        } catch (BeansException e) {
            // Without providers every connect fails, so the cause is logged.
            logger.error(e.getMessage(), e);
        }
    }

    private AtomicBoolean connected = new AtomicBoolean(false);
    private ReentrantLock lock = new ReentrantLock();
    private TileSourceProvider<T> provider;

    private T tileSourceInfo;


    /**
     * Checks the flag before and after taking the lock, so a thread that waited on a concurrent
     * connect returns true without reconnecting. Once connected, any later info argument is
     * ignored and the stored info is kept. A null info or type throws even then.
     */
    public boolean connect(T tileSourceInfo) {
        if (tileSourceInfo == null) {
            throw new IllegalArgumentException("tileSourceInfo null");
        }
        if (tileSourceInfo.getType() == null) {
            throw new IllegalArgumentException("tileSourceInfo type null");
        }
        if (this.connected.get()) {
            return true;
        }
        try {
            lock.lock();
            if (this.connected.get()) {
                return true;
            }
            // provider is replaced before the attempt, so it stays set after a failed connect.
            this.provider = getProvider(tileSourceInfo.getType());
            if (this.provider == null) {
                return false;
            }

            boolean success = this.provider.connect(tileSourceInfo);
            if (success) {
                this.connected.set(true);
                this.tileSourceInfo = tileSourceInfo;
            }

        } finally {
            lock.unlock();
        }
        return this.connected.get();
    }


    /**
     * Returns true without touching the provider when not connected.
     */
    public boolean disConnect() {
        if (!connected.get()) {
            return true;
        }
        try {
            lock.lock();
            boolean success = provider.disConnect();
            // A failed disconnect leaves the source connected.
            this.connected.set(!success);
            return success;
        } finally {
            lock.unlock();
        }
    }

    public Tileset[] getTilesets() {
        this.validate();
        return this.provider.getTilesets();
    }


    public void refresh() {
        this.validate();
        this.provider.refresh();
    }

    /**
     * Null until the first successful connect; disConnect does not clear it.
     */
    public T getTileSourceInfo() {
        return this.tileSourceInfo;
    }

    public Tileset getTileset(MetaData metaData, boolean autoAppend) {
        this.validate();
        return this.provider.getTileset(metaData, autoAppend);
    }

    public Tileset getTileset(String tilesetName) {
        this.validate();
        return this.provider.getTileset(tilesetName);
    }

    void validate() {
        if (!this.connected.get()) {
            throw new IllegalStateException(resources.getMessage("TileSource.connected.false"));
        }
    }

    /**
     * Looks up the bean whose id equals sourceType.name(). A missing bean, or one that is not a
     * TileSourceProvider, is logged as a warning and yields null. The cast does not check the
     * generic type argument.
     */
    TileSourceProvider<T> getProvider(TileSourceType sourceType) {
        if (springContext == null) {
            return null;
        }
        Object provider = springContext.containsBean(sourceType.name()) ? springContext.getBean(sourceType.name()) : null;
        if (provider == null) {
            logger.warn(resources.getMessage("TileSource.TileSourceProvider.forType.null", sourceType.name()));
            return null;
        }
        if (!(provider instanceof TileSourceProvider)) {
            logger.warn(resources.getMessage("TileSource.TileSourceProvider.forType.notTileSourceProvider",
                    new String[]{sourceType.name(), provider.getClass().getCanonicalName()}));
            return null;
        }
        return (TileSourceProvider<T>) provider;
    }
}
