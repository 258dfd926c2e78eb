package net.mivorio.dev459376.app637018;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist folder), a raw
 * resource name, a local file path or a remote URL, as the type says.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track; the names are the values of the track type arrays in the resources.
     */
    public enum Type {
        ASSET,
        RAW_RESOURCE,
        LOCAL_FILE,
        REMOTE_FILE,
        LIVE_STREAM,
        PODCAST_FEED;

        public boolean isStream() {
            return this == LIVE_STREAM;
        }
    }

    public static class Builder {
        public Type type;
        public String file;
        public String title;
        public String artist;
        public String album;
        public String year;
        public String dateText;
        public int duration;
        public String description;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    private static final AudioItem EMPTY = new AudioItem(new Builder());

    public final Type type;
    public final String uri;
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String dateText;
    /**
     * In seconds; 0 when unknown.
     */
    public final int duration;
    public final String description;

    AudioItem(Builder builder) {
        type = builder.type;
        uri = builder.file;
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        dateText = builder.dateText;
        duration = builder.duration;
        description = builder.description;
    }

    /**
     * An item that is the same as no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /**
     * Whether both name the same track: the same type and uri.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRawResource() {
        return type == Type.RAW_RESOURCE;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isLiveStream() {
        return type == Type.LIVE_STREAM;
    }

    public boolean isRemote() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM || type == Type.PODCAST_FEED;
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type != null ? type.name() : null);
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(dateText);
        out.writeInt(duration);
        out.writeString(description);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            String typeName = in.readString();
            builder.type = typeName != null ? Type.valueOf(typeName) : null;
            builder.file = in.readString();
            builder.title = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            builder.dateText = in.readString();
            builder.duration = in.readInt();
            builder.description = in.readString();
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
