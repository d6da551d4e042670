/*
 * Describes one photo or video by its ID, URI, folder, date, size and extension. Width, height
 * and, for videos, a thumbnail path are filled in on first request and then kept. Sizes are
 * measured from the image file itself or, for a video, from its generated thumbnail, so getWidth()
 * and getHeight() may first write a thumbnail into the media cache. resize() swaps the URI for a
 * compressed copy and clears the measured sizes. The entity travels either by Java serialization,
 * which carries the URI as a string, or as a Parcelable, which writes a presence flag before each
 * nullable number or enum.
 */
package kr.pelvara.common.photo;

import static java.util.Objects.requireNonNull;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore.Video;
import android.util.Size;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

import kr.pelvara.common.util.FileUtilsKt;
import kr.pelvara.common.util.MediaFileCache;
import kr.pelvara.common.util.MediaSizes;

/**
 * 사진 또는 비디오를 나타낸다.
 */
public final class MediaEntity implements Serializable, Comparable<MediaEntity>, Parcelable {
    private final Long mId;
    /**
     * Uri is not Serializable: writeObject and readObject carry it as its string form.
     */
    private transient Uri mUri;
    /**
     * Filled lazily by getThumbPath() for videos; stays null for images, which never get a
     * thumbnail.
     */
    private String mThumbPath;
    private Long mDuration;
    private final Long mDate;
    private final String mExt;
    /**
     * 미디어의 상위에 위치한 폴더 식별자
     */
    private final String mFolderId;
    /**
     * 미디어의 상위에 위치한 폴더 이름
     */
    private final String mFolderName;
    /**
     * 미디어의 형식 (사진 또는 비디오)
     */
    private final MediaType mType;
    /**
     * 미디어의 크기
     */
    private final Long mSize;
    /**
     * 사진 또는 비디오 크기
     */
    private Integer mWidth;
    /**
     * mWidth and mHeight stay null until getWidth() or getHeight() measures them, and resize()
     * sets them back to null.
     */
    private Integer mHeight;

    /**
     * 지정된 이미지 또는 비디오 파일을 나타내는 {@link MediaEntity} 객체를 생성한다.
     *
     * @param uri 미디어의 URI
     */
    public MediaEntity(Long id, Uri uri, String thumbPath, Long duration, Long date,
                       String ext, String folderId, String folderName,
                       MediaType type, Long size, Integer width, Integer height) {
        mId = id;
        mUri = uri;
        mThumbPath = thumbPath;
        mDuration = duration;
        mDate = date;
        mExt = ext;
        mFolderId = folderId;
        mFolderName = folderName;
        mType = type;
        mSize = size;
        mWidth = width;
        mHeight = height;
    }

    @Override
    public int compareTo(MediaEntity o) {
        // Orders by date in thousandths, newest first. With this.mDate 5000 and o.mDate 9000 the
        // result is 9 - 5 = 4, so this sorts after o. Dates in the same thousand, such as 5100 and
        // 5900, compare equal, and both dates must be non-null.
        return (int) (o.mDate / 1000 - mDate / 1000);
    }

    public Long getDuration() {
        return mDuration;
    }

    public File getFile() {
        return FileUtilsKt.uriToFile(mUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFolderId() {
        return mFolderId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaEntity)) {
            return false;
        }
        MediaEntity other = (MediaEntity) o;
        // Every field takes part, including the lazily filled thumbnail path and sizes, so an
        // entity that has measured itself no longer equals an otherwise identical copy that has
        // not.
        return Objects.equals(mId, other.mId)
                && Objects.equals(mUri, other.mUri)
                && Objects.equals(mThumbPath, other.mThumbPath)
                && Objects.equals(mDuration, other.mDuration)
                && Objects.equals(mDate, other.mDate)
                && Objects.equals(mExt, other.mExt)
                && Objects.equals(mFolderId, other.mFolderId)
                && Objects.equals(mFolderName, other.mFolderName)
                && mType == other.mType
                && Objects.equals(mSize, other.mSize)
                && Objects.equals(mWidth, other.mWidth)
                && Objects.equals(mHeight, other.mHeight);
    }

