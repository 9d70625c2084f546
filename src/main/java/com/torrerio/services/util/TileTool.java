/*
 * Static helpers for tile caching: cutting and rescaling a window of a rendered image, building
 * tile paths, converting between scale, resolution and dpi, reading and writing tile images with
 * blank fallbacks, and mapping coordinates to tile indices. spiltImage and getTileIndex share one
 * rule: a coordinate within one subdivision of a tile edge counts as aligned. getBlankImage keeps
 * two static cached images that all callers share. The fallback path of getMapImageData writes a
 * blank tile to disk through getBlankImageByte and outputImageToFile.
 */
package com.torrerio.services.util;

import com.torrerio.services.components.commontypes.ImageOutputOption;
import com.torrerio.services.components.commontypes.MapParameter;
import com.torrerio.services.components.commontypes.OutputFormat;
import com.torrerio.services.components.commontypes.Point2D;
import com.torrerio.services.components.commontypes.PrjCoordSys;
import com.torrerio.services.components.commontypes.Rectangle2D;
import com.torrerio.services.components.commontypes.Unit;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

public final class TileTool {

    private TileTool() {
    }

    private static final String ioExceptionPrefix = "IO_EXCEPTION ";
    /**
     * Cached opaque white blank, reused by getBlankImage while its size matches; the next field is
     * the transparent counterpart.
     */
    private static BufferedImage blankImage = null;
    private static BufferedImage blankTransparentImage = null;

