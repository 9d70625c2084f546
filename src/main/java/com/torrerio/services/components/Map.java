package com.torrerio.services.components;

import com.torrerio.services.components.commontypes.ChartFeatureInfoSpec;
import com.torrerio.services.components.commontypes.ChartQueryParameterSet;
import com.torrerio.services.components.commontypes.Geometry;
import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.MapImage;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.MeasureParameter;
import com.torrerio.services.components.commontypes.MeasureResult;
import com.torrerio.services.components.commontypes.Overview;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.QueryParameterSet;
import com.torrerio.services.components.commontypes.QueryResult;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.ResourceParameter;
import com.torrerio.services.components.commontypes.SpatialQueryMode;

import java.util.List;

/**
 * 地图服务接口。
 * 提供从地图获得信息，如图片、图例的功能。
 * 并可以根据视图范围两种不同方式获得地图图片。
 * 
 *
 */
public interface Map {

	/**
	 * 得到支持的MapName列表。
	 *
	 * @return 地图名称列表。
	 */
	List<String> getMapNames();

	/**
	 * 获得符合参数要求的地图的信息。
	 *
	 * @param mapName 地图名称。
	 * @return 地图参数。
	 * @throws MapException
	 */
	MapParameter getMapParameter(String mapName) throws MapException;

	/**
	 * 获得符合参数要求的地图的图片。
	 *
	 * @param mapParam 地图参数。
	 * @param imageOutputOption 图片输出参数。
	 * @return 地图图片。
	 * @throws MapException
	 */
	MapImage getMapImage(MapParameter mapParam, ImageOutputOption imageOutputOption) throws MapException;

	/**
	 * 得到资源。
	 * @param param
	 * @return
	 * @throws MapException
	 */
    String getResource(ResourceParameter param) throws MapException;
	/**
	 * 距离量算。
	 * 
	 * @param mapName
	 *            地图名称。
	 * @param geoPoint2Ds
	 *            量算的点坐标。
	 * @param param
	 *            量算参数。
	 * @return 返回测量结果。
	 */
	MeasureResult measureDistance(String mapName, Point2D[] geoPoint2Ds,
			MeasureParameter param) throws MapException;

	/**
	 * 面积量算。
	 * 
	 * @param mapName
	 *            地图名称。
	 * @param geoPoint2Ds
	 *            量算的点坐标。
	 * @param param
	 *            量算参数。
	 * @return 返回测量结果。
	 */
	MeasureResult measureArea(String mapName, Point2D[] geoPoint2Ds,
			MeasureParameter param) throws MapException;

	/**
	 * 通过距离进行查询。
	 *
	 * @param mapName  地图名称。
	 * @param point 用户选择的坐标点。
	 * @param distance 以当前点为中心的查询半径。
	 * @param queryParameters 具体查询参数
	 * @return 查询结果
	 * @throws MapException
	 */
	QueryResult queryByDistance(String mapName, Geometry point, double distance,
			QueryParameterSet queryParameters) throws MapException;

	/**
	 * 通过几何对象进行查询。
	 *
	 * @param mapName  地图名称。
	 * @param geometry 用户选择的几何对象。
	 * @param mode 空间查询模式。
	 * @param queryParam 查询属性。
	 * @return 查询结果。
	 * @throws MapException
	 */
	QueryResult queryByGeometry(String mapName, Geometry geometry, SpatialQueryMode mode,
			QueryParameterSet queryParam) throws MapException;
	/**
	 * SQL查询。
	 *
	 * @param mapName  地图名称。
	 * @param queryParameter 查询属性。
	 * @return 查询结果。
	 * @throws MapException
	 */
	QueryResult queryBySQL(String mapName, QueryParameterSet queryParameter)
			throws MapException;

	/**
	 * 范围查询。
	 *
	 * @param mapName  地图名称。
	 * @param bounds 查询范围。
	 * @param param 查询参数。
	 * @return 查询结果。
	 * @throws MapException
	 */
	QueryResult queryByBounds(String mapName,Rectangle2D bounds, QueryParameterSet param)
			throws MapException;

	/**
	 * 设置一些内部添加默认值。
	 * @param mapParameter 地图具体参数。
	 * @return 设置默认值后的地图参数列表。
	 * @throws MapException
	 */
	MapParameter setDefaultMapParameter(MapParameter mapParameter)
			throws MapException;

	/**
	 * 获得默认参数。
	 * @param mapName 地图名字。
	 * @return 该地图的默认参数。
	 * @throws MapException
	 */
	MapParameter getDefaultMapParameter(String mapName)
			throws MapException;

	/**
	 * 移动地图到一个新的位置。
	 *
	 * @param offsetX x轴方向移动距离。
	 * @param offsetY y轴方向移动距离。
	 * @param mapParam 原来的地图相关参数。
	 * @param option 图片输出相关参数。
	 * @return 移动后的新地图的相关参数。
	 * @throws MapException
	 */
	MapImage pan(double offsetX, double offsetY, MapParameter mapParam,
			ImageOutputOption option) throws MapException;

