package com.onedrive.sdk.extensions;

/**
 * Stand-in for the OneDrive SDK (not served): a file or folder of the drive. The stand-in fills in
 * the id, name, size, file or folder facet and parent; it keeps no image, photo, audio or video data
 * and no creator.
 */
public class Item {
    public String id;
    public String name;
    public Long size;
    public File file;
    public Folder folder;
    public Image image;
    public Photo photo;
    public Video video;
    public Audio audio;
    public IdentitySet createdBy;
    public IdentitySet lastModifiedBy;
    public ItemReference parentReference;
    public Shared shared;

    public static class File {
        public String mimeType;
    }

    public static class Folder {
        public Integer childCount;
    }

    public static class Image {
        public Integer width;
        public Integer height;
    }

    public static class Photo {
        public String cameraMake;
        public String cameraModel;
        public Double exposureDenominator;
        public Double exposureNumerator;
        public Double fNumber;
        public Double focalLength;
        public Integer iso;
    }

    public static class Video {
        public Integer width;
        public Integer height;
    }

    public static class Audio {
        public String title;
        public String artist;
        public Long bitrate;
    }

    public static class IdentitySet {
        public Identity application;
    }

    public static class Identity {
        public String displayName;
    }

    public static class ItemReference {
        public String path;
    }
}