    public String getFolderName() {
        return mFolderName;
    }

    /**
     * 이미지 또는 비디오인지 여부를 반환한다.
     *
     * @return 미디어 파일이면 {@code true}
     */
    public boolean isMedia() {
        // MediaType has only IMAGE and VIDEO, so this is false only when mType is null.
        return mType == MediaType.IMAGE || mType == MediaType.VIDEO;
    }

    /**
     * 첨부 파일의 세로 길이를 픽셀 단위로 반환한다.
     *
     * @return 이미지 또는 비디오의 높이
     */
    public int getHeight() {
        if (mHeight == null) {
            // Images are measured from their own file and videos from their thumbnail, which
            // getThumbPath() may create first. The pair's second value is the height, and only
            // mHeight is cached, so getWidth() measures again.
            mHeight = MediaSizes.measure(isImage() ? getPath() : getThumbPath()).second;
        }
        return mHeight;
    }

    @Override
    public int hashCode() {
        int result = mId == null ? 0 : mId.hashCode();
        // Only mUri is hashed without a null check, so hashing requires a URI; the other fields
        // contribute 0 when null. As in equals, the lazily filled fields change the hash once they
        // are set.
        result = result * 31 + mUri.hashCode();
        result = result * 31 + (mThumbPath == null ? 0 : mThumbPath.hashCode());
        result = result * 31 + (mDuration == null ? 0 : mDuration.hashCode());
        result = result * 31 + (mDate == null ? 0 : mDate.hashCode());
        result = result * 31 + (mExt == null ? 0 : mExt.hashCode());
        result = result * 31 + (mFolderId == null ? 0 : mFolderId.hashCode());
        result = result * 31 + (mFolderName == null ? 0 : mFolderName.hashCode());
        result = result * 31 + (mType == null ? 0 : mType.hashCode());
        result = result * 31 + (mSize == null ? 0 : mSize.hashCode());
        result = result * 31 + (mWidth == null ? 0 : mWidth.hashCode());
        result = result * 31 + (mHeight == null ? 0 : mHeight.hashCode());
        return result;
    }

    public String getPath() {
        // Throws NullPointerException when the URI has no path component.
        return requireNonNull(mUri.getPath());
    }

    public Long getSize() {
        return mSize;
    }

    public File getThumbFile() {
        return new File(getThumbPath());
    }