	/**
	 * 缩放范围功能。
	 *
	 * @param bounds 缩放范围。
	 * @param mapParam 原始地图相关参数。
	 * @param option 图片输出相关参数。
	 * @return 缩放后的新地图的相关参数。
	 * @throws MapException
	 */
	MapImage viewByBounds(Rectangle2D bounds, MapParameter mapParam,
			ImageOutputOption option) throws MapException;

	/**
	 * 地图指定某一点按照比例缩放。
	 *
	 * @param baseGeoPoint 原点坐标。
	 * @param ratio 缩放度。
	 * @param mapParam 原始地图相关参数。
	 * @param option 图片输出相关参数。
	 * @return 缩放后的新地图的相关参数。
	 * @throws MapException
	 */
	MapImage zoom(Point2D baseGeoPoint, double ratio,
			MapParameter mapParam, ImageOutputOption option)
			throws MapException;

	/**
	 * 根据比例尺视图。
	 *
	 * @param baseGeoPoint 视图基准点。
	 * @param scale 指定比例尺。
	 * @param mapParam 原始地图相关参数。
	 * @param option 图片输出相关参数。
	 * @return 制定比例尺后的新地图。
	 * @throws MapException
	 */
	MapImage viewByScale(Point2D baseGeoPoint, double scale,
			MapParameter mapParam, ImageOutputOption option)
			throws MapException;

	/**
	 * 视图全图。
	 *
	 * @param param 地图相关参数。
	 * @param option 图片输出相关参数。
	 * @return 全图后的新地图。
	 * @throws MapException
	 */
	MapImage viewEntire(MapParameter param, ImageOutputOption option)
			throws MapException;

	/**
	 * 得到跟踪层。
	 *
	 * @param param 地图相关参数。
	 * @param option 图片输出相关参数。
	 * @return 跟踪层后的新地图。
	 * @throws MapException
	 */
	MapImage getTrackingLayerImage(MapParameter param, ImageOutputOption option)
			throws MapException;
	/**
	 * 最近地物查询。
	 *
	 * @param point 坐标。
	 * @param distance 距离。
	 * @param param 查询相关数。
	 * @param mapName 地图名称。
	 * @return 查询结果。
	 * @throws MapException
	 */
	QueryResult findNearest(Geometry point, double distance, QueryParameterSet param, String mapName)
			throws MapException;

	/**
	 * 视图全图。
	 *
	 * @param mapName 地图名称。
	 * @param param 地图相关参数。
	 * @param option 图片输出相关参数。
	 * @return 最后的地图影像。
	 * @throws MapException
	 */
	MapImage viewEntire(String mapName, MapParameter param, ImageOutputOption option)
			throws MapException;

    /**
     * 获取地图概览图(鹰眼)。
     *
     * @param mapParameter 地图相关信息。
     * @param option 图片输出相关参数。
     * @return 地图的概览图。
     */
    Overview getOverview(MapParameter mapParameter, ImageOutputOption option)
            throws MapException;

    /**
     * 获取动态投影可用的坐标系列表。
     *
     * @param srsName 名称。
     * @return 坐标系列表。
     * @throws MapException
     */
    List<PrjCoordSys> getDynamicPrjCoordsyses(String srsName) throws MapException;

    /**
     * 获取Chart要素信息。
     *
     * @param mapName 地图名称
     * @return Chart要素信息列表
     * @throws MapException
     */
    List<ChartFeatureInfoSpec> getChartFeatureInfoSpecs(String mapName) throws MapException;

    /**
     * Chart查询。
     *
     * @param mapName          地图名称
     * @param layerName        图层名称
     * @param queryParameterSet 查询参数
     * @return 查询结果
     * @throws MapException
     */
    QueryResult queryChart(String mapName, String layerName[], ChartQueryParameterSet queryParameterSet) throws MapException;

    /**
     * Chart查询。
     *
     * @param mapName          地图名称
     * @param layerName        图层名称
     * @param queryParameterSet 查询参数
     * @param bound            查询范围
     * @return 查询结果
     * @throws MapException
     */
    QueryResult queryChart(String mapName, String layerName[], ChartQueryParameterSet queryParameterSet, Rectangle2D bound) throws MapException;

    /**
     *根据范围或者地图名称清除地图缓存。
     *
     * @param range 地图清除的范围，可以为null，清除所有缓存，如果range参数为null，则param,output参数不能为null。
     * 否则，这三个参数可以全部为null。
     * @param param 地图参数。
     * @param output 图片的输出参数。
     */
    void clearCache(Rectangle2D range, MapParameter param,
			ImageOutputOption output) throws MapException;
    
	/**
	 * 根据范围或者地图名称清除地图缓存。
	 *
	 * @param range 地图清除的范围，可以为null，清除所有缓存，如果range参数为null，则param,output参数不能为null。
	 * 
	 */
	void clearCache(Rectangle2D range) throws MapException;
}
