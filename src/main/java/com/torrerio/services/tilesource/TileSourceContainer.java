/*
 * Keeps a process-wide registry of tile sources by name. Each entry holds its TileSourceInfo and,
 * while in use, an opened TileSource with the objects that reference it. put registers info
 * without connecting. Either get opens and connects on first use and records the caller. remove
 * drops a caller and disconnects when none remain, leaving the entry to be reopened later, while
 * delete removes the entry and disconnects at once. One lock serializes these changes, while names
 * and getTileSourceInfo read the concurrent map without it.
 */
package com.torrerio.services.tilesource;

import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.cal10n.LocLogger;

/**
 * 瓦片数据源容器
 */
public class TileSourceContainer {
    private static ResourceManager resources = new ResourceManager("resource/TileSource");
    private static LocLogger logger = LogUtil.getLocLogger(TileSourceContainer.class, resources);
    /**
     * Created eagerly when the class loads; getInstance returns this one object.
     */
    private static TileSourceContainer instance = new TileSourceContainer();
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Maps names to entries; get with a TileSourceInfo stores new entries under random UUID names.
     */
    private ConcurrentHashMap<String, TileSourceEntity> entities = new ConcurrentHashMap<String, TileSourceEntity>();

    TileSourceContainer() {
    }

    public static TileSourceContainer getInstance() {
        return instance;
    }

    /**
     * Snapshot of the current names, including generated UUID names.
     */
    public String[] names() {
        Set<String> names = entities.keySet();
        return names.toArray(new String[names.size()]);
    }

    public TileSourceInfo getTileSourceInfo(String name) {
        TileSourceEntity entity = entities.get(name);
        if (entity == null) {
            return null;
        }
        return entity.tileSourceInfo;
    }

