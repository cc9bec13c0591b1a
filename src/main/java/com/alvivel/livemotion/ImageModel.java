package com.alvivel.livemotion;

/**
 * One slide of the start screen's pager: the drawable it shows.
 */
public class ImageModel {
    private int image_drawable;

    public int getImage_drawable() {
        return image_drawable;
    }

    public void setImage_drawable(int image_drawable) {
        this.image_drawable = image_drawable;
    }
}
