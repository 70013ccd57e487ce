/*
 * Immutable record for one installed application: its label, icon, APK size in bytes, package name
 * and APK file. Values are fixed by the constructor, since no setters exist, and MainActivity
 * builds one per installed app for the list adapter.
 */
package com.jallenia.apk_share;

import android.graphics.drawable.Drawable;

import java.io.File;

public class GetAPK {

	private String name;
	private Drawable icon;
	private long size;
	private String packagename;
	private File file;

	public GetAPK(String name, Drawable icon, long size, String packagename, File file) {
		this.name = name;
		this.icon = icon;
		this.size = size;
		this.packagename = packagename;
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public Drawable getIcon() {
		return icon;
	}

	public long getSize() {
		return size;
	}

	public String getPackagename() {
		return packagename;
	}

	public File getFile() {
		return file;
	}
}