    /**
     * An unknown name is ignored. The source is disconnected even if holders remain; they keep the
     * object, whose queries then fail validation.
     */
    public void delete(String name) {
        try {
            lock.lock();
            TileSourceEntity entity = entities.remove(name);
            if (entity != null && entity.tileSourceRefPair != null) {
                entity.tileSourceRefPair.obj.disConnect();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A duplicate name throws IllegalArgumentException. No connection is made until the first get.
     */
    public boolean put(String name, TileSourceInfo tileSourceInfo) {
        if (name == null) {
            throw new IllegalArgumentException("TileSourceContainer name null");
        }
        if (tileSourceInfo == null) {
            throw new IllegalArgumentException("TileSourceContainer tileSourceInfo null");
        }
        try {
            lock.lock();
            if (entities.containsKey(name)) {
                throw new IllegalArgumentException("tilesource named " + name + " exists yet in TileSourceContainer");
            }
            TileSourceEntity entity = new TileSourceEntity();
            entity.tileSourceInfo = tileSourceInfo;
            entities.put(name, entity);
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * Returns null when the name is unknown or the connection fails. Unlike the other get,
     * reference may be null, and passing the same reference twice records it once.
     */
    public TileSource<?> get(String name, Object reference) {
        if (name == null) {
            throw new IllegalArgumentException("tilesource name null");
        }
        TileSource tileSource = null;
        try {
            lock.lock();
            TileSourceEntity entity = entities.get(name);
            if (entity == null || entity.tileSourceInfo == null) {
                return tileSource;
            }
            // A null pair means the source was never opened, or was closed by remove after its
            // last reference, so it is connected again here.
            if (entity.tileSourceRefPair == null) {
                tileSource = openTileSource(entity.tileSourceInfo);
                if (tileSource == null) {
                    return null;
                }
                // 该名字对应切片源首次被引用，创建一个新的ObjectReferencePair
                entity.tileSourceRefPair = new ObjectReferencePair(tileSource);
            }
            entity.tileSourceRefPair.add(reference);
            tileSource = entity.tileSourceRefPair.obj;
        } finally {
            lock.unlock();
        }
        return tileSource;
    }

    /**
     * Finds an entry by TileSourceInfo equality, which may match one registered by put. A new
     * entry is stored only after its source connects, so a failed first open leaves no entry
     * behind.
     */
    public <T extends TileSourceInfo> TileSource<T> get(T tileSourceInfo, Object reference) {
        if (tileSourceInfo == null) {
            throw new IllegalArgumentException("tilesourceInfo  null");
        }
        if (tileSourceInfo.getType() == null) {
            throw new IllegalArgumentException("tilesourceInfo type null");
        }
        if (reference == null) {
            throw new IllegalArgumentException("reference  null");
        }
        TileSource<T> tileSource = null;
        try {
            lock.lock();
            TileSourceEntity entity = findEntity(tileSourceInfo);
            if (entity == null) {
                entity = new TileSourceEntity();
                entity.tileSourceInfo = tileSourceInfo;
                // 该切片源首次被引用，创建一个新的ObjectReferencePair
                tileSource = openTileSource(tileSourceInfo);
                if (tileSource == null) {
                    return null;
                }
                entity.tileSourceRefPair = new ObjectReferencePair(tileSource);
                String entityName = UUID.randomUUID().toString();
                entities.put(entityName, entity);
            }
            // Reached for a found entry whose source was closed by remove.
            if (entity.tileSourceRefPair == null) {
                tileSource = openTileSource((T) entity.tileSourceInfo);
                if (tileSource == null) {
                    return null;
                }
                entity.tileSourceRefPair = new ObjectReferencePair(tileSource);
            }
            entity.tileSourceRefPair.add(reference);
            tileSource = (TileSource<T>) entity.tileSourceRefPair.obj;
        } finally {
            lock.unlock();
        }
        return tileSource;
    }

    /**
     * 将 reference 从 tileSource 对应的列表中移走
     */
    public void remove(TileSource<?> tileSource, Object reference) {
        // The entry is found by the source's identity. A source no longer held by any entry, such
        // as one already closed, is only logged. When the last reference goes, disconnecting and
        // nulling the pair makes the next get open a new TileSource, while the entry and its info
        // remain.
        try {
            lock.lock();
            String name = findNameOf(tileSource);
            if (name == null) {
                logger.debug(resources.getMessage("TileSourceContainer.remove.name.null"));
                return;
            }
            TileSourceEntity entity = entities.get(name);
            if (entity == null) {
                return;
            }
            ObjectReferencePair<TileSource<?>, Object> refPair = entity.tileSourceRefPair;
            refPair.remove(reference);
            if (refPair.getReferenceSize() == 0) {
                //列表中无引用时需要断开切片源
                refPair.obj.disConnect();
                entity.tileSourceRefPair = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 创建并连接切片源，连接失败时返回 null
     */
    <T extends TileSourceInfo> TileSource<T> openTileSource(T tileSourceInfo) {
        TileSource<T> tileSource = null;
        try {
            tileSource = new TileSource<T>();
            // 只有连接成功才能返回该切片源
            return tileSource.connect(tileSourceInfo) ? tileSource : null;
        } catch (Exception e) {
            // Any exception from connecting, such as a null type in info stored by put, is
            // rethrown as IllegalStateException with a localized message.
            throw new IllegalStateException(
                    resources.getMessage("TileSourceContainer.openTileSource.exception", e.getMessage()), e.getCause());
        }
    }

    public void destroy() {
    }

    /**
     * Linear scan comparing by identity; entries whose source is closed never match.
     */
    private String findNameOf(TileSource<?> tileSource) {
        for (Map.Entry<String, TileSourceEntity> entry : entities.entrySet()) {
            if (entry == null || entry.getValue() == null) {
                continue;
            }
            if (entry.getValue().tileSourceRefPair != null && entry.getValue().tileSourceRefPair.obj == tileSource) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Linear scan that returns the first entry, in the map's iteration order, whose info equals
     * the argument.
     */
    private TileSourceEntity findEntity(TileSourceInfo tileSourceInfo) {
        Collection<TileSourceEntity> collection = entities.values();
        for (TileSourceEntity entity : collection) {
            if (entity == null || entity.tileSourceInfo == null) {
                continue;
            }
            if (tileSourceInfo.equals(entity.tileSourceInfo)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * A null tileSourceRefPair marks an entry whose source is not open.
     */
    class TileSourceEntity {
        public TileSourceInfo tileSourceInfo;
        public ObjectReferencePair<TileSource<?>, Object> tileSourceRefPair;
    }
}
