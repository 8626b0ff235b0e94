/*
 * A serializable row for a selection list, holding a label, a selected flag and an image string
 * that the two-argument constructor leaves null.
 */
package se.obvonia.android.mobitime.TicketWizards.Models;

import java.io.Serializable;

public class SelectionDataItem implements Serializable {
    public String label;
    public boolean selected;
    public String image;

    public SelectionDataItem(String label, boolean selected) {
        this(label,selected,null);
    }

    public SelectionDataItem(String label, boolean selected,String image) {
        this.label = label;
        this.selected = selected;
        this.image = image;
    }
}
