package com.melsania.videoeditor;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * Reverses the result of comparing two <code>File</code>s.
 */
class ReverseComparator extends FileComparator implements Serializable {

	/** The comparator to reverse. */
	private final Comparator<File> delegate;

	/**
	 * Constructs a Reverse comparator.
	 *
	 * @param delegate the comparator to reverse
	 * @throws IllegalArgumentException if the delegate is null
	 */
	public ReverseComparator(final Comparator<File> delegate) {
		// Rejecting null here means compare never has to check the delegate.
		if (delegate == null) {
			throw new IllegalArgumentException("Delegate comparator is missing");
		}
		// Serializing this object also requires the delegate to be Serializable, or writeObject
		// throws NotSerializableException.
		this.delegate = delegate;
	}

	/**
	 * Reverses the result of comparing two <code>File</code> instances.
	 *
	 * @param file1 the first file to compare
	 * @param file2 the second file to compare
	 * @return the reversed result of comparing two <code>File</code> instances
	 */
	public int compareFiles(File file1, File file2) {
		// Swaps the arguments instead of negating the result, which stays correct when the
		// delegate returns Integer.MIN_VALUE, since negating that overflows back to itself.
		return delegate.compare(file2, file1);
	}

	@Override
	public int compare(File file1, File file2) {
		return compareFiles(file1, file2);
	}

	/**
	 * Returns the <code>String</code> representation of this objects.
	 *
	 * @return The string representation
	 */
	@Override
	public String toString() {
		// For example, "ReverseComparator[" followed by the delegate's text and "]".
		return super.toString() + "[" + delegate.toString() + "]";
	}
}
