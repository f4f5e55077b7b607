/*
 * Describes one attachment: its media string, size, compression flag, type, extension, caption and
 * name, plus original, local and remote paths kept separately. Two flags mark image files and the
 * entry used to add attachments. Every member is a plain field or accessor, and nothing here
 * derives a path, size or type from another. The class has neither Gson annotations nor
 * Serializable.
 */
package me.twig.twigme.models;

public class MultiAttachmentModel {

    private String media;

    /**
     * The size is kept as text, and no unit is stated or parsed in this class.
     */
    private String media_size;

    /**
     * Only records whether the media was compressed; no compression happens here.
     */
    private boolean media_compressed;

    private String media_type;

    private String media_ext;

    private String media_caption;

    public String getMedia_original_path() {
        return media_original_path;
    }

    /**
     * Held apart from the local and remote paths, so setting one leaves the others unchanged.
     */
    private String media_original_path;

    public void setMedia_original_path(String media_original_path) {
        this.media_original_path = media_original_path;
    }

    /**
     * Both flags start false. The image flag is written by setImageFile but read by
     * getIsImageFile.
     */
    private boolean isAddAttachmentType;
    private boolean isImageFile;

    public boolean getIsAddAttachmentType() {
        return isAddAttachmentType;
    }

    public void setIsAddAttachmentType(boolean addAttachmentType) {
        isAddAttachmentType = addAttachmentType;
    }

    public boolean getIsImageFile() {
        return isImageFile;
    }

    public void setImageFile(boolean imageFile) {
        isImageFile = imageFile;
    }

    private String media_local_path;

    private String media_remote_path;

    private String media_name;

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getMedia_size() {
        return media_size;
    }

    public void setMedia_size(String media_size) {
        this.media_size = media_size;
    }

    public boolean getMedia_compressed() {
        return media_compressed;
    }

    public void setMedia_compressed(boolean media_compressed) {
        this.media_compressed = media_compressed;
    }

    public String getMedia_type() {
        return media_type;
    }

    public void setMedia_type(String media_type) {
        this.media_type = media_type;
    }

    public String getMedia_ext() {
        return media_ext;
    }

    public void setMedia_ext(String media_ext) {
        this.media_ext = media_ext;
    }

    public String getMedia_caption() {
        return media_caption;
    }

    public void setMedia_caption(String media_caption) {
        this.media_caption = media_caption;
    }

    public String getMedia_local_path() {
        return media_local_path;
    }

    public void setMedia_local_path(String media_local_path) {
        this.media_local_path = media_local_path;
    }

    public String getMedia_remote_path() {
        return media_remote_path;
    }

    public void setMedia_remote_path(String media_remote_path) {
        this.media_remote_path = media_remote_path;
    }

    public String getMedia_name() {
        return media_name;
    }

    public void setMedia_name(String media_name) {
        this.media_name = media_name;
    }
}
