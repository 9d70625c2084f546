/*
 * Serves tilesets from the .mbtiles files in one directory. connect sets the directory and opens
 * the files already there, refresh picks up new files, and getTileset maps a MetaData to a file
 * name. getTileset either only looks that name up or, when saving, creates the file or extends its
 * resolutions. Open tilesets are kept in a map keyed by file name, and disConnect closes them all.
 * Methods that change the map or the directory are synchronized; the two lookup methods read the
 * concurrent map directly.
 */
package com.torrerio.services.tilesource.impl;

import com.torrerio.services.tilesource.MathUtil;
import com.torrerio.services.tilesource.MbtilesTileSourceInfo;
import com.torrerio.services.tilesource.MetaData;
import com.torrerio.services.tilesource.TileSourceProvider;
import com.torrerio.services.tilesource.Tileset;
import com.torrerio.services.util.LogUtil;
import com.torrerio.services.util.ResourceManager;
import com.torrerio.services.util.Tool;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.cal10n.LocLogger;

/**
 * MBTiles 瓦片数据源：输出目录中的每个 .mbtiles 文件是一个瓦片集，文件名由
 * Tool.getMbtilesNameFromMetadata 按地图名、图片格式、瓦片大小、地图状态哈希码和是否透明得出。
 */
public class MbtilesTileSourceProvider implements TileSourceProvider<MbtilesTileSourceInfo> {

    private static final String SUFFIX = ".mbtiles";
    private static ResourceManager resources = new ResourceManager("resource/TileSource");
    private static LocLogger logger = LogUtil.getLocLogger(MbtilesTileSourceProvider.class, resources);

    private File folder;
    /**
     * Maps each file name to its open tileset. It is a ConcurrentHashMap so the unsynchronized
     * getTilesets and getTileset(String) can read it while synchronized methods write.
     */
    private Map<String, MbtilesTileset> tilesets = new ConcurrentHashMap<String, MbtilesTileset>();

    /**
     * 打开输出目录中已有的瓦片集；目录不存在时创建。
     */
    @Override
    public synchronized boolean connect(MbtilesTileSourceInfo property) {
        if (property.getOutputPath() == null) {
            return false;
        }
        File path = new File(property.getOutputPath());
        // Accepts an existing directory or one that mkdirs can create; a path that names a file,
        // or a failed mkdirs, leaves the provider unconnected.
        if (!path.isDirectory() && !path.mkdirs()) {
            return false;
        }
        this.folder = path;
        // refresh lists folder, so it has to run after folder is assigned.
        refresh();
        return true;
    }

    @Override
    public synchronized boolean disConnect() {
        // Closes every tileset before emptying the map; folder is left set.
        for (MbtilesTileset tileset : tilesets.values()) {
            tileset.close();
        }
        tilesets.clear();
        return true;
    }

    @Override
    public Tileset[] getTilesets() {
        return tilesets.values().toArray(new Tileset[0]);
    }

    /**
     * 打开目录中新出现的瓦片集文件；不能作为瓦片集打开的文件被跳过。
     */
    @Override
    public synchronized void refresh() {
        // listFiles returns null when folder cannot be listed, and the loop condition then runs no
        // iterations.
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String fileName = files[i].getName();
            // Files already open are skipped, so repeated refreshes never open a second connection
            // to the same file.
            if (!fileName.endsWith(SUFFIX) || tilesets.containsKey(fileName)) {
                continue;
            }
            try {
                // Null metadata makes MbtilesTileset read it from the file; a file that is not a
                // tileset throws and is only logged.
                tilesets.put(fileName, new MbtilesTileset(files[i], null));
            } catch (Exception e) {
                logger.warn(resources.getMessage("MbtilesTileSourceProvider.open.failed",
                        new Object[]{files[i].getPath(), e.getMessage()}));
            }
        }
    }

    /**
     * 取得与元信息对应的瓦片集。save 为 true 时，没有的瓦片集被新建，缺少的分辨率被追加；追加不了时返回 null。
     */
    @Override
    public synchronized Tileset getTileset(MetaData metaData, boolean save) {
        // The name depends on map name, format, tile size, status hash and transparency, but not
        // on resolutions; metadata that differ only in resolutions resolve to the same file.
        String name = Tool.getMbtilesNameFromMetadata(metaData.mapName, MbtilesTileset.formatName(metaData.tileFormat),
                metaData.tileWidth, metaData.tileHeight, metaData.mapStatusHashCode, metaData.transparent);
        MbtilesTileset tileset = tilesets.get(name);
        // Lookup only: the result is null when no file with this name is open.
        if (!save) {
            return tileset;
        }
        if (tileset == null) {
            try {
                // A new file records this metaData exactly as passed.
                tileset = new MbtilesTileset(new File(folder, name), metaData);
            } catch (SQLException e) {
                logger.warn(resources.getMessage("MbtilesTileSourceProvider.create.failed",
                        new Object[]{name, e.getMessage()}), e);
                return null;
            }
            tilesets.put(name, tileset);
            return tileset;
        }
        double[] resolutions = tileset.getMetaData().resolutions;
        // Scans the requested resolutions. At the first one the file lacks, the whole requested
        // list is passed to append, which adds only the new values. For example, a file with 1 and
        // 2 and a request for 2 and 4 appends only 4.
        for (int i = 0; metaData.resolutions != null && i < metaData.resolutions.length; i++) {
            if (!MathUtil.containsDouble(resolutions, metaData.resolutions[i])) {
                // append refuses a different origin or image format; that case returns null so the
                // caller does not write the tile.
                boolean appended = tileset.append(metaData.resolutions,
                        new double[]{metaData.originalPoint.x, metaData.originalPoint.y}, metaData.bounds,
                        MbtilesTileset.formatName(metaData.tileFormat));
                return appended ? tileset : null;
            }
        }
        // All requested resolutions are already present, so the tileset is returned unchanged.
        return tileset;
    }

    /**
     * Keys are full file names, including the .mbtiles suffix, as refresh stores them.
     */
    @Override
    public Tileset getTileset(String tilesetName) {
        return tilesets.get(tilesetName);
    }
}
