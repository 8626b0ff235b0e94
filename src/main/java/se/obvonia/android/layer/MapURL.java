/*
 * Cache key naming a download URI plus a file-cache store and record.
 */
package se.obvonia.android.layer;

public interface MapURL {
	public static final String STORE_BASENAME = "LC";

	String getURI();

	String getRecordStoreName();

	String getRecordName();

	long getValid();

	public boolean equals(Object obj);

	public int hashCode();
}
