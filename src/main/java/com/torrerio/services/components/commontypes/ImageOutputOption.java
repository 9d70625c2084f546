/*
 * Holds the settings used when a map picture is output: background and foreground colours,
 * transparency, output format and PDF options. The no-argument and format constructors fill in a
 * background colour and a new PDFOption. The copy constructor deep-copies the colours and the PDF
 * options but shares the format value. equals and hashCode both cover all five public fields
 * through commons-lang builders, so two option sets built separately compare equal when their
 * field values match.
 */
package com.torrerio.services.components.commontypes;

import com.torrerio.services.components.commontypes.util.ResourceManager;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 图片输出选项。
 * <p>
 * 描述了将地图图片输出时，颜色、透明等的设置。
 * </p>
 */
public class ImageOutputOption implements Serializable {
    private static final long serialVersionUID = -4932978795022167519L;
    private static final ResourceManager resource = ResourceManager.getCommontypesResource();

    /**
     * 背景色。
     */
    public Color backColor;
    /**
     * 前景色。
     */
    public Color foreColor;
    /**
     * 指定图片背景是否透明。
     */
    public boolean transparent;
    /**
     * 指定输出的地图图片的格式。
     */
    public OutputFormat format;

    /**
     * PDF 输出选项。
     */
    public PDFOption pdfOption;

    /**
     * {@link ImageOutputOption} 类的构造函数。
     */
    public ImageOutputOption() {
        // foreColor is left null and transparent false; only the background colour, the format and
        // the PDF options get starting values.
        backColor = new Color(255, 255, 255);
        format = OutputFormat.DEFAULT;
        pdfOption = new PDFOption();
    }

    /**
     * {@link ImageOutputOption} 类的构造函数。
     *
     * @param format 表示地图图片格式。
     */
    public ImageOutputOption(OutputFormat format) {
        // format is taken as given with no null check, so a null format stays null and hashCode
        // then leaves it out.
        this.format = format;
        backColor = new Color(255, 255, 255);
        pdfOption = new PDFOption();
    }

    /**
     * {@link ImageOutputOption} 类的构造函数。
     *
     * @param imageOutputOption 图片输出选项
     * @exception java.lang.IllegalArgumentException 如果参数为null，抛出非法参数异常。
     */
    public ImageOutputOption(ImageOutputOption imageOutputOption) {
        if (imageOutputOption == null) {
            throw new IllegalArgumentException(resource.getMessage("constructor.argument.null",
                    ImageOutputOption.class.getName()));
        }
        // Each Color and the PDFOption are rebuilt through their copy constructors, so later edits
        // to the copy do not reach the source. A null source field leaves the copy's field null
        // rather than giving it a default.
        if (imageOutputOption.backColor != null) {
            this.backColor = new Color(imageOutputOption.backColor);
        }
        if (imageOutputOption.foreColor != null) {
            this.foreColor = new Color(imageOutputOption.foreColor);
        }
        this.transparent = imageOutputOption.transparent;
        this.format = imageOutputOption.format;
        if (imageOutputOption.pdfOption != null) {
            this.pdfOption = new PDFOption(imageOutputOption.pdfOption);
        }
    }

    /**
     * 比较两个图片输出选项是否相等。
     *
     * @param imageOutputOption 与之比较的图片输出选项
     * @return 两个图片输出选项相等时返回 true，否则返回 false。
     */
    public boolean equals(Object imageOutputOption) {

        if (imageOutputOption == null) {
            return false;
        }
        if (imageOutputOption == this) {
            return true;
        }
        if (!(imageOutputOption instanceof ImageOutputOption)) {
            return false;
        }
        ImageOutputOption option = (ImageOutputOption)imageOutputOption;

        return new EqualsBuilder().append(backColor, option.backColor)
                .append(foreColor, option.foreColor)
                .append(format, option.format)
                .append(transparent, option.transparent)
                .append(pdfOption, option.pdfOption)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // The fixed seeds 27 and 29 keep the hash the same across runs. format is hashed through
        // its name() string rather than as an object, and only when it is non-null.
        HashCodeBuilder hcb = new HashCodeBuilder(27, 29).append(backColor)
                .append(foreColor)
                .append(transparent)
                .append(pdfOption);
        if (this.format != null) {
            hcb.append(format.name());
        }
        return hcb.toHashCode();
    }
}
