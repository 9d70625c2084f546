/*
 * Carries the options for producing a new map or layer-dataset thumbnail resource: target size,
 * output option, resource type, style and map name. The copy constructor rebuilds the output
 * option and style through their own copy constructors and shares the enum type and the name
 * string. equals and hashCode cover the same six fields.
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 *
 * <p>Title: ResourceParameter 类</p>
 *
 * <p>Description: 此类描述了获取地图和图层资料集的资源的参数信息。（该参数对于地图产生新的资源有效，对于rest操作中原有的地图无效）<br/>
 * 使用该类，可设定获取地图和图层资料集的资源的參数信息，如设定地图缩略模式、缩略的长和宽、缩略图的输出参数、输出类型（地图或图层资料集）等。</p>
 *
 */
public class ResourceParameter implements Serializable {
    private static final long serialVersionUID = 4238434879868651838L;
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();

    /**
     * 重采样的高度。
     */
    public int height;

    /**
     * 输出类型: 返回url或流信息。
     */
    public ImageOutputOption outputOption;

    /**
     * 资源类型:地图或图层资料集的缩略图。
     */
    public ResourceType type;

    /**
     * 产生缩略图的风格。
     */
    public com.torrerio.services.components.commontypes.Style style;

    /**
     * 重采样的宽度。
     */
    public int width;


    /**
     * 地图名称。
     */
    public String mapName = null;

    /**
     * 无参构造函数
     */
    public ResourceParameter() {

    }

    /**
     * 复制构造函数
     * @param obj ResourceParameter
     */
    public ResourceParameter(ResourceParameter obj) {
        if (obj == null) {
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null", ResourceParameter.class.getName()));
        }
        
        this.height = obj.height;
        if (obj.outputOption != null) {
            // Built only when present, so a null option in the source stays null in the copy
            // instead of failing.
            this.outputOption = new ImageOutputOption(
                    obj.outputOption);
        }
        // Enum constants are singletons, so sharing the reference is enough.
        this.type = obj.type;
        if (obj.style != null) {
            this.style = new com.torrerio.services.components.commontypes.Style(obj.style);
        }
        this.width = obj.width;
        this.mapName = obj.mapName;
    }

    public int hashCode() {
    	HashCodeBuilder builder = new HashCodeBuilder(103, 105)
                .append(height)
                .append(outputOption)
                .append(style)
                .append(width)
                .append(mapName);
        if (type != null) {
            // Hashing the constant's name rather than the enum gives a value that is stable across
            // JVM runs, since Enum.hashCode is identity-based; a null type adds nothing. Equal
            // objects still hash alike because equals compares the same constant.
            builder.append(type.name());
        }
        return builder.toHashCode();
    }
    
    public boolean equals(Object object) {
        if (object == null) return false;
        if (object == this) return true;
        if (!(object instanceof ResourceParameter)) {
            return false;
        }
        
        ResourceParameter o = (ResourceParameter) object;
        return new EqualsBuilder().append(height, o.height)
                .append(outputOption, o.outputOption)
                .append(type, o.type)
                .append(style, o.style)
                .append(width, o.width)
                .append(mapName, o.mapName)
                .isEquals();
    }
}
