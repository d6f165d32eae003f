package lib.app.core.base.common.config;

/**
 * Where audio or video files are found: the app's assets, a folder on the device, or a URL.
 */
public class MediaSource {
    private final String id;
    private final MediaSourceType sourceType;
    private String location;

    /**
     * Id and type are fixed. Only the location can change later, through setLocation.
     */
    public MediaSource(String id, MediaSourceType sourceType, String location) {
        this.id = id;
        this.sourceType = sourceType;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public MediaSourceType getSourceType() {
        return sourceType;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
