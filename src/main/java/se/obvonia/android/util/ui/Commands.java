/*
 * Holds no members, and the private constructor blocks instantiation from outside.
 */
package se.obvonia.android.util.ui;

public class Commands {

    private Commands() {}
}
