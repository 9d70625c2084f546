/*
 * Carries one rendered map picture: its URL, its raw bytes, a decoded image, the map parameters it
 * was drawn with, a custom response string and a modification time. The copy constructor
 * deep-copies the parameters and the bytes but leaves image null. equals and hashCode use the five
 * fields other than image.
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;

import java.awt.image.BufferedImage;
import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 封装了图片的类。
 * <p>
 * 描述了地图图片关键的属性。
 * </p>
 */
public class MapImage implements Serializable {
    private static final long serialVersionUID = -3043077803433525459L;
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();

    /**
     * 指定最后修改时间，以便检验地图图片是否有改变。
     */
    public long lastModified;

    /**
     * 图片的描述信息。
     */
    public MapParameter mapParam;

    /**
     * 指定地图图片的URL。
     */
    public String imageUrl;

    /**
     * 表示从客户端获得的自定义返回值。
     */
    public String customResponse;

    /**
     * 表示地图图片的数据字节流。
     */
    public byte[] imageData;

    /**
     * 地图图片数据
     */
    public BufferedImage image;

    /**
     * {@link MapImage} 类的构造函数。
     */
    public MapImage() {
    }

    /**
     * {@link MapImage} 类的构造函数。
     *
     * @param mapImage 指定用来初始化的 {@link MapImage} 对象。
     * @exception java.lang.IllegalArgumentException 如果参数为null，抛出非法参数异常。
     */
    public MapImage(MapImage mapImage) {
        if (mapImage == null) {
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null",
                    MapImage.class.getName()));
        }
        // mapParam is rebuilt through MapParameter's copy constructor, so the two objects do not
        // share it.
        if (mapImage.mapParam != null) {
            this.mapParam = new MapParameter(mapImage.mapParam);
        }

        this.imageUrl = mapImage.imageUrl;
        this.lastModified = mapImage.lastModified;
        this.customResponse = mapImage.customResponse;

        // The bytes are copied into a new array, so edits to one array do not show in the other. A
        // null or zero-length source array leaves imageData null in the copy.
        if (mapImage.imageData != null && mapImage.imageData.length > 0) {
            this.imageData = new byte[mapImage.imageData.length];
            System.arraycopy(mapImage.imageData, 0, this.imageData, 0, mapImage.imageData.length);
        }
    }

    public int hashCode() {
        // HashCodeBuilder hashes the byte array by content, which matches equals, where
        // EqualsBuilder compares the arrays element by element.
        return new HashCodeBuilder(59, 61).append(customResponse)
                .append(imageUrl)
                .append(imageData)
                .append(lastModified)
                .append(mapParam)
                .toHashCode();
    }

    /**
     * 判断两个 MapImage 对象的内容是否相同。
     *
     * @param mapImage 与之比较的 MapImage 对象。
     * @return 两个 MapImage 对象的内容相同时返回 true；否则返回 false。
     */
    public boolean equals(Object mapImage) {

        if (mapImage == null) {
            return false;
        }
        if (mapImage == this) {
            return true;
        }
        if (!(mapImage instanceof MapImage)) {
            return false;
        }

        // 开始比较
        MapImage mi = (MapImage)mapImage;

        return new EqualsBuilder().append(customResponse, mi.customResponse)
                .append(imageUrl, mi.imageUrl)
                .append(lastModified, mi.lastModified)
                .append(imageData, mi.imageData)
                .append(mapParam, mi.mapParam)
                .isEquals();
    }

}
