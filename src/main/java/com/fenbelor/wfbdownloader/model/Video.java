package com.fenbelor.wfbdownloader.model;

import java.io.Serializable;

/**
 * A video that can be shown in the info dialog, which reads it from its arguments.
 */
public class Video implements Serializable {

    /**
     * It is Serializable with only String fields, so it fits in a Bundle through putSerializable;
     * MainActivity passes null for image_url.
     */
    private final String url;
    private final String image_url;
    private final String title;
    private final String description;

    public Video(String url, String image_url, String title, String description) {
        this.url = url;
        this.image_url = image_url;
        this.title = title;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
