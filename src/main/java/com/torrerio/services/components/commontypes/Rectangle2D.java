/*
 * Models a floating-point map extent by its left-bottom and right-top corners, so y grows upward
 * and a valid extent has right beyond left and top above bottom. Width, height and the
 * single-tolerance intersection test subtract through BigDecimal values built from each double's
 * decimal string, so coordinates entered as decimals give decimal differences. Static helpers
 * merge an array of extents and test two extents for overlap. Instance methods test containment
 * and move or zoom the extent in place by shifting its corner points. Edge setters create a
 * missing corner on demand, while edge getters throw when it is absent.
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;

import java.io.Serializable;
import java.math.BigDecimal;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * <p>Title: Rectangle2D 类</p>
 *
 * <p>Description: 此类描述了地图范围的属性信息。即二维坐标系中的一个矩形，指定该矩形左下角坐标和右上角坐标点即可确定一个矩形。</p>
 *
 */
public class Rectangle2D implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();
    
    /**
     * 地图范围的左下角坐标。
     */
    public Point2D leftBottom;

    /**
     * 地图范围的右上角坐标。
     */
    public Point2D rightTop;

    /**
     * 无参构造函数
     */
    public Rectangle2D() {
        // Both corners start as default points so the extent can be queried or moved right after
        // construction.
        leftBottom=new Point2D();
        rightTop=new Point2D();
    }

    /**
     * 复制构造函数
     * @param obj Rectangle2D类对象
     */
    public Rectangle2D(Rectangle2D obj) {
        if(obj == null){
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null", Rectangle2D.class.getName()));
        }
        
        // A source with a missing corner is rejected, so copies always have both corners.
        if (obj.leftBottom == null || obj.rightTop == null) {
            throw new IllegalArgumentException(resource.getMessage("Rectangle2D.constructor.rect2D.illegal"));
        }
        
        this.leftBottom = new Point2D(obj.leftBottom);
        this.rightTop = new Point2D(obj.rightTop);
    }

    /**
     * The parameters become the left-bottom and right-top corners, each rebuilt as a new Point2D
     * object.
     */
    public Rectangle2D(Point2D left, Point2D right) {
        if(left == null || right == null){
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null", Rectangle2D.class.getName()));
        }
        
        this.leftBottom = new Point2D(left);
        this.rightTop = new Point2D(right);
    }

    /**
     * Argument order is left, bottom, right, top, which differs from Rectangle's left, top, right,
     * bottom.
     */
    public Rectangle2D(double left, double bottom, double right, double top) {
        this.leftBottom = new Point2D(left, bottom);
        this.rightTop = new Point2D(right, top);
    }

    /**
     * 获取矩形宽度。
     * @return <code>double</code> 返回矩形宽度。
     */
    public double getWidth()
    {
    	double width=0;
        if (rightTop != null && leftBottom != null)
        {
        	// Double.toString gives the shortest decimal form, so 0.3 minus 0.1 yields 0.2 here
        	// instead of the plain double result 0.19999999999999998.
        	BigDecimal right = new BigDecimal(Double.toString(rightTop.x));   
        	BigDecimal left = new BigDecimal(Double.toString(leftBottom.x));   
            width = right.subtract(left).doubleValue();  
        }
        return width;
    }

    /**
     * 获取矩形高度。
     * @return <code>double</code> 返回矩形高度。
     */
    public double getHeight() {
    	double height=0;
        // A missing corner yields 0, which isValid reports as invalid.
        if (rightTop != null && leftBottom != null)
        {
        	 BigDecimal top = new BigDecimal(Double.toString(rightTop.y));   
             BigDecimal bottom = new BigDecimal(Double.toString(leftBottom.y));   
             height = top.subtract(bottom).doubleValue();  
        }
        return height;
    }

    /**
     * 获取矩形中心点坐标。
     * @return <code>Point2D</code> 返回矩形中心点。
     */
    public Point2D getCenter() {
        // Plain double arithmetic, unlike getWidth; corners (0,0) and (3,5) give centre (1.5,
        // 2.5). Both corners must be non-null.
        return new Point2D((leftBottom.x + rightTop.x) /2,
                           (leftBottom.y + rightTop.y) / 2);
    }

    /**
     * 对输入的Rectangle2D 数组，计算其联合矩形。
     * @param rectangles Rectangle2D[]
     * @return Rectangle2D
     */
    public static Rectangle2D union(Rectangle2D[] rectangles) {
        // Null or empty input gives null rather than an empty extent.
        if (rectangles == null || rectangles.length == 0) {
            return null;
        }
        if (rectangles.length == 1) {
            if (rectangles[0] != null) {
                // The result is always a new object made by the copy constructor, never the input
                // instance itself.
                return new Rectangle2D(rectangles[0]);
            } else {
                return null;
            }
        }
        Rectangle2D unionRect = null;
        Rectangle2D temp;
        for (int i = 0; i < rectangles.length; i++) {
            temp = rectangles[i];
            if (temp == null) {
                // Null entries are skipped; if every entry is null the loop leaves the result
                // null.
                continue;
            } else {
                if (unionRect == null) {
                    // The first non-null entry seeds the result as a copy, so the comparisons
                    // below against that same entry change nothing. Example: (0,0)-(2,2), null,
                    // (1,-1)-(3,1) give (0,-1)-(3,2).
                    unionRect = new Rectangle2D(temp);
                }
                if (unionRect.leftBottom.x > temp.leftBottom.x) {
                    unionRect.leftBottom.x = temp.leftBottom.x;
                }
                if (unionRect.leftBottom.y > temp.leftBottom.y) {
                    unionRect.leftBottom.y = temp.leftBottom.y;
                }
                if (unionRect.rightTop.x < temp.rightTop.x) {
                    unionRect.rightTop.x = temp.rightTop.x;
                }
                if (unionRect.rightTop.y < temp.rightTop.y) {
                    unionRect.rightTop.y = temp.rightTop.y;
                }
            }
        }
        return unionRect;
    }

    /**
     * 判断两个矩形是否相交的重载方法。以0.0000000001作为误差值，如果两个矩形的误差在这值内，仍然认为是不相交的情况。
     * @throws IllegalArgumentException
     * @param rect1 Rectangle2D
     * @param rect2 Rectangle2D
     * @return boolean   相交返回true ，否则返回false
     */
    public static boolean isIntersected(Rectangle2D rect1, Rectangle2D rect2) {
        if (rect1 == null || rect2 == null) {
            throw new IllegalArgumentException(resource.getMessage("Rectangle2D.isIntersected.argument.null"));
        }
        // Evaluates to 1e-10, one divided by ten to the tenth power, the tolerance named in the
        // method comment.
        double delta = new BigDecimal(Double.toString(1)).divide(new BigDecimal(Double.toString(10000000000d)), 16, BigDecimal.ROUND_HALF_UP).doubleValue(); 
        // Each value measures how far one rectangle reaches past the other's opposite edge on one
        // side; a value of zero or less means they do not overlap on that axis.
        double valueLeft = sub(rect2.rightTop.x, rect1.leftBottom.x);
        double valueRight = sub(rect1.rightTop.x, rect2.leftBottom.x);
        double valueBottom = sub(rect1.rightTop.y, rect2.leftBottom.y);
        double valueTop = sub(rect2.rightTop.y, rect1.leftBottom.y);
        
        // All four must exceed the tolerance, so rectangles that only touch are not intersecting.
        // Example: (0,0)-(1,1) and (1,0)-(2,1) give valueRight = 1 - 1 = 0, so the result is
        // false. Every corner of both rectangles must be non-null.
        if ((valueLeft > delta && valueRight > delta && valueBottom > delta && valueTop > delta )) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Same decimal-string subtraction as getWidth and getHeight.
     */
    private static double sub(double v1, double v2){
	    BigDecimal b1 = new BigDecimal(Double.toString(v1));   
	    BigDecimal b2 = new BigDecimal(Double.toString(v2));   
	    return b1.subtract(b2).doubleValue();    
    }

    /**
     * 判断两个矩形是否相交的重载方法。用户可以临时设定误差值，该误差值是科学计数法的小数点位数。int precision = 10，表示minPrecision误差值为0.0000000001。
     * @throws IllegalArgumentException
     * @param rect1 Rectangle2D
     * @param rect2 Rectangle2D
     * @param precision int
     * @return boolean
     */
    public static boolean isIntersected(Rectangle2D rect1, Rectangle2D rect2,
                                        int precision) {
        if (rect1 == null) {
            throw new IllegalArgumentException(resource.getMessage("Rectangle2D.isIntersectedByPrecision.argument.oneRect2D.null"));
        }
        if (rect2 == null) {
            throw new IllegalArgumentException(resource.getMessage("Rectangle2D.isIntersectedByPrecision.argument.oneRect2D.null"));
        }

        // Closed test: shared edges or corners count as intersecting here, unlike the two-argument
        // overload.
        if (rect1.leftBottom.x <= rect2.rightTop.x && rect1.leftBottom.y <= rect2.rightTop.y && 
         	rect1.rightTop.x >= rect2.leftBottom.x && rect1.rightTop.y >= rect2.leftBottom.y ) {
        	return true;
        }
        
        // A precision of 10 gives 1e-10; a negative precision gives a tolerance above 1.
        double delta = Math.pow(10, -precision);
        // Reached only when the closed test failed; it returns true only if all four edge
        // differences are within delta at the same time.
        if (Math.abs(rect1.leftBottom.x - rect2.rightTop.x) < delta && 
        	Math.abs(rect1.leftBottom.y - rect2.rightTop.y) < delta && 
         	Math.abs(rect1.rightTop.x - rect2.leftBottom.x) < delta && 
         	Math.abs(rect1.rightTop.y - rect2.leftBottom.y) < delta ) {
        	return true;
        } else {
        	return false;
        }
    }
    
    public boolean equals(Object object) {
        if (object == null) return false;
        if (object == this) return true;
        if (!(object instanceof Rectangle2D)) {
            return false;
        }
        
        Rectangle2D o = (Rectangle2D) object;
        // Corners are compared with Point2D.equals, so distinct extents with equal corners are
        // equal.
        return new EqualsBuilder().append(leftBottom, o.leftBottom)
                .append(rightTop, o.rightTop)
                .isEquals();
    }
    
    public int hashCode() {
        // Hashes the same two corners that equals compares, keeping equal extents at equal hash
        // codes.
        return new HashCodeBuilder(99, 101)
                .append(leftBottom)
                .append(rightTop)
                .toHashCode();
    }
    
    public String toString() {
        return "[" + leftBottom + ", " + rightTop + "]";
    }

    /**
     * 判断点 Point2D 是否在矩形之内
     * <br/>点在矩形边界上包括在矩形之内
     * @param point Point2D
     * @return  点在矩形之内 返回 true 否则返回 false
     */
    public boolean contains(Point2D point) {
        if (point == null) {
            throw new IllegalArgumentException(resource.getMessage("Rectangle2D.contains.argument.point2D.null"));
        }

        // Delegates to the coordinate overload, so points on the boundary count as inside.
        return contains(point.x, point.y);
    }
    /**
     * 判断 Rectangle2D 是否在矩形之内
     * <br/>矩形边界重叠也认为是在矩形之内
     * @param rect Rectangle2D
     * @return   在矩形之内 返回 true 否则返回 false
     */
    public boolean contains(Rectangle2D rect) {
        if (rect == null) {
            throw new IllegalArgumentException(resource.getMessage("Rectangle2D.containsByRect.argument.rect2D.null"));
        }
        // Inclusive on every side, so an extent contains itself and any equal extent.
        return (leftBottom.x <= rect.leftBottom.x &&
                leftBottom.y <= rect.leftBottom.y &&
                rightTop.x >= rect.rightTop.x &&
                rightTop.y >= rect.rightTop.y);
    }

    /**
     * 判断点(x,y) 是否在矩形之内
     * <br/>点在矩形边界上包括在矩形之内
     * @param x double
     * @param y double
     * @return   点在矩形之内 返回 true 否则返回 false
     */
    public boolean contains(double x, double y) {
        // Example: extent (0,0)-(2,2) contains (2,1) but not (2.0001,1).
        return (leftBottom.x <= x) && (leftBottom.y <= y) &&
               (rightTop.x >= x) && (rightTop.y >= y);
    }

    /**
     * <p>移动范围到输入点位置</p>
     *
     * @param point Point2D
     */
    public void moveToCenter(Point2D point) {
        // Shifts by the difference between the target and the current centre, keeping width and
        // height; centre (1,1) moved to (5,5) shifts by (4,4). point must be non-null.
        Point2D centerPoint = this.getCenter();
        double xOffset = point.x - centerPoint.x;
        double yOffset = point.y - centerPoint.y;
        this.offset(xOffset, yOffset);
    }

    /**
     * <p>移动范围到输入点位置</p>
     *
     * @param x double
     * @param y double
     */
    public void moveToCenter(double x, double y) {
        Point2D centerPoint = this.getCenter();
        double xOffset = x - centerPoint.x;
        double yOffset = y - centerPoint.y;
        this.offset(xOffset, yOffset);
    }

    /**
     * <p>平移范围</p>
     *
     * @param xOffset double
     * @param yOffset double
     */
    public void offset(double xOffset, double yOffset) {
        // Both corners move by the same amounts, so the size is unchanged.
        leftBottom.offset(xOffset, yOffset);
        rightTop.offset(xOffset, yOffset);
    }

    /**
     * <p>以当前范围中心为缩放中心点缩放范围</p>
     *
     * @param scale double
     */
    public void zoom(double scale) {
        // Zero or negative scales are ignored and leave the extent unchanged.
        if (scale <= 0) {
            return;
        }
        //zoom当前范围
        double xDiff = (scale - 1) * this.getWidth();
        double yDiff = (scale - 1) * this.getHeight();
        // The right-top corner first absorbs the whole size change, then both corners move back by
        // half of it, keeping the centre. Example: width 4, height 2 and scale 2 give diffs (4,2);
        // right-top moves by (4,2), then both corners by (-2,-1). A scale below 1 makes the diffs
        // negative and shrinks the extent.
        this.rightTop.offset(xDiff, yDiff);
        this.offset( -xDiff / 2, -yDiff / 2);
    }

    /**
     * 返回 Rectangle2D 是否有效
     * <br/>宽或高小于等于 0 时无效
     * @return 有效返回 true 否则返回 false
     */
    public boolean isValid() {
        boolean isValid = true;
        // Uses the BigDecimal-based width and height, so an extent with coinciding edges is
        // invalid.
        if (getWidth() <= 0 || getHeight() <= 0) {
            isValid = false;
        }
        return isValid;
    }

    /**
     *<p>
     * 获取范围左侧X值
     *</p>
     * @return double
     * @see #setLeft(double)
     */    
    public double getLeft() {
        if (leftBottom != null) {
            return leftBottom.x;
        } else {
            // Edge getters throw for a missing corner, whereas getWidth and getHeight return 0.
            throw new IllegalStateException(resource.getMessage("Rectangle2D.getLeft.leftBottom.noinitialized"));
        }
    }

    /**
     * <p>
     * 设置范围左侧X值
     *</p>
     * @param left
     * @see #getLeft()
     */    
    public void setLeft(double left) {
        if (leftBottom == null) {
            // The corner is created lazily; its other coordinate keeps Point2D's default.
            leftBottom = new Point2D();
        }
        leftBottom.x = left;
    }

    /**
     *<p>
     * 获取范围右侧X值
     *</p>
     * @return double
     * @see #setRight(double)
     */    
    public double getRight() {
        if (rightTop != null) {
            return rightTop.x;
        } else {
            throw new IllegalStateException(resource.getMessage("Rectangle2D.getRight.rightTop.noinitialized"));
        }
    }

    /**
     * <p>
     * 设置范围右侧X值
     *</p>
     * @param right
     * @see #getRight()
     */    
    public void setRight(double right) {
        if (rightTop == null) {
            rightTop = new Point2D();
        }
        rightTop.x = right;
    }

    /**
     *<p>
     * 获取范围顶部Y值
     *</p>
     * @return double
     * @see #setTop(double)
     */    
    public double getTop() {
        if (rightTop != null) {
            return rightTop.y;
        } else {
            throw new IllegalStateException(resource.getMessage("Rectangle2D.getRight.rightTop.noinitialized"));
        }
    }

    /**
     *<p>
     * 设置范围顶部Y值
     *</p>
     * @see #getTop()
     */    
    public void setTop(double top) {
        if (rightTop == null) {
            rightTop = new Point2D();
        }
        rightTop.y = top;
    }

    /**
     *<p>
     * 获取范围底部Y值
     *</p>
     * @return double
     * @see #setBottom(double)
     */    
    public double getBottom() {
        if (leftBottom != null) {
            return leftBottom.y;
        } else {
            throw new IllegalStateException(resource.getMessage("Rectangle2D.getLeft.leftBottom.noinitialized"));
        }
    }

    /**
     *<p>
     * 设置范围底部Y值
     *</p>
     * @see #getBottom()
     */    
    public void setBottom(double bottom) {
        if (leftBottom == null) {
            leftBottom = new Point2D();
        }
        leftBottom.y = bottom;
    }
    
}