    public String getThumbPath() {
        if (isImage()) {
            // Images are shown from their own file, so asking for an image's thumbnail is treated
            // as a caller error.
            throw new RuntimeException("이미지의 경우 썸네일이 필요없습니다.");
        }
        if (mThumbPath == null) {
            // The cache file is named before the thumbnail exists. Each failed attempt below still
            // returns this path, where no bitmap was saved, and leaves mThumbPath null, so the
            // next call tries again with a new cache file.
            File thumbnail = MediaFileCache.newCacheFileByExt("png");
            Bitmap bitmap;
            try {
                // From Android Q the File overload is used, which reports failure by throwing; the
                // older path-based overload returns null instead, hence the two failure checks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(getFile(), new Size(1024, 1024), null);
                } else {
                    bitmap = ThumbnailUtils.createVideoThumbnail(FileUtilsKt.uriToFile(mUri).getPath(), Video.Thumbnails.MINI_KIND);
                    if (bitmap == null) {
                        return thumbnail.getAbsolutePath();
                    }
                }
            } catch (Exception e) {
                return thumbnail.getAbsolutePath();
            }
            // The path is cached only after the bitmap has been saved, so later calls skip
            // decoding the video.
            MediaFileCache.saveBitmap(bitmap, thumbnail, 100);
            mThumbPath = thumbnail.getAbsolutePath();
        }
        return mThumbPath;
    }

    /**
     * 미디어의 URI를 반환한다.
     */
    public Uri getUri() {
        return mUri;
    }

    /**
     * 첨부 파일의 가로 길이를 픽셀 단위로 반환한다.
     *
     * @return 이미지 또는 비디오의 너비
     */
    public int getWidth() {
        if (mWidth == null) {
            mWidth = MediaSizes.measure(isImage() ? getPath() : getThumbPath()).first;
        }
        return mWidth;
    }

    /**
     * 첨부 파일이 GIF 애니메이션인지 여부를 반환한다.
     *
     * @return GIF 애니메이션이면 {@code true}
     */
    public boolean isGif() {
        // Exact, case-sensitive match: an extension of "GIF" or null gives false.
        return "gif".equals(mExt);
    }

    /**
     * 첨부 파일이 이미지인지 여부를 반환한다.
     *
     * @return 이미지이면 {@code true}
     */
    public boolean isImage() {
        return mType == MediaType.IMAGE;
    }

    public boolean isVideo() {
        return mType == MediaType.VIDEO;
    }

    /**
     * 이미지 파일의 크기를 조정하고, URI를 조정된 파일로 바꾼다.
     *
     * @return 이 인스턴스
     */
    public MediaEntity resize() {
        // The compressed file replaces the URI, so later getPath(), getFile() and parceling refer
        // to the resized copy; the sizes measured from the original are forgotten with it.
        File resizedImageFile = MediaFileCache.compressImage(new File(getPath()));
        Uri resizedUri = Uri.fromFile(resizedImageFile);
        mUri = resizedUri;
        mWidth = null;
        mHeight = null;
        return this;
    }

    @Override
    public String toString() {
        return "MediaEntity(id=" + mId + ", uri=" + mUri + ", thumbPath=" + mThumbPath + ", duration=" + mDuration + ", date=" + mDate +
                ", ext=" + mExt + ", folderId=" + mFolderId + ", folderName=" + mFolderName + ", type=" + mType + ", size=" + mSize +
                ", width=" + mWidth + ", height=" + mHeight + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each nullable Long, Integer or enum is written as a 0 flag, or as a 1 flag followed by
        // its value; strings and the Uri are written directly. CREATOR reads in exactly this
        // order, so any change here must be mirrored there.
        if (mId == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeLong(mId);
        }
        dest.writeParcelable(mUri, flags);
        dest.writeString(mThumbPath);
        if (mDuration == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeLong(mDuration);
        }
        if (mDate == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeLong(mDate);
        }
        dest.writeString(mExt);
        dest.writeString(mFolderId);
        dest.writeString(mFolderName);
        if (mType == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            // The enum travels by name and is restored with valueOf, so a parcel carrying a
            // renamed constant's old name fails to read.
            dest.writeString(mType.name());
        }
        if (mSize == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeLong(mSize);
        }
        if (mWidth == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeInt(mWidth);
        }
        if (mHeight == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeInt(mHeight);
        }
    }

    /**
     * The URI string follows the default fields, so readObject must read it right after
     * defaultReadObject; a null URI is written as null and comes back null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(mUri == null ? null : mUri.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String uri = (String) in.readObject();
        mUri = uri == null ? null : Uri.parse(uri);
    }

    public enum MediaType {
        IMAGE, VIDEO
    }

    public static final Creator<MediaEntity> CREATOR = new Creator<MediaEntity>() {
        @Override
        public MediaEntity createFromParcel(Parcel source) {
            // Java evaluates these arguments left to right, so each flag is read just before its
            // value and the reads follow writeToParcel's order: id, uri, thumbPath, duration,
            // date, ext, folderId, folderName, type, size, width, height.
            return new MediaEntity(source.readInt() == 0 ? null : source.readLong(),
                    source.readParcelable(MediaEntity.class.getClassLoader()), source.readString(),
                    source.readInt() == 0 ? null : source.readLong(), source.readInt() == 0 ? null : source.readLong(), source.readString(),
                    source.readString(), source.readString(), source.readInt() == 0 ? null : MediaType.valueOf(source.readString()),
                    source.readInt() == 0 ? null : source.readLong(), source.readInt() == 0 ? null : source.readInt(),
                    source.readInt() == 0 ? null : source.readInt());
        }

        @Override
        public MediaEntity[] newArray(int size) {
            return new MediaEntity[size];
        }
    };
}
