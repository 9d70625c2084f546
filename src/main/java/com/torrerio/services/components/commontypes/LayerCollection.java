/*
 * Keeps layers in an ordered list and offers lookup by index or by name, insertion, removal,
 * reordering and replacement. Each index-based method calls rangeCheck first, which throws
 * IndexOutOfBoundsException with a localized message. Lookups by name return -1, null or false
 * instead of throwing. Insertion at a given index or at either end refuses a layer whose name is
 * already held, found through get(String), while add(Layer) appends without that check. The copy
 * constructor deep-copies through each layer's copy(), and equality compares the list contents in
 * order.
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 此类表示图层的集合，用来存储图层。
 * <p>
 * 图层将按照被添加到集合中的顺序进行排序。
 * </p>
 */
public class LayerCollection implements Serializable {
    private static final long serialVersionUID = 379359625771437531L;
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();
    private List<Layer> layers;

    /**
     * {@link LayerCollection} 类的构造函数。
     */
    public LayerCollection() {
        layers = new ArrayList<Layer>();
    }

    /**
     * {@link LayerCollection} 类的构造函数。
     *
     * @param layerCollection 指定用来初始化的 {@link LayerCollection} 对象。
     * @exception java.lang.IllegalArgumentException 如果参数为null，抛出非法参数异常。
     */
    public LayerCollection(LayerCollection layerCollection) {
        layers = new ArrayList<Layer>();
        if (layerCollection == null) {
            throw new IllegalArgumentException(
                    resource.getMessage("constructor.argument.null", LayerCollection.class.getName()));
        }
        // Each entry is replaced by its own copy(), so the new collection holds none of the
        // source's Layer objects.
        int size = layerCollection.layers.size();
        for (int index = 0; index < size; index++) {
            Layer layer = layerCollection.layers.get(index);
            layers.add(layer.copy());
        }
    }

    /**
     * 清空图层集合。
     */
    public void clear() {
        layers.clear();
    }

