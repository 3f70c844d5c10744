package com.solbevio.android.gridview;

import android.graphics.Bitmap;

/**
 * One pickable item of ADSGridviewAdapter: its texts and image, and the ids of the views inside the
 * row's item holder that show them. A view id of 0 means the row shows no such part.
 */
public class SectionableItem {

    private String title;
    private int titleViewId;
    private Bitmap image = null;
    private String imageUrl = null;
    private int imageViewId = 0;
    private String description = null;
    private int descriptionViewId = 0;

    public SectionableItem(String title, int titleViewId) {
        this.title = title;
        this.titleViewId = titleViewId;
    }

    public SectionableItem(Bitmap image, String title, int titleViewId, int imageViewId) {
        this(title, titleViewId);
        this.image = image;
        this.imageViewId = imageViewId;
    }

    public SectionableItem(String imageUrl, String title, int titleViewId, int imageViewId) {
        this(title, titleViewId);
        this.imageUrl = imageUrl;
        this.imageViewId = imageViewId;
    }

    public SectionableItem(Bitmap image, String title, int titleViewId, int imageViewId,
            int descriptionViewId, String description) {
        this(image, title, titleViewId, imageViewId);
        this.descriptionViewId = descriptionViewId;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public int getTitleViewId() {
        return titleViewId;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getImageViewId() {
        return imageViewId;
    }

    public String getDescription() {
        return description;
    }

    public int getDescriptionViewId() {
        return descriptionViewId;
    }
}
