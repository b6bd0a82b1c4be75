package com.melsania.videoeditor;

import java.io.File;
import java.util.Comparator;

/**
 * Base class for <code>File</code> comparators.
 */
abstract class FileComparator implements Comparator<File> {
	
	/**
	 * Subclasses report their simple class name, and ReverseComparator wraps it around its
	 * delegate's name.
	 */
	public String toString() {
		return getClass().getSimpleName();
	}
}