    /**
     * 获取指定名称的图层在图层集合中的索引。
     *
     * @param layerName 图层名称。
     * @return 图层在图层集合中的索引。如果没有找到是这个图层就返回 -1。
     */
    public int indexOf(String layerName) {
        int index = -1;
        // A null or empty name never matches, not even a layer whose own name is empty.
        if (layerName == null || layerName.length() <= 0)
            return index; // 如果参数为空,那么就返回没有找到符合条件的图层
        int count = layers.size();
        for (int i = 0; i < count; i++) {
            Layer item = layers.get(i);
            // The first match wins, so when names repeat the lowest index is returned.
            if (item != null && layerName.equals(item.name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 获取集合中图层的个数。
     *
     * @return 图层个数
     */
    public int size() {
        return layers.size();
    }

    /**
     * 向集合中添加一个图层。
     *
     * @param layer 待添加的图层
     * @return 是否添加成功
     */
    public boolean add(Layer layer) {
        boolean result = false;
        // A null layer is ignored and gives false. Unlike the other add overloads, this one does
        // not check for a held layer with the same name.
        if (layer != null) {
            result = layers.add(layer);
        }
        return result;
    }

    /**
     * 向集合指定位置插入一个图层。
     * <p>
     * 原有位置的图层（如果存在的话）和之后所有的图层将向后移动一位。
     * </p>
     *
     * @param index 目标位置的索引。
     * @param layer 将要被插入的图层。
     * @return 图层是否添加成功
     */
    public boolean add(int index, Layer layer) {
        boolean result = false;
        if (layer != null) {
            // The upper bound is size(), not size() - 1, so inserting just past the last layer is
            // allowed; with 3 layers, indices 0 to 3 are accepted.
            rangeCheck(index, 0, layers.size());
            // A layer whose name matches a held one is rejected with false and nothing changes. A
            // layer with a null or empty name always passes, since get(String) returns null for
            // such a name.
            if (get(layer.name) == null) {
                layers.add(index, layer);
                result = true;
            }
        }
        return result;
    }

    /**
     * 向集合首位或者末尾添加一个图层。
     *
     * @param atFront 为 true 时,将图层添加到集合的首位,反之,为 false 时添加到末尾。
     * @param layer 添加的图层
     * @return 图层是否添加成功
     */
    public boolean add(boolean atFront, Layer layer) {
        int index;
        boolean result = false;
        if (layer != null) {
            if (atFront)
                index = 0;
            else
                index = layers.size();
            if (get(layer.name) == null) {
                layers.add(index, layer);
                result = true;
            }
        }
        return result;
    }

    /**
     * 获取指定位置的图层。
     *
     * @param index 图层的索引
     * @return 对应位置的图层
     */
    public Layer get(int index) {
        Layer layer = null;
        // On an empty collection the range is 0 to -1, so every index throws.
        rangeCheck(index, 0, layers.size() - 1);
        Layer item = layers.get(index);
        if (item != null) {
            layer = item;
        }
        return layer;
    }

    /**
     * 根据图层名称获取图层。
     *
     * @param layerName 图层名称
     * @return 如果存在此图层，则返回该图层，否则返回null。
     */
    public Layer get(String layerName) {
        Layer result = null;
        if (layerName == null || layerName.length() <= 0 || layers.size() <= 0)
            return result;
        for (int i = 0; i < layers.size(); i++) {
            Layer item = layers.get(i);
            if (item != null) {
                if (layerName.equals(item.name)) {
                    result = item;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 从集合中移除指定位置的图层。
     *
     * @param index 移除图层的索引
     * @return 被移除的图层
     */
    public Layer remove(int index) {
        Layer layer = null;
        rangeCheck(index, 0, layers.size() - 1);
        Layer item = layers.remove(index);
        if (item != null) {
            layer = item;
        }
        return layer;
    }

    /**
     * 从集合中移除指定的图层。
     * <p>
     * 由于要比较每一个图层的名称，因此效率较低。
     * </p>
     *
     * @param layerName 图层名称。
     * @return 是否成功移除图层。
     */
    public boolean remove(String layerName) {
        boolean result = false;
        // Only a null name returns early; an empty name is searched for like any other.
        if (layerName == null)
            return result;
        int size = layers.size();
        if (size <= 0)
            return result;
        for (int i = 0; i < size; i++) {
            Layer layer = layers.get(i);
            if (layer != null) {
                if (layerName.equals(layer.name)) {
                    // List.remove(Object) removes the first element equal to the matched layer.
                    // The loop stops after one removal, so later layers with the same name stay.
                    result = layers.remove(layer);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 移动集合中图层的位置。
     * <p>
     * 被移动的图层后面所有图层顺序向前偏移一个索引。
     * </p>
     *
     * @param oldIndex 移动前图层的索引
     * @param newIndex 移动后图层的索引
     * @return 移动成功则返回true，否则返回false
     */
    public boolean move(int oldIndex, int newIndex) {
        boolean result = false;
        // An empty collection returns false here instead of reaching rangeCheck and throwing.
        if (layers.size() <= 0)
            return result;
        rangeCheck(oldIndex, 0, layers.size() - 1);
        rangeCheck(newIndex, 0, layers.size() - 1);
        if (oldIndex != newIndex) {
            // The layer is removed first, so newIndex applies to the shortened list. For example,
            // moving index 0 to 2 in [A, B, C] gives [B, C] and then [B, C, A].
            Layer item = layers.remove(oldIndex);
            layers.add(newIndex, item);
            result = true;
        }
        return result;
    }

    /**
     * 设置指定位置的图层，并返回原有的图层。
     *
     * @param index 图层的索引
     * @param layer 新添加的图层
     * @return 被替换的图层
     */
    public Layer set(int index, Layer layer) {
        Layer result = null;
        if (layer == null) {
            // Unlike add, a null layer is an error here. set also skips the duplicate-name check,
            // so it can leave two layers with the same name.
            throw new IllegalArgumentException(resource.getMessage("LayerCollection.set.argument.layer.null"));
        }
        rangeCheck(index, 0, layers.size() - 1);
        Layer item = layers.set(index, layer);
        if (item != null) {
            result = item;
        }
        return result;
    }

    private void rangeCheck(int index, int lowerRange, int upperRange) {
        // Both bounds are inclusive; the index and both bounds are passed as message parameters.
        if (index < lowerRange || index > upperRange) {
            String[] params = { Integer.toString(index), Integer.toString(lowerRange), Integer.toString(upperRange) };
            throw new java.lang.IndexOutOfBoundsException(resource.getMessage(
                    "LayerCollection.rangeCheck.index.outbounds", params));
        }
    }

    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder(51, 53);
        if (layers != null) {
            int i;
            for (i = 0; i < layers.size(); i++) {
                if (layers.get(i) != null) {
                    hcb.append(layers.get(i));
                }
            }
        }
        // The returned hash is built from the layer list with seeds 51 and 53, so it depends on
        // each layer's own hashCode, in list order.
        return new HashCodeBuilder(51, 53).append(layers).toHashCode();
    }

    public boolean equals(Object layerCollection) {
        if (layerCollection == null) {
            return false;
        }
        if (layerCollection == this) {
            return true;
        }
        if (!(layerCollection instanceof LayerCollection)) {
            return false;
        }
        // 开始比较
        LayerCollection lc = (LayerCollection)layerCollection;

        // The lists are compared element by element in order, so the same layers in a different
        // order are not equal.
        return new EqualsBuilder().append(layers, lc.layers).isEquals();
    }
}
