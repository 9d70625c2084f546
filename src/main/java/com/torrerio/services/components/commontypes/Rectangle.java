/*
 * Models an integer rectangle by its left-top and right-bottom corner points, where a valid
 * rectangle has right greater than left and bottom greater than top, so y grows downward. Width,
 * height and validity are derived from the two corners on each call. The edge setters create a
 * missing corner on demand, while the edge getters throw when it is absent. setWidth and setHeight
 * both move the left-top corner back to the origin, so they discard any earlier left and top
 * values.
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * <p>Title: Rectangle 类</p>
 *
 * <p>Description: 此类描述了地图范围的属性信息。即二维坐标系中的一个矩形，指定该矩形左上角坐标和右下角坐标点即可确定一个矩形。</p>
 *
 */
public class Rectangle implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();
    
    /**
     * 地图范围的左上角坐标。
     */
    public Point leftTop;

    /**
     * 地图范围的右下角坐标。
     */
    public Point rightBottom;

    /**
     * 无参构造函数
     */
    public Rectangle() {
        // Both corners start as default points so derived values and getters work straight after
        // construction.
        leftTop = new Point();
        rightBottom = new Point();
    }

    /**
     * 复制构造函数
     * @param obj Rectangle类对象
     */
    public Rectangle(Rectangle obj) {
        if (obj == null) {
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null", Rectangle.class.getName()));
        }
        
        // Rejects a source with a missing corner instead of copying nulls, so every rectangle
        // built this way has both corners.
        if (obj.leftTop == null || obj.rightBottom == null) {
            throw new IllegalArgumentException(resource.getMessage("Rectangle.constructor.rect.illegal"));
        }
        
        this.leftTop = new Point(obj.leftTop);
        this.rightBottom = new Point(obj.rightBottom);
    }

    /**
     * Builds new Point objects from the two given points for the left-top and right-bottom
     * corners, rather than keeping the caller's references.
     */
    public Rectangle(Point left, Point right) {
        if (left == null || right == null) {
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null", Rectangle.class.getName()));
        }
        
        this.leftTop = new Point(left);
        this.rightBottom = new Point(right);
    }

    /**
     * Argument order is left, top, right, bottom; for example (0, 0, 4, 3) gives a 4 by 3
     * rectangle.
     */
    public Rectangle(int left, int top, int right, int bottom) {
        this.leftTop = new Point(left, top);
        this.rightBottom = new Point(right, bottom);
    }

    /**
     * 获取矩形宽度。
     * @return <code>int</code> 返回矩形宽度。
     */
    public int getWidth() {
        int width = 0;
        // Returns 0 when a corner is missing, which makes isValid report false rather than
        // throwing.
        if (rightBottom != null && leftTop != null) {
            width = rightBottom.x - leftTop.x;
        }
        return width;
    }

    /**
     * 获取矩形高度。
     * @return <code>int</code> 返回矩形高度。
     */
    public int getHeight() {
        int height = 0;
        if (rightBottom != null && leftTop != null) {
            height = rightBottom.y - leftTop.y;
        }
        return height;
    }

    /**
     * 获取矩形中心点坐标。
     * @return <code>Point</code> 返回矩形中心点。
     */
    public Point getCenter() {
        // Integer division truncates toward zero: corners (0,0) and (5,3) give centre (2,1), and
        // corners (-5,0) and (0,0) give an x of -2. Both corners must be non-null here.
        return new Point((leftTop.x + rightBottom.x) / 2,
                         (leftTop.y + rightBottom.y) / 2);
    }
    
    public boolean equals(Object object) {
        if (object == null) return false;
        if (object == this) return true;
        if (!(object instanceof Rectangle)) {
            return false;
        }
        
        Rectangle o = (Rectangle) object;
        // Corners are compared with Point.equals, so two distinct rectangle objects with equal
        // corners are equal.
        return new EqualsBuilder().append(leftTop, o.leftTop)
                .append(rightBottom, o.rightBottom)
                .isEquals();
    }
    
    public int hashCode() {
        return new HashCodeBuilder(95, 97)
                .append(leftTop)
                .append(rightBottom)
                .toHashCode();
    }
    
    public String toString() {
        return "[" + leftTop + ", " + rightBottom + "]";
    }

    /**
     * 返回 Rectangle 是否有效
     * <br/>宽或高小于等于 0 时无效
     * @return 有效返回 true 否则返回 false
     */
    public boolean isValid() {
        boolean isValid = true;
        // Example: left-top (0,10) and right-bottom (5,2) give a height of 2 - 10 = -8, so the
        // rectangle is invalid; a zero width or height is invalid too.
        if (getWidth() <= 0 || getHeight() <= 0) {
            isValid = false;
        }
        return isValid;
    }

    /**
     *<p>
     * 获取矩形范围左侧X值
     *</p>
     * @return int
     * @see #setLeft(int)
     */    
    public int getLeft() {
        if (leftTop != null) {
            return leftTop.x;
        } else {
            // Unlike getWidth and getHeight, the edge getters treat a missing corner as an error.
            throw new IllegalStateException(resource.getMessage("Rectangle.getLeft.lefttop.noinitialized"));
        }
    }

    /**
     * <p>
     * 设置矩形范围左侧X值
     *</p>
     * @param left
     * @see #getLeft()
     */    
    public void setLeft(int left) {
        if (leftTop == null) {
            // The corner is created lazily; its other coordinate keeps whatever Point's default
            // constructor gives.
            leftTop = new Point();
        }
        leftTop.x = left;
    }

    /**
     *<p>
     * 获取矩形范围右侧X值
     *</p>
     * @return int
     * @see #setRight(int)
     */    
    public int getRight() {
        if (rightBottom != null) {
            return rightBottom.x;
        } else {
            throw new IllegalStateException(resource.getMessage("Rectangle.getRight.rightBottom.noinitialized"));
        }
    }

    /**
     *<p>
     * 设置矩形范围右侧X值
     *</p>
     * @param right
     * @see #getRight()
     */    
    public void setRight(int right) {
        if (rightBottom == null) {
            rightBottom = new Point();
        }
        rightBottom.x = right;
    }

    /**
     *<p>
     * 获取矩形范围顶部Y值
     *</p>
     * @return int
     * @see #setTop(int)
     */    
    public int getTop() {
        if (leftTop != null) {
            return leftTop.y;
        } else {
            throw new IllegalStateException(resource.getMessage("Rectangle.getLeft.lefttop.noinitialized"));
        }
    }

    /**
     * <p>
     * 设置矩形范围顶部Y值
     *</p>
     * @param top
     * @see #getTop()
     */
    public void setTop(int top) {
        if (leftTop == null) {
            leftTop = new Point();
        }
        leftTop.y = top;
    }

    /**
     *<p>
     * 获取矩形范围底部Y值
     *</p>
     * @return int
     * @see #setBottom(int)
     */    
    public int getBottom() {
        if (rightBottom != null) {
            return rightBottom.y;
        } else {
            throw new IllegalStateException(resource.getMessage("Rectangle.getRight.rightBottom.noinitialized"));
        }
    }

    /**
     *<p>
     * 设置矩形范围底部Y值
     *</p>
     * @param bottom
     * @see #getBottom()
     */    
    public void setBottom(int bottom) {
        if (rightBottom == null) {
            rightBottom = new Point();
        }
        rightBottom.y = bottom;
    }

    /**
     *<p>
     * 将左上角置于原点，向x轴正方向扩展width大小
     *</p>
     * @param width
     */
    public void setWidth(int width) {
        // Replaces the left-top corner with a fresh origin point, so afterwards the width equals
        // right-bottom x. Example: setWidth(5) then setHeight(3) leaves (0,0)-(5,3), and any
        // earlier left or top value is lost.
        leftTop = new Point(0, 0);
        if (rightBottom == null) {
            rightBottom = new Point(0, 0);
        }
        rightBottom.x = width;
    }

    /**
     *<p>
     * 将左上角置于原点，沿y轴扩展height大小
     *</p>
     * @param height
     */
    public void setHeight(int height) {
        // Same origin reset as setWidth; the right-bottom x is kept, so the two calls give the
        // same result in either order.
        leftTop = new Point(0, 0);
        if (rightBottom == null) {
            rightBottom = new Point(0, 0);
        }
        rightBottom.y = height;
    }
}
