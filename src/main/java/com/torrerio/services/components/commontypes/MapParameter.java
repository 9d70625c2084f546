/*
 * Serializable description of one map request: extents, center, scale, layers, drawing options and
 * what to return. The copy constructor deep-copies every mutable member except two stateless
 * option objects. rectify fills the viewer, bounds, coordinate system and unit from a reference
 * when they are missing, then makes center, scale and view bounds agree for the viewer's pixel
 * size. toMapStatusHashCode hashes only drawing settings, and hashCode adds the view and return
 * fields on top of it, staying consistent with equals, which compares every field.
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;
import com.torrerio.services.util.TileTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 地图参数。
 * <p>
 * 描述一幅地图的状态：地图范围、视图范围、中心点、比例尺、图层以及显示设置。
 * 比例尺是以 1 为分子的比值，例如 1:10000 记为 0.0001。
 * </p>
 */
public class MapParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Supplies the localized text for the copy constructor's null-argument error.
     */
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();

    /**
     * 计算比例尺所用的屏幕分辨率（每英寸像素数）。
     */
    private static final double DPI = 96;

    /**
     * Included in the status hash, so two maps differing only in name never share a status hash by
     * construction of the fields.
     */
    public String name;
    public String description;
    /**
     * 地图图片的像素范围。
     */
    public Rectangle viewer;
    /**
     * 地图的可见范围。
     */
    public Rectangle2D viewBounds;
    /**
     * 地图的全幅范围。
     */
    public Rectangle2D bounds;
    /**
     * Middle of the view in map coordinates. Rectifying by view bounds overwrites it with the
     * bounds' center; rectifying by center and scale reads it and needs it non-null.
     */
    public Point2D center;
    /**
     * Stays in step with viewBounds only after rectify; setting it alone leaves viewBounds
     * unchanged.
     */
    public double scale;
    /**
     * minScale and maxScale are copied and compared, but rectify never clamps scale to them.
     */
    public double minScale;
    public double maxScale;
    /**
     * When visibleScalesEnabled is true and this array is non-empty, rectify snaps scale to the
     * nearest entry by ratio.
     */
    public double[] visibleScales;
    public boolean visibleScalesEnabled;
    public PrjCoordSys prjCoordSys;
    /**
     * Passed to TileTool in both scale and resolution conversions; rectify takes the reference's
     * unit whenever this one is null.
     */
    public Unit coordUnit;
    public Unit distanceUnit;
    public double angle;
    public boolean antialias;
    public Style backgroundStyle;
    /**
     * Part of equals and hashCode but left out of the status hash, so toggling it does not change
     * toMapStatusHashCode.
     */
    public boolean cacheEnabled;
    public Geometry clipRegion;
    public boolean clipRegionEnabled;
    public Rectangle2D customEntireBounds;
    public boolean customEntireBoundsEnabled;
    /**
     * Starts as the empty string rather than null in the no-argument constructor.
     */
    public String customParams;
    public MapColorMode colorMode;
    public boolean dynamicProjection;
    public boolean markerAngleFixed;
    public double maxVisibleTextSize;
    public double minVisibleTextSize;
    public int maxVisibleVertex;
    public boolean overlapDisplayed;
    public OverlapDisplayedOptions overlapDisplayedOptions;
    public boolean paintBackground;
    public boolean textAngleFixed;
    public boolean textOrientationFixed;
    public UserInfo userToken;
    /**
     * The copy constructor builds a new list and copies each layer through Layer.copy, keeping
     * null entries as null.
     */
    public List<Layer> layers;
    public TrackingLayer trackingLayer;
    /**
     * Defaults to URL.
     */
    public ReturnType returnType;
    /**
     * 是否返回图片；为 false 时只返回纠正后的地图参数。
     */
    public boolean returnImage;
    /**
     * Defaults to BYVIEWBOUNDS. rectify takes its mode as an argument and does not read this
     * field.
     */
    public RectifyType rectifyType;
    /**
     * 出图所用瓦片的版本。
     */
    public String tileversion;

    /**
     * Sets the non-null defaults: an empty customParams, an image wanted, a URL return and
     * rectifying by view bounds. Every other field keeps Java's zero, false or null.
     */
    public MapParameter() {
        this.customParams = "";
        this.returnImage = true;
        this.returnType = ReturnType.URL;
        this.rectifyType = RectifyType.BYVIEWBOUNDS;
    }

    /**
     * 复制构造函数，复制得到的参数与原参数不共享任何可变的部分。
     *
     * @param obj 原地图参数。
     * @exception java.lang.IllegalArgumentException 如果参数为null，抛出非法参数异常。
     */
    public MapParameter(MapParameter obj) {
        if (obj == null) {
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null",
                    MapParameter.class.getName()));
        }
        this.name = obj.name;
        this.description = obj.description;
        // Rectangles, point, coordinate system, style, clip region and tracking layer are each
        // rebuilt through their own copy constructors, with null kept as null.
        this.viewer = obj.viewer == null ? null : new Rectangle(obj.viewer);
        this.viewBounds = obj.viewBounds == null ? null : new Rectangle2D(obj.viewBounds);
        this.bounds = obj.bounds == null ? null : new Rectangle2D(obj.bounds);
        this.center = obj.center == null ? null : new Point2D(obj.center);
        this.scale = obj.scale;
        this.minScale = obj.minScale;
        this.maxScale = obj.maxScale;
        // Cloning the double array is a full copy, since its elements are plain values.
        this.visibleScales = obj.visibleScales == null ? null : obj.visibleScales.clone();
        this.visibleScalesEnabled = obj.visibleScalesEnabled;
        this.prjCoordSys = obj.prjCoordSys == null ? null : new PrjCoordSys(obj.prjCoordSys);
        // Enum values and strings are immutable, so they are assigned directly.
        this.coordUnit = obj.coordUnit;
        this.distanceUnit = obj.distanceUnit;
        this.angle = obj.angle;
        this.antialias = obj.antialias;
        this.backgroundStyle = obj.backgroundStyle == null ? null : new Style(obj.backgroundStyle);
        this.cacheEnabled = obj.cacheEnabled;
        this.clipRegion = obj.clipRegion == null ? null : new Geometry(obj.clipRegion);
        this.clipRegionEnabled = obj.clipRegionEnabled;
        this.customEntireBounds = obj.customEntireBounds == null ? null : new Rectangle2D(obj.customEntireBounds);
        this.customEntireBoundsEnabled = obj.customEntireBoundsEnabled;
        this.customParams = obj.customParams;
        this.colorMode = obj.colorMode;
        this.dynamicProjection = obj.dynamicProjection;
        this.markerAngleFixed = obj.markerAngleFixed;
        this.maxVisibleTextSize = obj.maxVisibleTextSize;
        this.minVisibleTextSize = obj.minVisibleTextSize;
        this.maxVisibleVertex = obj.maxVisibleVertex;
        this.overlapDisplayed = obj.overlapDisplayed;
        // OverlapDisplayedOptions and UserInfo hold no state, so the instances are shared.
        this.overlapDisplayedOptions = obj.overlapDisplayedOptions;
        this.paintBackground = obj.paintBackground;
        this.textAngleFixed = obj.textAngleFixed;
        this.textOrientationFixed = obj.textOrientationFixed;
        this.userToken = obj.userToken;
        // A null list stays null; otherwise the copy gets its own ArrayList in the same order.
        if (obj.layers != null) {
            this.layers = new ArrayList<Layer>();
            for (Layer layer : obj.layers) {
                this.layers.add(layer == null ? null : layer.copy());
            }
        }
        this.trackingLayer = obj.trackingLayer == null ? null : new TrackingLayer(obj.trackingLayer);
        this.returnType = obj.returnType;
        this.returnImage = obj.returnImage;
        this.rectifyType = obj.rectifyType;
        this.tileversion = obj.tileversion;
    }

    /**
     * 纠正地图参数，使中心点、比例尺和可见范围对于 viewer 一致。
     * <p>
     * 本参数缺少的 viewer、地图范围、坐标系和坐标单位从参考参数中取得（参考参数可以为 null）。
     * 按可见范围纠正时，中心点和比例尺由可见范围得出；按中心点和比例尺纠正时，可见范围由二者得出。
     * 启用了可见比例尺时，比例尺先取最接近的可见比例尺。
     * </p>
     *
     * @param reference 参考地图参数，通常是地图的默认参数。
     * @param type 纠正方式。
     */
    public void rectify(MapParameter reference, RectifyType type) {
        // The reference may be null. Only missing values are taken from it, and coordUnit is
        // assigned whenever this one is null, even if the reference's is null too.
        if (reference != null) {
            if (this.viewer == null && reference.viewer != null) {
                this.viewer = new Rectangle(reference.viewer);
            }
            if (this.bounds == null && reference.bounds != null) {
                this.bounds = new Rectangle2D(reference.bounds);
            }
            if (this.prjCoordSys == null && reference.prjCoordSys != null) {
                this.prjCoordSys = new PrjCoordSys(reference.prjCoordSys);
            }
            if (this.coordUnit == null) {
                this.coordUnit = reference.coordUnit;
            }
        }
        // Precondition: after the fill from the reference, viewer must be set with a positive
        // width and height, because both divide and multiply the resolution below.
        int width = this.viewer.getWidth();
        int height = this.viewer.getHeight();
        double resolution;
        // Any type other than BYVIEWBOUNDS, null included, takes the center-and-scale branch.
        if (RectifyType.BYVIEWBOUNDS.equals(type)) {
            // The whole view bounds must fit in the viewer, so the larger of the two ratios wins.
            resolution = Math.max(this.viewBounds.getWidth() / width, this.viewBounds.getHeight() / height);
            this.center = this.viewBounds.getCenter();
            // The scale follows from the chosen map units per pixel at the fixed 96 DPI in the
            // coordinate unit; TileTool holds the formula.
            this.scale = TileTool.resolutionToScale(DPI, resolution, this.coordUnit);
        } else {
            // This branch reads scale and later center; viewBounds is not read and is replaced at
            // the end.
            resolution = TileTool.scaleToResolution(DPI, this.scale, this.coordUnit);
        }
        // Snapping runs after either branch, so a view-bounds rectify can also change scale. The
        // resolution is then recomputed, and the bounds grow or shrink around the same center.
        if (this.visibleScalesEnabled && this.visibleScales != null && this.visibleScales.length > 0) {
            this.scale = nearestVisibleScale(this.scale);
            resolution = TileTool.scaleToResolution(DPI, this.scale, this.coordUnit);
        }
        // Worked example: a 2000 by 1000 view into an 800 by 600 viewer gives resolution max(2.5,
        // 1.667) = 2.5, so the half-width is 1000 and the half-height is 750. The result is 2000
        // by 1500, with the shorter side extended to fill the viewer.
        double halfWidth = resolution * width / 2;
        double halfHeight = resolution * height / 2;
        // The new view bounds are centered on center and span resolution times the viewer's width
        // and height.
        this.viewBounds = new Rectangle2D(this.center.x - halfWidth, this.center.y - halfHeight,
                this.center.x + halfWidth, this.center.y + halfHeight);
    }

    /**
     * Scales are compared by ratio, so 1:12000 is nearer to 1:10000 than to 1:20000.
     */
    private double nearestVisibleScale(double scale) {
        // Starts at the first entry. The strict less-than keeps the earlier of two equally near
        // scales, and a zero or negative scale makes every comparison false, so the first entry is
        // returned.
        double nearest = this.visibleScales[0];
        for (double visibleScale : this.visibleScales) {
            // For 1:12000, 1:10000 gives |ln(1.2)| ≈ 0.18 and 1:20000 gives |ln(0.6)| ≈ 0.51, so
            // 1:10000 wins.
            if (Math.abs(Math.log(visibleScale / scale)) < Math.abs(Math.log(nearest / scale))) {
                nearest = visibleScale;
            }
        }
        return nearest;
    }

    /**
     * 计算地图状态的哈希码：只包括改变地图绘制内容的设置，不包括可见范围、中心点、比例尺和 viewer。
     * 状态相同的两次出图可以共用同一套瓦片。
     */
    public int toMapStatusHashCode() {
        // Besides the view fields, this also leaves out description, min and max scale, both
        // units, cacheEnabled, overlapDisplayedOptions, userToken, returnType, returnImage,
        // rectifyType and tileversion. A new drawing setting must be appended here, or parameters
        // differing only in it get the same status hash.
        HashCodeBuilder builder = new HashCodeBuilder(117, 119).append(name).append(bounds)
                .append(visibleScales).append(visibleScalesEnabled).append(prjCoordSys).append(angle)
                .append(antialias).append(backgroundStyle).append(clipRegion).append(clipRegionEnabled)
                .append(customEntireBounds).append(customEntireBoundsEnabled).append(customParams)
                .append(dynamicProjection).append(markerAngleFixed).append(maxVisibleTextSize)
                .append(minVisibleTextSize).append(maxVisibleVertex).append(overlapDisplayed)
                .append(paintBackground).append(textAngleFixed).append(textOrientationFixed).append(layers)
                .append(trackingLayer);
        // colorMode goes in by name; a null mode adds nothing.
        if (colorMode != null) {
            builder.append(colorMode.name());
        }
        return builder.toHashCode();
    }

    public boolean equals(Object object) {
        if (object == null) return false;
        if (object == this) return true;
        if (!(object instanceof MapParameter)) {
            return false;
        }
        MapParameter o = (MapParameter) object;
        // Every instance field takes part, so two equal parameters also agree on every field that
        // either hash reads. Enums are compared directly here even though the hashes use their
        // names.
        return new EqualsBuilder().append(name, o.name).append(description, o.description)
                .append(viewer, o.viewer).append(viewBounds, o.viewBounds).append(bounds, o.bounds)
                .append(center, o.center).append(scale, o.scale).append(minScale, o.minScale)
                .append(maxScale, o.maxScale).append(visibleScales, o.visibleScales)
                .append(visibleScalesEnabled, o.visibleScalesEnabled).append(prjCoordSys, o.prjCoordSys)
                .append(coordUnit, o.coordUnit).append(distanceUnit, o.distanceUnit).append(angle, o.angle)
                .append(antialias, o.antialias).append(backgroundStyle, o.backgroundStyle)
                .append(cacheEnabled, o.cacheEnabled).append(clipRegion, o.clipRegion)
                .append(clipRegionEnabled, o.clipRegionEnabled).append(customEntireBounds, o.customEntireBounds)
                .append(customEntireBoundsEnabled, o.customEntireBoundsEnabled)
                .append(customParams, o.customParams).append(colorMode, o.colorMode)
                .append(dynamicProjection, o.dynamicProjection).append(markerAngleFixed, o.markerAngleFixed)
                .append(maxVisibleTextSize, o.maxVisibleTextSize).append(minVisibleTextSize, o.minVisibleTextSize)
                .append(maxVisibleVertex, o.maxVisibleVertex).append(overlapDisplayed, o.overlapDisplayed)
                .append(overlapDisplayedOptions, o.overlapDisplayedOptions)
                .append(paintBackground, o.paintBackground).append(textAngleFixed, o.textAngleFixed)
                .append(textOrientationFixed, o.textOrientationFixed).append(userToken, o.userToken)
                .append(layers, o.layers).append(trackingLayer, o.trackingLayer)
                .append(returnType, o.returnType).append(returnImage, o.returnImage)
                .append(rectifyType, o.rectifyType).append(tileversion, o.tileversion).isEquals();
    }

    public int hashCode() {
        // The view is hashed on top of the map status; enum fields go in by name.
        HashCodeBuilder builder = new HashCodeBuilder(121, 123).append(toMapStatusHashCode()).append(viewer)
                .append(viewBounds).append(center).append(scale).append(cacheEnabled).append(returnImage)
                .append(tileversion);
        // The four enums are appended in a fixed order by name. A null adds nothing rather than a
        // placeholder, and hashCode still agrees with equals.
        for (Enum<?> value : new Enum<?>[] {coordUnit, distanceUnit, returnType, rectifyType}) {
            if (value != null) {
                builder.append(value.name());
            }
        }
        return builder.toHashCode();
    }
}
