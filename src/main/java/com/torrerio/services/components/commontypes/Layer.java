/*
 * Abstract base for layer descriptions: name, caption, description, type, visibility,
 * queryability, bounds and a nested collection of sub-layers. Subclasses supply copy(), which
 * LayerCollection's copy constructor calls for each entry, so copying a Layer through its copy
 * constructor duplicates the whole sub-layer tree. Equality and hashing are field-based through
 * commons-lang builders.
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 图层信息基类。
 */
public abstract class Layer implements Serializable {
    private static final long serialVersionUID = 163781917632912379L;
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();

    /**
     * 图层名称。
     */
    public String name;
    /**
     * 图层显示名称。
     */
    public String caption;
    /**
     * 图层描述信息。
     */
    public String description;
    /**
     * 图层类型。
     */
    public LayerType type;

    /**
     * 图层是否可见。
     */
    public boolean visible;
    /**
     * 图层是否可查询。
     */
    public boolean queryable;
    /**
     * 图层所包含的子图层的集合。
     */
    public LayerCollection subLayers;
    /**
     * 图层范围框。
     */
    public Rectangle2D bounds;

    /**
     * {@link Layer} 类的构造函数。
     */
    public Layer() {
        // A new layer starts visible, not queryable, and with an empty sub-layer collection rather
        // than null.
        this.visible = true;
        subLayers = new LayerCollection();
    }

    /**
     * {@link Layer} 类的构造函数。
     *
     * @param layer 指定用来初始化的 {@link Layer} 对象。
     * @exception java.lang.IllegalArgumentException 如果参数为null，抛出非法参数异常。
     */
    public Layer(Layer layer) {

        if (layer == null) {
            throw new IllegalArgumentException(
                    resource.getMessage("constructor.argument.null", Layer.class.getName()));
        }

        // Bounds and sub-layers are copied deeply and a null stays null; the strings and the type
        // are shared by reference.
        if (layer.bounds == null) {
            this.bounds = null;
        } else {
            this.bounds = new Rectangle2D(layer.bounds);
        }
        this.caption = layer.caption;
        this.description = layer.description;
        this.type = layer.type;
        this.name = layer.name;
        this.queryable = layer.queryable;

        if (layer.subLayers == null) {
            this.subLayers = null;
        } else {
            // The LayerCollection copy constructor copies each sub-layer through its own copy(),
            // so the copy recurses down the tree.
            this.subLayers = new LayerCollection(layer.subLayers);
        }
        this.visible = layer.visible;
    }

    public String toString() {
        String name = "";
        // A null or empty name gives "", so toString never returns null.
        if (this.name != null && this.name.length() > 0) {
            name = this.name;
        }
        return name;
    }

    /**
     * 比较两个 Layer 是否相等。
     *
     * @param layer 与之比较的 {@link Layer} 对象。
     * @return 两个 {@link Layer} 对象的内容相同时返回 true；否则返回 false。
     */
    public boolean equals(Object layer) {
        if (layer == null) {
            return false;
        }
        if (layer == this) {
            return true;
        }
        // Any Layer subclass passes this check, so two layers of different subclasses with the
        // same eight field values compare equal.
        if (!(layer instanceof Layer)) {
            return false;
        }
        Layer l = (Layer)layer;

        return new EqualsBuilder().append(name, l.name)
                .append(caption, l.caption)
                .append(description, l.description)
                .append(visible, l.visible)
                .append(queryable, l.queryable)
                .append(subLayers, l.subLayers)
                .append(bounds, l.bounds)
                .append(type, l.type)
                .isEquals();
    }

    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder(47, 49).append(name)
                .append(caption)
                .append(description)
                .append(visible)
                .append(queryable)
                .append(subLayers)
                .append(bounds);
        // type is hashed through its name() string and is left out when null; the seeds 47 and 49
        // differ from those used by the other types here.
        if (type != null) {
            hcb.append(type.name());
        }
        return hcb.toHashCode();
    }

    /**
     * 获取此图层对象的一个副本。
     * 
     * @return 图层的一个副本
     */
    public abstract Layer copy();
}
