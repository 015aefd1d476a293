package com.raltelio.christmassongsoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. For an asset the uri is the file name inside the playlist's folder;
 * for a remote file or a stream it is the address.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public StreamType source;

    public AudioItem(String title, String uri, String description, StreamType source) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.source = source;
    }

    /**
     * A placeholder that is the same track as no other item, itself included.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == StreamType.ASSET;
    }

    /**
     * True when the uri is a web address, which is then worth showing or sharing with the title.
     */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A remote file can be downloaded into the cache; assets and live streams cannot.
     */
    public boolean isDownloadable() {
        return source == StreamType.REMOTE;
    }

    /**
     * Same uri, title and source. The empty item never counts as the same track.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY
                && uri != null && uri.equals(other.uri)
                && TextUtils.equals(title, other.title) && source == other.source;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String uri = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(title, uri, description, StreamType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