    /**
     * Cuts a cellWidth × cellHeight pixel window from srcImage, starting where the view's left and
     * top edges fall inside the repeating layer extent, and returns it or stretches it to the
     * viewer size. Example: resolution 2 and maxCols 256 give layerWidth 512; a view left 1030
     * units past the layer origin leaves remainder 6, so the window starts at pixel 3, or at pixel
     * 253 when the view left lies before the origin.
     */
    public static BufferedImage spiltImage(MapParameter mapParameter, double resolution, int cellWidth, int cellHeight,
                                    BufferedImage srcImage, boolean autoBlankBgAndRowIndex, boolean autoZeroColorBg,
                                    Point2D layerBoundsLeftBottom, int maxCols, int maxRows) {
        int viewerWidth = mapParameter.viewer.getWidth();
        int viewerHeight = mapParameter.viewer.getHeight();
        boolean isBlankLine = false;
        BufferedImage targetImage = null;
        int width = cellWidth;
        int height = cellHeight;
        double layerWidth = resolution * maxCols;
        double layerHeight = resolution * maxRows;
        double deltaX = Math.abs(mapParameter.viewBounds.getLeft() - layerBoundsLeftBottom.x);
        double deltaY = Math.abs(layerBoundsLeftBottom.y - mapParameter.viewBounds.getTop());

        int startHCellIndex = 0;
        int endHCellIndex = 0;
        double zeroX = 0;
        double perCellWidth = layerWidth / maxCols;
        // A remainder within one cell of either end of the layer counts as aligned, so the window
        // starts at column 0.
        if (deltaX % layerWidth < perCellWidth || layerWidth - deltaX % layerWidth < perCellWidth) {
            startHCellIndex = 0;
        } else {
            zeroX = deltaX % layerWidth;
            // Before the origin, the remainder is measured from the far side, so it is subtracted
            // from layerWidth; the vertical case below mirrors when the view top is above the
            // layer's bottom y.
            if (mapParameter.viewBounds.getLeft() < layerBoundsLeftBottom.x) {
                zeroX = layerWidth - zeroX;
            }
            startHCellIndex = (int) (zeroX / resolution);
        }

        int startVCellIndex = 0;
        int endVCellIndex = 0;
        double zeroY = 0;
        double perCellHeight = layerHeight / maxRows;

        if (deltaY % layerHeight < perCellHeight || layerHeight - deltaY % layerHeight < perCellHeight) {
            startVCellIndex = 0;
        } else {
            zeroY = deltaY % layerHeight;
            if (mapParameter.viewBounds.getTop() > layerBoundsLeftBottom.y) {
                zeroY = layerHeight - zeroY;
            }
            startVCellIndex = (int) (zeroY / resolution);
        }
        // A source smaller than the cell shrinks the window and forces rescaling, even when
        // autoBlankBgAndRowIndex is set.
        if (width > srcImage.getWidth()) {
            width = srcImage.getWidth();
            isBlankLine = true;
        }
        if (height > srcImage.getHeight()) {
            height = srcImage.getHeight();
            isBlankLine = true;
        }

        // Pulls the start back so getSubimage stays inside the source; a 256-pixel source and a
        // 256-pixel cell always start at 0.
        if (startHCellIndex + width > srcImage.getWidth()) {
            startHCellIndex = srcImage.getWidth() - width;
        }

        if (startVCellIndex + height > srcImage.getHeight()) {
            startVCellIndex = srcImage.getHeight() - height;
        }
        // getSubimage shares pixel data with srcImage, so drawing on the returned window also
        // changes the source.
        targetImage = srcImage.getSubimage(startHCellIndex, startVCellIndex, width, height);
        if (autoBlankBgAndRowIndex && !isBlankLine) {
            return targetImage;
        }
        // Scale the cut region to the viewer size, on a white background unless transparency is wanted
        BufferedImage mapImage = new BufferedImage(viewerWidth, viewerHeight, BufferedImage.TYPE_INT_ARGB);
        // Without transparency, the ARGB canvas is replaced by an RGB one filled white, and pixels
        // that are not fully opaque blend with that white.
        if (!autoZeroColorBg) {
            mapImage = new BufferedImage(viewerWidth, viewerHeight, BufferedImage.TYPE_INT_RGB);
            Graphics g = mapImage.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, viewerWidth, viewerHeight);
            g.dispose();
        }
        Graphics graphics = mapImage.getGraphics();
        graphics.drawImage(targetImage, 0, 0, viewerWidth, viewerHeight, null);
        return mapImage;
    }

    /**
     * Builds mapName/scale/x/y.postfix. The scale folder is "N" plus the whole part of a
     * resolution above 1, otherwise 1/resolution rounded. Example: map "World Map", x 3, y 5,
     * resolution 0.5 and "png" give "World%20Map/2/3/5.png"; resolution 2.7 gives folder "N2"; 0.3
     * and 0.32 both give folder 3.
     */
    public static String getTilePath(String mapName, int xIndex, int yIndex, double resolution, String imageFilePostfix) {
        String scale = "";
        if (resolution > 1) {
            scale = "N" + (long) resolution;
        } else {
            scale = String.valueOf(Math.round(1 / resolution));
        }
        String fileStr = encodeMapName(mapName) + "/" + scale + "/" + xIndex + "/" + yIndex + "." + imageFilePostfix;
        fileStr = fileStr.replaceAll("\\\\", "/");
        return fileStr;
    }

    /**
     * Same layout as getTilePath, with tag as one more folder below yIndex:
     * mapName/scale/x/y/tag.postfix.
     */
    public static String getHashCodeTilePath(String mapName, int xIndex, int yIndex, double resolution, int tag, String imageFilePostfix) {
        String scale = "";
        if (resolution > 1) {
            scale = "N" + (long) resolution;
        } else {
            scale = String.valueOf(Math.round(1 / resolution));
        }
        String fileStr = encodeMapName(mapName) + "/" + scale + "/" + xIndex + "/" + yIndex + "/" + tag + "." + imageFilePostfix;
        fileStr = fileStr.replaceAll("\\\\", "/");
        return fileStr;
    }

    /**
     * Slashes in the name become %2F, so a map name cannot add folder levels to a tile path.
     */
    public static String encodeMapName(String str) {
        String encodeMapName = null;
        try {
            encodeMapName = encode(str);
            if (encodeMapName.contains("+")) {
                encodeMapName = encodeMapName.replace("+", "%20");
            }
        } catch (UnsupportedEncodingException e) {
            if (str.contains(" ")) {
                encodeMapName = str.replace(" ", "%20");
            }
        }
        return encodeMapName;
    }

    /**
     * Writes a space as %20, not the "+" that URLEncoder gives; "a b/ü" becomes "a%20b%2F%C3%BC",
     * and an empty string stays empty.
     */
    public static String encode(String str) throws UnsupportedEncodingException{
        StringBuffer sb = new StringBuffer();
        // Encoded one code point at a time, so a surrogate pair is kept together.
        for (int i = 0; i < str.length(); i = str.offsetByCodePoints(i, 1)) {
            String subStr = str.substring(i, str.offsetByCodePoints(i, 1));
            if (" ".equals(subStr)) {
                sb.append("%20");
            } else {
                sb.append(URLEncoder.encode(subStr, "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * The constant equals 1/0.0254. With dpi 96, resolution 1 and METER the denominator is about
     * 3779.53, so the scale is about 0.000265.
     */
    public static double resolutionToScale(double dpi, double resolution, Unit coordUnit) {
        return 1.0 / (dpi * resolution * 39.37007874015748 * getMeterPerMapUnit(coordUnit));
    }


    /**
     * Same expression as resolutionToScale, so passing in a scale from that method gives back the
     * original resolution.
     */
    public static double scaleToResolution(double dpi, double scale, Unit coordUnit) {
        return 1.0 / (dpi * scale * 39.37007874015748 * getMeterPerMapUnit(coordUnit));
    }

    /**
     * DEGREE uses 2π × 6378137 / 360, about 111319.49 metres. Units other than the five listed
     * throw IllegalStateException, and a null unit fails on the first equals.
     */
    public static double getMeterPerMapUnit(Unit coordUnit) {
        double meterPerMapUnit = -1;

        if (coordUnit.equals(Unit.METER)) {
            meterPerMapUnit = 1;
        } else if (coordUnit.equals(Unit.DEGREE)) {
            meterPerMapUnit = 6378137 * 2 * Math.PI / 360;
        } else if (coordUnit.equals(Unit.KILOMETER)) {
            meterPerMapUnit = 1000;
        } else if (coordUnit.equals(Unit.INCH)) {
            meterPerMapUnit = 0.0254;
        } else if (coordUnit.equals(Unit.FOOT)) {
            meterPerMapUnit = 0.3048;
        } else {
            throw new IllegalStateException("resolutionToScale.unit.notConvertToMeter");
        }

        return meterPerMapUnit;
    }

    /**
     * PNG, any unlisted format and null all give "png", because each test calls equals on the
     * constant.
     */
    public static String getImageFilePostfix(OutputFormat outputFormat) {
        String imageFilePostfix = "png";
        if (OutputFormat.JPG.equals(outputFormat)) {
            imageFilePostfix = "jpg";
        } else if (OutputFormat.BMP.equals(outputFormat)) {
            imageFilePostfix = "bmp";
        } else if (OutputFormat.GIF.equals(outputFormat)) {
            imageFilePostfix = "gif";
        }
        return imageFilePostfix;
    }

    /**
     * Any IOException while opening, reading or closing becomes an IllegalStateException whose
     * message is ioExceptionPrefix plus the path.
     */
    public static byte[] getMapImageData(String filePath) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            throw new IllegalStateException(ioExceptionPrefix + filePath, e);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException(ioExceptionPrefix + filePath, e);
            }
        }
    }

    /**
     * A file that cannot be opened or read gives a blank tile instead, and getBlankImageByte also
     * tries to save that blank as a PNG at filePath.
     */
    public static byte[] getMapImageData(String filePath, int cellWidth, int cellHeight, boolean isTransparent) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            return IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            return getBlankImageByte(filePath, cellWidth, cellHeight, isTransparent);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException(ioExceptionPrefix + filePath, e);
            }
        }
    }

    /**
     * Any IOException gives an empty array. If outputImageToFile returns early without writing,
     * the PNG bytes are still returned.
     */
    public static byte[] getBlankImageByte(String filePath, int cellWidth, int cellHeight, boolean isTransparent) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            BufferedImage image = getBlankImage(cellWidth, cellHeight, isTransparent);
            ImageIO.write(image, "png", byteArrayOutputStream);

            ImageOutputOption imageOutputOption = new ImageOutputOption();
            imageOutputOption.format = OutputFormat.PNG;
            outputImageToFile(filePath, image, imageOutputOption);
        } catch (IOException e) {
            return new byte[0];
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * ImageIO.write returns false and writes nothing when no writer matches formatName, which also
     * ends in an empty array.
     */
    public static byte[] getBytesFromBufferedImage(BufferedImage sourceImage, String formatName) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ImageIO.write(sourceImage, formatName, byteArrayOutputStream);
        } catch (IOException e) {
            return new byte[0];
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Returns null when decoding throws IOException or when ImageIO finds no reader for the bytes.
     */
    public static BufferedImage getBufferedImageFromBytes(byte[] imageBytes) {
        BufferedImage sourceImage = null;
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(imageBytes);
            if (byteArrayInputStream != null) {
                sourceImage = ImageIO.read(byteArrayInputStream);
            }
        } catch (IOException e) {
            return sourceImage;
        }
        return sourceImage;
    }

    /**
     * Reuses the cached blank of the requested kind only while its size matches; any other size
     * replaces that cache entry. The returned image is shared, so anything drawn on it shows up in
     * later blanks of that size.
     */
    public static BufferedImage getBlankImage(int cellWidth, int cellHeight, boolean isTransparent) {
        BufferedImage blankBufferedImage = isTransparent ? blankTransparentImage : blankImage;
        if (blankBufferedImage != null && blankBufferedImage.getWidth() == cellWidth
                && blankBufferedImage.getHeight() == cellHeight) {
            return blankBufferedImage;
        }
        if (!isTransparent) {
            blankBufferedImage = new BufferedImage(cellWidth, cellHeight, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = blankBufferedImage.createGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, cellWidth, cellHeight);
            graphics.dispose();
            blankImage = blankBufferedImage;
        }
        else {
            blankBufferedImage = new BufferedImage(cellWidth, cellHeight, BufferedImage.TYPE_INT_ARGB);
            blankTransparentImage = blankBufferedImage;
        }
        return blankBufferedImage;
    }

    /**
     * Replaces any existing file. A null image, a parent folder that cannot be created, an old
     * file that cannot be deleted, or createNewFile returning false each end the method with no
     * write and no error.
     */
    public static void outputImageToFile(String filePathName, BufferedImage image, ImageOutputOption imageOutputOption)
            throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            if (image == null) {
                return;
            }
			File imageFile = new File(filePathName);
			File parentPath = imageFile.getParentFile();
			if (!(parentPath.exists()) && !(parentPath.mkdirs())) {
				return;
			}

			if (imageFile.exists()) {
				if (!imageFile.delete()) {
					return;
				}
			}
			if (imageFile.createNewFile()) {
				String imageFilePostfix = TileTool.getImageFilePostfix(imageOutputOption.format);
				fileOutputStream = new FileOutputStream(filePathName);
				ImageIO.write(image, imageFilePostfix, fileOutputStream);
			}
        } finally {
            // Flush and close failures are rethrown as IllegalStateException rather than
            // IOException.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    throw new IllegalStateException(ioExceptionPrefix, e);
                }
            }
        }
    }

    /**
     * With visibleScalesEnabled, returns the index of the visibleScales entry within 1e-15 of
     * resolution; otherwise the level is derived like the getTilePath folder number. Example:
     * visibleScales {0.5, 0.25} with resolution 0.25 gives 1; resolution 0.2 finds no match and
     * gives 5.
     */
    public static int getLevel(MapParameter mapParameter, double resolution) {
        int level = -1;

        if (mapParameter.visibleScalesEnabled) {
            double[] visibleScales = mapParameter.visibleScales;
            boolean transformFailed = visibleScales == null || visibleScales.length <= 0;

            if (!transformFailed) {
                for (int i = 0; i < visibleScales.length; i++) {
                    if (Math.abs(visibleScales[i] - resolution) < 1e-15) {
                        return i;
                    }
                }
                transformFailed = (level == -1);
            }

            if (transformFailed) {
                // Clears the flag on the caller's MapParameter, so later calls with the same
                // object skip visibleScales.
                mapParameter.visibleScalesEnabled = false;
            }
        }

        if (!mapParameter.visibleScalesEnabled) {
            if (resolution > 1) {
                level = (int) resolution;
            } else {
                level = (int) Math.round(1 / resolution);
            }
        }
        return level;
    }


    /**
     * Counts tiles of tileLength from coordSrcStart. Within one subdivision of a tile edge the
     * index is rounded; otherwise it is floored, and costRemainer adds one. Example with start 0,
     * tileLength 512 and 256 subdivisions: 1025 gives 2; 700 gives 1, or 2 with costRemainer; -700
     * gives -2, or -1 with costRemainer.
     */
    public static int getTileIndex(double coordSrc, double coordSrcStart, double tileLength,int tileSubdivisions, boolean costRemainer) {
         int result = 0;
         double len = Math.abs((coordSrc - coordSrcStart) % tileLength);
         double per = tileLength / tileSubdivisions;
         if (len < per || tileLength - len < per) {
         	result = (int) Math.round((coordSrc - coordSrcStart) / tileLength);
         }
         else {
             result = (int) ((coordSrc - coordSrcStart) / tileLength);
             // Truncation goes toward zero, so one is subtracted for coordinates before the start.
             if (coordSrc < coordSrcStart) {
                 result--;
             }

             if (costRemainer) {
                 result++;
             }
         }
        return result;
    }

    /**
     * The tile length is layerWidth × maxCols with maxCols subdivisions, so the snap tolerance is
     * layerWidth. Left and top edges take the lower index; getRight and getBottom pass
     * costRemainer and take the next one.
     */
    public static int getLeft(double left, double layerBoundsLeftBottom, double layerWidth, int maxCols) {
        return getLeftIndex(left, layerBoundsLeftBottom, layerWidth * maxCols, maxCols);
    }

    public static int getLeftIndex(double left, double layerBoundsLeftBottom,
                                   double layerTileLen, int tileSubdivisions) {
        return getTileIndex(left, layerBoundsLeftBottom, layerTileLen,  tileSubdivisions, false);
    }

    public static int getRight(double right, double layerBoundsLeftBottom, double layerWidth, int maxCols) {
        return getTileIndex(right, layerBoundsLeftBottom, layerWidth * maxCols, maxCols, true);
    }

    public static int getTopIndex(double top, double layerBoundsLeftTop,
                                  double layerTileLen,  int tileSubdivisions) {
        return getTileIndex(top, layerBoundsLeftTop, layerTileLen, tileSubdivisions, false);
    }

    public static int getTop(double top, double layerBoundsLeftBottom, double layerHeight, int maxRows) {
        return getTopIndex(top, layerBoundsLeftBottom, layerHeight * maxRows, maxRows);
    }

    public static int getBottom(double bottom, double layerBoundsLeftBottom, double layerHeight, int maxRows) {
        return getTileIndex(bottom, layerBoundsLeftBottom, layerHeight * maxRows, maxRows,  true);
    }

    /**
     * When original uses dynamic projection and mapImage is in another coordinate system, converts
     * a copy of mapImage's bounds into original's system and rebuilds the view around the
     * converted centre, keeping mapImage's scale and dpi. original.bounds is updated before
     * original.rectify receives the copy.
     */
    public static void rectifyMapParameter(MapParameter original, MapParameter mapImage) {
        MapParameter newImage = new MapParameter(mapImage);
        if (original.dynamicProjection && !original.prjCoordSys.equals(newImage.prjCoordSys)) {
            newImage.bounds = CoordinateConversionTool.convert(newImage.bounds, newImage.prjCoordSys,
                    original.prjCoordSys);
            newImage.viewBounds = CoordinateConversionTool.convert(newImage.viewBounds, newImage.prjCoordSys,
                    original.prjCoordSys);
            newImage.prjCoordSys = new PrjCoordSys(original.prjCoordSys);
            newImage.coordUnit = newImage.prjCoordSys.coordUnit;
			// Computed from mapImage's unconverted scale, unit and map units per pixel, so the
			// rebuilt view keeps the same dpi.
			double dpi = getDpiByScaleAndResolution(mapImage.scale,
					mapImage.viewBounds.getWidth() / mapImage.viewer.getWidth(), mapImage.coordUnit);
			double resolution = scaleToResolution(newImage.scale, dpi, newImage.coordUnit);
			double width = resolution * newImage.viewer.getWidth();
			double height = resolution * newImage.viewer.getHeight();

            // Only the centre of the converted view bounds survives; the extent comes from the
            // viewer's pixel size times the new resolution.
            Point2D centerPoint = newImage.viewBounds.getCenter();
            newImage.viewBounds = new Rectangle2D(centerPoint.x - width / 2,
                    centerPoint.y - height / 2, centerPoint.x + width / 2,
                    centerPoint.y + height / 2);

            original.bounds = newImage.bounds;
        }
        original.rectify(newImage, original.rectifyType);

    }

    /**
     * Inverse of resolutionToScale: scale 1/3779.53, resolution 1 and METER give about 96. The int
     * passed to divide is a rounding mode (4 is ROUND_HALF_UP), and the quotient keeps the scale
     * of new BigDecimal(0.0254). A zero scale or resolution throws ArithmeticException.
     */
    public static double getDpiByScaleAndResolution(double scale, double resolution, Unit unit) {
        return (new BigDecimal(0.0254)).divide(new BigDecimal(getMeterPerMapUnit(unit)).multiply(new BigDecimal(scale)).multiply(new BigDecimal(resolution)),4).doubleValue();
    }


    /**
     * Sorts in place from largest to smallest by swapping whenever a later entry is larger: {0.5,
     * 2, 1} becomes {2, 1, 0.5}.
     */
    public static void lower(double[] resolutions) {
        for (int i = 0; i < resolutions.length; i++) {
            for (int j = i + 1; j < resolutions.length; j++) {
                if (resolutions[i] < resolutions[j]) {
                    double temp = resolutions[j];
                    resolutions[j] = resolutions[i];
                    resolutions[i] = temp;
                }
            }
        }
    }

}
