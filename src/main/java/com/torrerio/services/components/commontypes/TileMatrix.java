/*
 * Describes a rectangular block of tiles by its first column and row and by how many columns and
 * rows it spans.
 */
package com.torrerio.services.components.commontypes;

import java.io.Serializable;

/**
 * 一块瓦片矩阵：起始列、起始行以及列数和行数。
 */
public class TileMatrix implements Serializable {
    private static final long serialVersionUID = 1L;

    public int startColumn;

    public int startRow;

    public int columns;

    public int rows;

    /**
     * The block covers columns startColumn to startColumn + columns - 1 and rows likewise;
     * MbtilesTileset.clear turns these into half-open ranges.
     */
    public TileMatrix(int startColumn, int startRow, int columns, int rows) {
        this.startColumn = startColumn;
        this.startRow = startRow;
        this.columns = columns;
        this.rows = rows;
    }
}
