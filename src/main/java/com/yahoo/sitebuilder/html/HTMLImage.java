package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.site.ImageAsset;

/**
 * An image (an IMG tag) of fixed size, with the link it sits in, if any.
 */
class HTMLImage extends HTMLObject {
    private String src;
    private String altText;
    private String link;
    private String linkTarget;
    /**
     * The size given at construction. getWidth() and getHeight() report the laid-out size kept by
     * HTMLObject.
     */
    private int width;
    private int height;
    private ImageAsset imageAsset;
    private ImageAsset mouseOverImageAsset;

    /**
     * The link and its target are read from the attributes once, at construction.
     *
     * @param src The SRC of the tag
     * @param altText The ALT of the tag, or null
     * @param width The width in pixels
     * @param height The height in pixels
     * @param attributes The attributes in force at the tag
     */
    public HTMLImage(String src, String altText, int width, int height, Attributes attributes) {
        super(attributes);
        this.src = src;
        this.altText = altText;
        this.width = width;
        this.height = height;
        this.link = attributes.getLinkString();
        this.linkTarget = attributes.getLinkTarget();
    }

    public String getSrc() {
        return src;
    }

    public String getAltText() {
        return altText;
    }

    public String getLinkString() {
        return link;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    /**
     * The asset named by an img marker before the tag; null when the image is to be imported
     * from its SRC.
     */
    public ImageAsset getImageAsset() {
        return imageAsset;
    }

    public void setImageAsset(ImageAsset imageAsset) {
        this.imageAsset = imageAsset;
    }

    public ImageAsset getMouseOverImageAsset() {
        return mouseOverImageAsset;
    }

    public void setMouseOverImageAsset(ImageAsset mouseOverImageAsset) {
        this.mouseOverImageAsset = mouseOverImageAsset;
    }

    /**
     * The image's size is fixed and never depends on the available space.
     */
    protected int computeMinimumWidth() {
        return width;
    }

    protected int computePreferredWidth(int availableSpace) {
        return getMinimumWidth();
    }

    public void doLayout() {
        setHeight(height);
    }
}
