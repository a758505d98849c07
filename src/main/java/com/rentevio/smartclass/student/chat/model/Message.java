/*
 * Holds one chat message as the chat library's model: sender, text, creation time, an optional
 * image or document attachment, the conversation partner, transfer ids, a read flag and a progress
 * value. Identity rests on id alone, which both equals and hashCode use, so two instances with the
 * same id count as one message in sets, maps and list lookups. The image URL given to the library
 * comes from the nested Image. A progress equal to ERROR_PROGRESS marks a failed transfer, which
 * the image view holders show as an error icon.
 */
package com.rentevio.smartclass.student.chat.model;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.rentevio.ik.fm.FileUtil;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.io.File;
import java.util.Date;

public class Message implements IMessage, MessageContentType.Image, MessageContentType {
    /**
     * Sentinel progress value for a failed transfer; the image holders compare getProgress against
     * it to choose the error icon.
     */
    public static final int ERROR_PROGRESS = -1;

    private String id;
    private String text;
    private Date createdAt;
    private User user;
    private Image image;
    private Document document;
    private User talkWith;
    private String downloadId;
    private String uploadId;

    private boolean readFlag;

    /**
     * -1 表示出错状态
     */
    private int progress;

    public Message(@NonNull String id, @NonNull User user, String text) {
        // Stamps the message with the current time at construction.
        this(id, user, text, new Date());
    }

    public Message(@NonNull String id, @NonNull User user, String text, @NonNull Date createdAt) {
        this.id = id;
        this.text = text;
        this.user = user;
        this.createdAt = createdAt;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Message) {
            return ((Message) obj).id.equals(this.id);
        }
        // Non-Message arguments fall back to Object identity comparison, which is always false
        // here for a non-Message.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public String getImageUrl() {
        // Null when no image has been set.
        return image == null ? null : image.url;
    }

    public String getStatus() {
        // Returns the same fixed string whatever the transfer, progress or read state.
        return "Sent";
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public static class Image {
        private String url;

        public Image(@NonNull String url) {
            this.url = url;
        }
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }

    public static class Document {
        private String url;
        private String name;
        private int icon;
        private long size;
        /**
         * Local copy of the document; null until setCache is called.
         */
        private File cache;

        public Document(@NonNull String url, long size) {
            this.url = url;
            this.size = size;
            // The display name is the URL's last path segment, e.g. a URL ending in
            // /files/notes.pdf gives notes.pdf, whose suffix then selects the icon.
            name = Uri.parse(url).getLastPathSegment();
            icon = FileUtil.getMIMETypeIcon(FileUtil.getFileSuffix(name));
        }

        public int getIcon() {
            return icon;
        }

        public String getUrl() {
            return url;
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }

        public void setCache(File cache) {
            this.cache = cache;
        }

        public File getCache() {
            return cache;
        }
    }

    public void setTalkWith(User talkWith) {
        this.talkWith = talkWith;
    }

    public User getTalkWith() {
        return talkWith;
    }

    /**
     * readFlag starts false, so every new message counts as unread until this is called; nothing
     * resets it.
     */
    public void setMarkRead() {
        this.readFlag = true;
    }

    public boolean isUnread() {
        return !readFlag;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return this.progress;
    }
}
