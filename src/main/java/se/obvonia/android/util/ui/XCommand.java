/*
 * A command whose label is a string resource, resolved through the application instance each time
 * a label is asked for.
 */
package se.obvonia.android.util.ui;

import se.obvonia.android.mobitime.main.MobiTimeApplication;

public class XCommand extends Command {
    public int resource;
    @Override
    public String getLabel() {
        return MobiTimeApplication.instance.getString( resource );
    }

    @Override
    public String getLongLabel() {
        return getLabel();
    }

    /**
     * The label text passed to the superclass stays empty; getLabel reads the resource id instead.
     */
    public XCommand( int label, int aPriority, int aType ) {
        super( "", aPriority, aType );
        resource = label;
    }

}
