package se.obvonia.customui.listrows;

import android.view.View;

/**
 * Representation of a row in our ListView.
 */
public interface Row {
    /**
     * convertView is null or a recycled view to rebind; the view to display is returned.
     */
    View getView(boolean isSelected, View convertView, int position);

    int getViewType();

    Object getData();

    boolean isEnabled();
}
