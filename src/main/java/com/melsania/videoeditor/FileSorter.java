package com.melsania.videoeditor;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares two <code>File</code>s by their last-modified time, oldest first.
 */
class FileSorter extends FileComparator implements Serializable {

	/** Newest first, the order in which MediaUtils lists each folder. */
	public static final Comparator<File> fileOrder = new ReverseComparator(new FileSorter());

	@Override
	public int compare(File file1, File file2) {
		return Long.compare(file1.lastModified(), file2.lastModified());
	}
}
