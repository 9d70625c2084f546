/*
 * A layer whose type is UGC. Copying goes through Layer's copy constructor, and copy() returns a
 * new UGCLayer.
 */
package com.torrerio.services.components.commontypes;

/**
 * 由地图服务的数据集构成的图层。
 */
public class UGCLayer extends Layer {
    private static final long serialVersionUID = 1L;

    public UGCLayer() {
        this.type = LayerType.UGC;
    }

    public UGCLayer(UGCLayer layer) {
        super(layer);
    }

    @Override
    public Layer copy() {
        return new UGCLayer(this);
    }
}
