/*
 * Holds the metadata of one recording in mutable fields and passes it between components as a
 * Parcelable. writeToParcel and the Parcel constructor read and write the same fields in the same
 * order, and the file path is always written, falling back to the recordings directory plus
 * fileName, so an unparcelled copy always has a non-null file. getSizeText turns the byte count
 * into a short label in 1024-based units.
 */
package com.zenrelix.voicerecorder.audio;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenrelix.voicerecorder.files.FileUtil;

import java.io.File;

/**
 * RecFileData
 * <p>
 * An object class for file metadata
 *
 */

public class RecFileData implements Parcelable {
    String title;
    String fileName;
    String date;
    String duration;
    String extension;
    String folder;
    String cloudId;
    long durationMs;
    String tag;
    boolean starred;
    /**
     * Defaults used when the object is built with the empty constructor; note starts as an empty
     * string, not null.
     */
    boolean selected = false;
    long sizeBytes;
    int position;
    boolean pinned = false;
    String note = "";
    /**
     * May be null on a new object; writeToParcel then writes a derived path instead.
     */
    File file;

    public RecFileData() {
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getNote() {
        return note;
    }

    public String getExtension() {
        return extension;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getCloudId() {
        return cloudId;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return fileName;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Values under 1024 are returned as whole bytes, such as "512B". Larger ones get one decimal
     * in the largest fitting unit; the format uses the default locale, so the decimal separator
     * can be a comma.
     */
    public String getSizeText() {
        long bytes = getSizeBytes();
        long unit = 1024;
        if (bytes < unit) return bytes + "B";
        // The index of the highest set bit divided by 10 picks the unit: 1536 has bit 10 highest,
        // so exp is 1 and the text is "1.5KB"; 5,000,000 has bit 22, so exp is 2 and the text is
        // "4.8MB".
        int exp = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
        return String.format("%.1f%s", (double) bytes / (1L << (10 * exp)), units[exp]);
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getFolder() {
        return folder;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public int getPosition() {
        return position;
    }

    public String getDuration() {
        return duration;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly; booleans are written as bytes
        // 1 or 0.
        dest.writeString(title);
        dest.writeString(fileName);
        dest.writeString(date);
        dest.writeString(duration);
        dest.writeString(extension);
        dest.writeString(folder);
        dest.writeString(cloudId);
        dest.writeLong(durationMs);
        dest.writeString(tag);
        dest.writeByte((byte) (starred ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeLong(sizeBytes);
        dest.writeInt(position);
        dest.writeByte((byte) (pinned ? 1 : 0));
        dest.writeString(note);
        if(file != null) {
            dest.writeString(file.getAbsolutePath());
        } else {
            // Without a file, the path is built from the recordings directory and fileName, so
            // "a.m4a" becomes that directory plus "/a.m4a".
            dest.writeString(FileUtil.getAllRecordingsDirectory() + "/" + fileName);
        }
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    protected RecFileData(Parcel in) {
        // Reads fields in the same order writeToParcel wrote them; any change to one side must be
        // mirrored here.
        title = in.readString();
        fileName = in.readString();
        date = in.readString();
        duration = in.readString();
        extension = in.readString();
        folder = in.readString();
        cloudId = in.readString();
        durationMs = in.readLong();
        tag = in.readString();
        starred = in.readByte() != 0;
        selected = in.readByte() != 0;
        sizeBytes = in.readLong();
        position = in.readInt();
        pinned = in.readByte() != 0;
        note = in.readString();
        // Always builds a File from the written path, so file is non-null after unparcelling.
        file = new File(in.readString());
    }

    /**
     * Parcelable requires this static field named CREATOR to rebuild instances and arrays.
     */
    public static final Creator<RecFileData> CREATOR = new Creator<RecFileData>() {
        @Override
        public RecFileData createFromParcel(Parcel in) {
            return new RecFileData(in);
        }

        @Override
        public RecFileData[] newArray(int size) {
            return new RecFileData[size];
        }
    };

    public void setFile(File file) {
        this.file = file;
    }
}
