/*
 * Play-list entry that adds title, type, thumbnail URL and local path to a DownloadItem and
 * travels between components as a Parcelable, as in the play_list intent extra the player tests
 * build.
 */
package com.obvanex.appcloud.core.appui.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 播放列表项
 */
public class PlayListItem extends DownloadItem implements Parcelable {

	private String title;
	private String type;
	private String thumbUrl;
	private String localPath;

	public PlayListItem(String title, String url, String type, String thumbUrl) {
		super(url);
		this.title = title;
		this.type = type;
		this.thumbUrl = thumbUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Five strings in a fixed order that createFromParcel reads back in the same order;
		// suffix, sizes and status are not written, so a parcelled copy has them unset.
		dest.writeString(title);
		dest.writeString(getUrl());
		dest.writeString(type);
		dest.writeString(thumbUrl);
		dest.writeString(localPath);
	}

	public static final Parcelable.Creator<PlayListItem> CREATOR = new Parcelable.Creator<PlayListItem>() {
		public PlayListItem createFromParcel(Parcel in) {
			// Java evaluates the four reads left to right, matching title, url, type, thumbUrl;
			// localPath is the fifth string and has no constructor slot.
			PlayListItem item = new PlayListItem(in.readString(), in.readString(), in.readString(), in.readString());
			item.localPath = in.readString();
			return item;
		}

		public PlayListItem[] newArray(int size) {
			return new PlayListItem[size];
		}
	};
}
