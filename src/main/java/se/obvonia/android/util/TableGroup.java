/*
 * Holds a label and a Vector of children, with no behavior.
 */
package se.obvonia.android.util;

import java.util.Vector;

public class TableGroup
{
	public String label;
	public Vector children;
}
