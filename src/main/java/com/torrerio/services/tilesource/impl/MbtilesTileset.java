/*
 * Stores one tileset in a SQLite file through JDBC. Rows in the metadata table describe the tile
 * grid, rows in the tiles table hold image blobs keyed by zoom index, column, row and version, and
 * rows in the versions table form a chain in insertion order. The constructor creates any missing
 * tables and then either writes or reads the metadata, which is kept in memory and replaced on
 * append. Reads and writes resolve a null tile version to the newest version, and get walks the
 * parent chain for tiles outside a version's update. Every public method except getName is
 * synchronized on the tileset.
 */
package com.torrerio.services.tilesource.impl;

import com.torrerio.services.components.commontypes.OutputFormat;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.TileMatrix;
import com.torrerio.services.components.commontypes.Unit;
import com.torrerio.services.tilesource.MathUtil;
import com.torrerio.services.tilesource.MetaData;
import com.torrerio.services.tilesource.PutTileFailedException;
import com.torrerio.services.tilesource.Tile;
import com.torrerio.services.tilesource.TileVersion;
import com.torrerio.services.tilesource.Tileset;
import com.torrerio.services.tilesource.VersionUpdate;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * MBTiles 瓦片集：一个 SQLite 文件，含 MBTiles 的 metadata 表和 tiles 表，另有瓦片版本表 versions。
 * <p>
 * tiles 表的 zoom_level 是瓦片分辨率在元信息 resolutions 中的序号，tile_column、tile_row 是自地图左上角
 * 起算的列号和行号，tile_version 是瓦片所属的版本（未建版本时的瓦片为空串）。不指定版本的瓦片属于最新版本。
 * 一个版本只重新出图其更新范围内的瓦片，范围外的瓦片从父版本取得。
 * </p>
 */
public class MbtilesTileset implements Tileset {

    /**
     * Version recorded for tiles written while no version exists; get also falls back to it when a
     * version has no parent.
     */
    private static final String NO_VERSION = "";

    private final String name;
    /**
     * One connection for the tileset's whole life; close ends it, and later calls then fail with
     * SQL errors.
     */
    private final Connection connection;
    /**
     * In-memory copy of the file's metadata: only append replaces it, and getMetaData hands out
     * copies.
     */
    private MetaData metaData;

    /**
     * 打开瓦片集文件；metaData 不为 null 时写入这份元信息（新建瓦片集），否则读出文件中的元信息。
     */
    MbtilesTileset(File file, MetaData metaData) throws SQLException {
        this.name = file.getName();
        // Needs a SQLite JDBC driver on the classpath; SQLite creates the file if it does not
        // exist.
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try {
            try (Statement statement = connection.createStatement()) {
                // Every statement uses IF NOT EXISTS, so opening an existing file leaves its
                // tables and rows as they are.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS metadata (name TEXT, value TEXT)");
                // The unique name index lets INSERT OR REPLACE in writeMetaData overwrite a key
                // instead of adding a second row for it.
                statement.executeUpdate("CREATE UNIQUE INDEX IF NOT EXISTS metadata_name ON metadata (name)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS tiles (zoom_level INTEGER, tile_column INTEGER,"
                        + " tile_row INTEGER, tile_data BLOB, tile_version TEXT NOT NULL DEFAULT '')");
                // Uniqueness over all four columns lets one position hold one tile per version,
                // and makes put overwrite the row for the same position and version.
                statement.executeUpdate("CREATE UNIQUE INDEX IF NOT EXISTS tile_index"
                        + " ON tiles (zoom_level, tile_column, tile_row, tile_version)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS versions (name TEXT PRIMARY KEY, description TEXT,"
                        + " parent TEXT, bounds TEXT, resolutions TEXT, timestamp INTEGER)");
            }
            if (metaData != null) {
                writeMetaData(metaData);
                // Keeps the result of metaData.copy() rather than the caller's object.
                this.metaData = metaData.copy();
            } else {
                this.metaData = readMetaData();
                if (this.metaData == null) {
                    // A file with no name or resolutions entry is not a tileset; throwing here
                    // makes the provider skip it.
                    throw new SQLException(name + " holds no tileset metadata");
                }
            }
        } catch (SQLException e) {
            // Closes the connection before rethrowing, so a failed open does not leave the file
            // held open.
            connection.close();
            throw e;
        }
    }

    static String formatName(OutputFormat format) {
        // Lower-cased enum name, so a constant named PNG becomes png; this is the form stored in
        // metadata and compared in append.
        return format == null ? null : format.name().toLowerCase();
    }

    @Override
    public synchronized MetaData getMetaData() {
        // Returns a copy, so callers cannot change the cached grid.
        return metaData.copy();
    }

