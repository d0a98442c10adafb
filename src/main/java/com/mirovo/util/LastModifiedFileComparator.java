package com.mirovo.util;

import java.io.File;
import java.util.Comparator;

public class LastModifiedFileComparator {
	// Oldest first, so the newest file is the last one after sorting.
	public static final Comparator<File> LASTMODIFIED_COMPARATOR = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			long diff = f1.lastModified() - f2.lastModified();
			return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
		}
	};
}
