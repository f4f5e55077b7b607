package me.twig.twigme.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The value an upload widget keeps in offline mode: its files plus where to upload them once the
 * sync service runs. Written by UploadFileWidget.getFileWidgetData.
 */
public class FileUploadOfflineFilesModel {

    @SerializedName("upload_file_element_with_offline_upload_files")
    private List<FileDetails> uploadFileElementWithOfflineUploadFiles;

    @SerializedName("upload_Url")
    private String uploadUrl;

    @SerializedName("upload_url_method")
    private String uploadUrlMethod;

    public List<FileDetails> getUploadFileElementWithOfflineUploadFiles() {
        return uploadFileElementWithOfflineUploadFiles;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getUploadUrlMethod() {
        return uploadUrlMethod;
    }

    /**
     * One file. media is a "file:///" path while media_local is true, else the uploaded file url or
     * base64 data. Size and compressed flag are kept as strings.
     */
    public static class FileDetails {

        @SerializedName("media_name")
        private String mediaName;

        @SerializedName("media_type")
        private String mediaType;

        @SerializedName("media_ext")
        private String mediaExt;

        @SerializedName("media_size")
        private String mediaSize;

        @SerializedName("media_compressed")
        private String mediaCompressed;

        @SerializedName("media")
        private String media;

        @SerializedName("media_local")
        private boolean mediaLocal;

        public String getMediaName() {
            return mediaName;
        }

        public String getMediaType() {
            return mediaType;
        }

        public String getMediaExt() {
            return mediaExt;
        }

        public String getMediaSize() {
            return mediaSize;
        }

        public String getMediaCompressed() {
            return mediaCompressed;
        }

        public String getMedia() {
            return media;
        }

        public void setMedia(String media) {
            this.media = media;
        }

        public boolean isMediaLocal() {
            return mediaLocal;
        }
    }
}