    @Override
    public synchronized List<TileVersion> getVersions() {
        List<TileVersion> versions = new ArrayList<TileVersion>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(
                     "SELECT name, description, parent, bounds, resolutions, timestamp FROM versions ORDER BY rowid")) {
            while (rs.next()) {
                VersionUpdate update = null;
                // A version stored with neither bounds nor resolutions reads back with a null
                // update.
                if (rs.getString(4) != null || rs.getString(5) != null) {
                    update = new VersionUpdate();
                    update.bounds = toBounds(rs.getString(4));
                    update.resolutions = toDoubles(rs.getString(5));
                }
                // A null timestamp column reads as 0, because getLong returns 0 for SQL null.
                versions.add(new TileVersion(rs.getString(1), rs.getString(2), rs.getString(3), update, rs.getLong(6)));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return versions;
    }

    /**
     * 新版本以当前最新版本为父版本，并成为最新版本。user 不记录。
     */
    @Override
    public synchronized TileVersion createTileVersion(String desc, String user, VersionUpdate update) {
        List<TileVersion> versions = getVersions();
        // The parent is the last version by rowid, or null for the first version.
        String parent = versions.isEmpty() ? null : versions.get(versions.size() - 1).name;
        // The name is a random UUID; the primary key on versions makes a clash fail the insert.
        TileVersion version = new TileVersion(UUID.randomUUID().toString(), desc, parent, update,
                System.currentTimeMillis());
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO versions (name, description, parent, bounds, resolutions, timestamp) VALUES (?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, version.name);
            statement.setString(2, version.desc);
            statement.setString(3, version.parent);
            // A null update stores null bounds and resolutions, which getVersions reads back as a
            // null update.
            statement.setString(4, update == null ? null : toText(update.bounds));
            statement.setString(5, update == null ? null : toText(update.resolutions));
            statement.setLong(6, version.timestamp);
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return version;
    }

    @Override
    public synchronized void put(Tile tile, byte[] content) throws PutTileFailedException {
        // Index of the tile's resolution in the metadata, which is the zoom_level column; -1 means
        // this tileset lacks the resolution.
        int zoom = zoomLevel(tile);
        if (zoom == -1) {
            throw new PutTileFailedException("tileset " + name + " has no resolution " + tile.resolution);
        }
        // INSERT OR REPLACE overwrites any tile already stored at the same zoom, column, row and
        // version.
        try (PreparedStatement statement = connection.prepareStatement("INSERT OR REPLACE INTO tiles"
                + " (zoom_level, tile_column, tile_row, tile_data, tile_version) VALUES (?, ?, ?, ?, ?)")) {
            statement.setInt(1, zoom);
            statement.setLong(2, tile.x);
            statement.setLong(3, tile.y);
            statement.setBytes(4, content);
            // A tile without a version is stored under the newest version, or under the empty
            // version when none exists.
            statement.setString(5, resolveVersion(tile.version, getVersions()));
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new PutTileFailedException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized byte[] get(Tile tile) {
        int zoom = zoomLevel(tile);
        if (zoom == -1) {
            return null;
        }
        List<TileVersion> versions = getVersions();
        // Starts from the tile's own version, or from the newest one when the tile has none.
        String version = resolveVersion(tile.version, versions);
        try (PreparedStatement statement = connection.prepareStatement("SELECT tile_data FROM tiles"
                + " WHERE zoom_level = ? AND tile_column = ? AND tile_row = ? AND tile_version = ?")) {
            // Walks toward older versions until a blob is found or a stop case returns null.
            // Example: v1, then v2 with parent v1 whose update covers only bounds B. A tile
            // outside B that is missing under v2 is looked up under v1. v1 has a null update and
            // no parent, so the search then tries the empty version, and stops after that.
            while (true) {
                statement.setInt(1, zoom);
                statement.setLong(2, tile.x);
                statement.setLong(3, tile.y);
                statement.setString(4, version);
                try (ResultSet rs = statement.executeQuery()) {
                    if (rs.next()) {
                        return rs.getBytes(1);
                    }
                }
                // 版本更新范围外的瓦片沿父版本查找
                TileVersion tileVersion = findVersion(version, versions);
                // Stops when the version name is unknown, which includes the empty version, or
                // when its update covers this tile; a covered tile must come from that version
                // itself, so a miss there is final.
                if (tileVersion == null || updates(tileVersion.update, tile)) {
                    return null;
                }
                // No parent means falling back to the tiles written before any version existed.
                version = tileVersion.parent == null ? NO_VERSION : tileVersion.parent;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized void deleteAll() {
        // Removes tiles of every version but keeps the metadata and versions tables.
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("DELETE FROM tiles");
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized void delete(List<Tile> tiles) {
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM tiles"
                + " WHERE zoom_level = ? AND tile_column = ? AND tile_row = ? AND tile_version = ?")) {
            // Each tile is deleted at its own version, or at the newest one when it has none; rows
            // of other versions are left untouched.
            List<TileVersion> versions = getVersions();
            for (Tile tile : tiles) {
                // A resolution this tileset lacks gives zoom -1, which matches no row, so nothing
                // is deleted for that tile.
                statement.setInt(1, zoomLevel(tile));
                statement.setLong(2, tile.x);
                statement.setLong(3, tile.y);
                statement.setString(4, resolveVersion(tile.version, versions));
                statement.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized boolean exists(Tile tile) {
        // Goes through get, so a tile inherited from a parent version counts as existing.
        return get(tile) != null;
    }

    @Override
    public synchronized void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * 追加分辨率和范围；只能追加到原点和图片格式都相同的瓦片集，否则返回 false。
     */
    @Override
    public synchronized boolean append(double[] resolution, double[] origin, Rectangle2D bounds, String imageFormat) {
        // Both origin coordinates are compared with MathUtil.doubleEquals; a null imageFormat
        // skips the format check.
        if (origin == null || origin.length < 2 || !MathUtil.doubleEquals(origin[0], metaData.originalPoint.x)
                || !MathUtil.doubleEquals(origin[1], metaData.originalPoint.y)
                || (imageFormat != null && !imageFormat.equals(formatName(metaData.tileFormat)))) {
            return false;
        }
        List<Double> resolutions = new ArrayList<Double>();
        List<Double> scales = new ArrayList<Double>();
        // Only resolutions not already present are kept, each with a scale scaled from the first
        // level. For example, with resolutions[0] = 10 and scale denominator 5000, a new
        // resolution 2.5 gets 1250.
        for (int i = 0; resolution != null && i < resolution.length; i++) {
            if (!MathUtil.containsDouble(metaData.resolutions, resolution[i])) {
                resolutions.add(resolution[i]);
                // 同一瓦片集的比例尺分母与分辨率成正比
                scales.add(resolution[i] * metaData.scaleDenominators[0] / metaData.resolutions[0]);
            }
        }
        // appendMetaData is called and the result written even when no resolution is new; the
        // lists are then empty.
        MetaData appended = metaData.appendMetaData(MathUtil.doubleListToArray(scales),
                MathUtil.doubleListToArray(resolutions), bounds);
        try {
            // The file is written before the cached metaData is replaced, so a failed write throws
            // and leaves the in-memory metadata as it was.
            writeMetaData(appended);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        metaData = appended;
        return true;
    }

    /**
     * 清除与范围相交的各级瓦片（所有版本）。
     */
    @Override
    public synchronized void clear(Rectangle2D bounds) {
        // Half-open ranges: startColumn 3 with columns 2 deletes columns 3 and 4, and rows work
        // the same way.
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM tiles WHERE zoom_level = ?"
                + " AND tile_column >= ? AND tile_column < ? AND tile_row >= ? AND tile_row < ?")) {
            for (int i = 0; i < metaData.resolutions.length; i++) {
                // MetaData.getTileMatrix gives each level's tile block for the bounds, and the
                // loop index i is the zoom_level stored for that resolution.
                TileMatrix matrix = metaData.getTileMatrix(metaData.resolutions[i], bounds);
                // There is no version condition, so the tiles of every version in the block are
                // deleted.
                statement.setInt(1, i);
                statement.setInt(2, matrix.startColumn);
                statement.setInt(3, matrix.startColumn + matrix.columns);
                statement.setInt(4, matrix.startRow);
                statement.setInt(5, matrix.startRow + matrix.rows);
                statement.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private int zoomLevel(Tile tile) {
        return MathUtil.getMatchedIndex(metaData.resolutions, tile.resolution);
    }

    /**
     * An explicit version is used as given, even when no row in versions has that name.
     */
    private static String resolveVersion(String version, List<TileVersion> versions) {
        if (version != null) {
            return version;
        }
        return versions.isEmpty() ? NO_VERSION : versions.get(versions.size() - 1).name;
    }

    private static TileVersion findVersion(String version, List<TileVersion> versions) {
        for (TileVersion tileVersion : versions) {
            // Linear search by name; the null returned when nothing matches is what get treats as
            // the end of the chain.
            if (tileVersion.name.equals(version)) {
                return tileVersion;
            }
        }
        return null;
    }

    /**
     * 版本更新是否包括这块瓦片：范围为 null 时包括所有范围，分辨率为 null 时包括所有分辨率。
     */
    private boolean updates(VersionUpdate update, Tile tile) {
        // A null update covers nothing; otherwise both the bounds and the resolution conditions
        // must hold. The tile's box is built from the grid origin and tileWidth.
        return update != null
                && (update.bounds == null || Rectangle2D.isIntersected(update.bounds,
                        tile.toBbox(metaData.originalPoint, metaData.tileWidth)))
                && (update.resolutions == null || MathUtil.containsDouble(update.resolutions, tile.resolution));
    }

    private void writeMetaData(MetaData data) throws SQLException {
        // LinkedHashMap keeps the rows written in a fixed order.
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("name", data.mapName);
        values.put("format", formatName(data.tileFormat));
        values.put("bounds", toText(data.bounds));
        values.put("tileWidth", String.valueOf(data.tileWidth));
        values.put("tileHeight", String.valueOf(data.tileHeight));
        values.put("transparent", String.valueOf(data.transparent));
        values.put("resolutions", toText(data.resolutions));
        values.put("scaleDenominators", toText(data.scaleDenominators));
        values.put("originalPoint", data.originalPoint == null ? null : data.originalPoint.x + "," + data.originalPoint.y);
        values.put("epsgCode", data.prjCoordSys == null ? null : String.valueOf(data.prjCoordSys.epsgCode));
        values.put("coordUnit", data.prjCoordSys == null || data.prjCoordSys.coordUnit == null ? null
                : data.prjCoordSys.coordUnit.name());
        // Null values are skipped below, so an existing row for that key keeps its old value.
        values.put("mapStatusHashCode", data.mapStatusHashCode);
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT OR REPLACE INTO metadata (name, value) VALUES (?, ?)")) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (entry.getValue() != null) {
                    statement.setString(1, entry.getKey());
                    statement.setString(2, entry.getValue());
                    statement.executeUpdate();
                }
            }
        }
    }

    /**
     * 文件中没有元信息（不是瓦片集）时返回 null。
     */
    private MetaData readMetaData() throws SQLException {
        Map<String, String> values = new HashMap<String, String>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT name, value FROM metadata")) {
            while (rs.next()) {
                values.put(rs.getString(1), rs.getString(2));
            }
        }
        // name and resolutions are the keys that mark a file as a tileset.
        if (!values.containsKey("name") || !values.containsKey("resolutions")) {
            return null;
        }
        MetaData data = new MetaData();
        data.mapName = values.get("name");
        // The format is stored in lower case and upper-cased back to the enum constant's name.
        data.tileFormat = values.get("format") == null ? null : OutputFormat.valueOf(values.get("format").toUpperCase());
        data.bounds = toBounds(values.get("bounds"));
        data.tileWidth = Integer.parseInt(values.get("tileWidth"));
        data.tileHeight = Integer.parseInt(values.get("tileHeight"));
        data.transparent = Boolean.parseBoolean(values.get("transparent"));
        data.resolutions = toDoubles(values.get("resolutions"));
        data.scaleDenominators = toDoubles(values.get("scaleDenominators"));
        double[] origin = toDoubles(values.get("originalPoint"));
        // The "x,y" string gives a two-element array.
        data.originalPoint = origin == null ? null : new Point2D(origin[0], origin[1]);
        if (values.get("epsgCode") != null) {
            data.prjCoordSys = new PrjCoordSys();
            data.prjCoordSys.epsgCode = Integer.parseInt(values.get("epsgCode"));
            // coordUnit is parsed from the enum name that writeMetaData stores.
            data.prjCoordSys.coordUnit = values.get("coordUnit") == null ? null : Unit.valueOf(values.get("coordUnit"));
        }
        data.mapStatusHashCode = values.get("mapStatusHashCode");
        return data;
    }

    /**
     * 范围写作 MBTiles 的 "left,bottom,right,top"。
     */
    private static String toText(Rectangle2D bounds) {
        // Example: left 0, bottom 0, right 10, top 5 gives "0.0,0.0,10.0,5.0".
        return bounds == null ? null : toText(new double[]{bounds.getLeft(), bounds.getBottom(), bounds.getRight(),
                bounds.getTop()});
    }

    private static String toText(double[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // Joins the values with commas in Double's default text form, which Double.parseDouble
            // reads back to the same values.
            text.append(i == 0 ? "" : ",").append(values[i]);
        }
        return text.toString();
    }

    private static Rectangle2D toBounds(String text) {
        double[] values = toDoubles(text);
        // Reads left, bottom, right, top in the order toText writes them, and passes them to the
        // Rectangle2D constructor in that order.
        return values == null ? null : new Rectangle2D(values[0], values[1], values[2], values[3]);
    }

    private static double[] toDoubles(String text) {
        if (text == null) {
            return null;
        }
        // An empty string gives an empty array, so it stays distinct from null.
        if (text.isEmpty()) {
            return new double[0];
        }
        // Each comma-separated part must parse as a double; otherwise NumberFormatException is
        // thrown.
        String[] parts = text.split(",");
        double[] values = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Double.parseDouble(parts[i]);
        }
        return values;
    }
}
