/*
 * Serializable snapshot of a map's display state: view and clip geometry, projection, scale
 * limits, text and overlap options, background and user token. One constructor fills in defaults
 * and the other copies fields from a MapParameter, so the class carries those settings in transfer
 * form.
 */
package com.torrerio.services.rest.commontypes;

import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.MapColorMode;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.OverlapDisplayedOptions;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.Rectangle;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.Style;
import com.torrerio.services.components.commontypes.Unit;
import com.torrerio.services.components.commontypes.UserInfo;

import java.io.Serializable;
import java.util.List;

public class MapContent implements Serializable {
	private static final long serialVersionUID = 3422451672756964191L;
	/**
	 * The angle, scale and visible-text fields are plain doubles, and this class applies no range
	 * checks to them.
	 */
	public double angle;
	public boolean antialias;
	public Style backgroundStyle;
	public Point2D center;
	public Geometry clipRegion;
	public boolean clipRegionEnabled;
	public PrjCoordSys prjCoordSys;
	public Unit coordUnit;
	public Rectangle2D customEntireBounds;
	public boolean customEntireBoundsEnabled;
	public String customParams;
	public String description;
	public Unit distanceUnit;
	public boolean dynamicProjection;
	public List<PrjCoordSys> dynamicPrjCoordSyses;
	public boolean cacheEnabled;
	public String name;
	public Rectangle2D viewBounds;
	public MapColorMode colorMode;
	public Rectangle2D bounds;
	public double scale;
	public double minScale;
	public double maxScale;
	public double[] visibleScales;
	public boolean visibleScalesEnabled;
	public boolean markerAngleFixed;
	public double maxVisibleTextSize;
	public double minVisibleTextSize;
	public int maxVisibleVertex;
	public boolean overlapDisplayed;
	public OverlapDisplayedOptions overlapDisplayedOptions;
	public boolean paintBackground;
	public boolean textAngleFixed;
	public boolean textOrientationFixed;
	public Rectangle viewer;
	public UserInfo userToken;

    /**
     * Name and customParams start as empty strings, and center, bounds, viewBounds, viewer and
     * userToken start as new objects, so these are never null here. Every other reference field,
     * including prjCoordSys and overlapDisplayedOptions, is null, and the scales are 0.
     */
    public MapContent() {
        this.name = "";
        this.center = new Point2D();
        this.bounds = new Rectangle2D();
        this.viewBounds = new Rectangle2D();
        this.prjCoordSys = null;
        this.overlapDisplayedOptions = null;
        this.customParams = "";
        this.scale = 0.0d;
        this.maxScale = 0.0d;
        this.minScale = 0.0d;
        this.viewer = new Rectangle();
        this.userToken = new UserInfo();
    }

    /**
     * Copies references, not values. The new object shares center, bounds, visibleScales and the
     * other objects with param, so a change made through either one is seen by both.
     */
    public MapContent(MapParameter param) {
        // With a null param nothing is set and every field keeps its Java default, so, unlike with
        // the no-argument constructor, name and center are null.
        if (param != null) {
            this.angle = param.angle;
            this.antialias = param.antialias;
            this.backgroundStyle = param.backgroundStyle;
            this.center = param.center;
            this.clipRegion = param.clipRegion;
            this.clipRegionEnabled = param.clipRegionEnabled;
            this.prjCoordSys = param.prjCoordSys;
            this.coordUnit = param.coordUnit;
            this.customEntireBounds = param.customEntireBounds;
            this.customEntireBoundsEnabled = param.customEntireBoundsEnabled;
            this.customParams = param.customParams;
            this.description = param.description;
            this.distanceUnit = param.distanceUnit;
            this.dynamicProjection = param.dynamicProjection;
            this.cacheEnabled = param.cacheEnabled;
            this.name = param.name;
            this.viewBounds = param.viewBounds;
            this.colorMode = param.colorMode;
            this.scale = param.scale;
            this.minScale = param.minScale;
            this.maxScale = param.maxScale;
            this.markerAngleFixed = param.markerAngleFixed;
            this.maxVisibleTextSize = param.maxVisibleTextSize;
            this.minVisibleTextSize = param.minVisibleTextSize;
            this.maxVisibleVertex = param.maxVisibleVertex;
            this.overlapDisplayed = param.overlapDisplayed;
            // Overlap options are kept only when overlap display is off; when overlapDisplayed is
            // true they are set to null whatever param holds.
            if (!this.overlapDisplayed) {
                this.overlapDisplayedOptions = param.overlapDisplayedOptions;
            } else {
                this.overlapDisplayedOptions = null;
            }
            this.paintBackground = param.paintBackground;
            this.textAngleFixed = param.textAngleFixed;
            this.textOrientationFixed = param.textOrientationFixed;
            // userToken is taken from param as it is, so it may be null here, even though the
            // no-argument constructor always creates one.
            this.userToken = param.userToken;
            this.bounds = param.bounds;
            this.viewer = param.viewer;
            this.visibleScalesEnabled = param.visibleScalesEnabled;
            // dynamicPrjCoordSyses is not assigned in this constructor and stays null.
            this.visibleScales = param.visibleScales;
        }
    }
}
