/*
 * Draws each LayerPoint cluster item as a map marker with one shared icon built from a bitmap and
 * a common alpha, and gives one selected point a stronger alpha and, unless names are hidden, a
 * title and an open info window. setSelected records which point is chosen. The matching Marker is
 * only captured later, in onClusterItemRendered, when the cluster library renders that item.
 * selectedMarkerIsDirty tells the render step that the stored marker no longer belongs to the
 * selection and must be replaced. With renderOnlySelected set, every item other than the selected
 * one is created hidden.
 */
package se.obvonia.android.mobitime.stoparea.Helpers;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import se.obvonia.android.mobitime.map.LayerPoint;

/**
 * Renders a map marker as a LayerPoint Marker
 */
public class LayerPointRenderer extends DefaultClusterRenderer<LayerPoint> {

    private final Bitmap     regionDrawable;
    private       LayerPoint selected;

    // To check if we are rendering the selected marker
    private Marker selectedMarker;
    /**
     * True while selectedMarker is stale, so the next render of the selected item replaces it.
     */
    private boolean selectedMarkerIsDirty;

    /**
     * Normal marker alpha on the 0–1 scale; StopAreaHelper passes its 0–255 value divided by 255.
     */
    private float   alpha;
    private boolean dontShowNames;

    private boolean renderOnlySelected;

    private BitmapDescriptor descriptor;

    public LayerPointRenderer(Context context, GoogleMap map, ClusterManager clusterManager, Bitmap regionDrawable, float alpha, boolean dontShowNames, boolean renderOnlySelected) {
        super(context, map, clusterManager);

        this.regionDrawable = regionDrawable;
        this.alpha = alpha;
        this.dontShowNames = dontShowNames;
        this.renderOnlySelected = renderOnlySelected;

        // With an already recycled bitmap, descriptor stays null and markers are given a null
        // icon.
        if(!regionDrawable.isRecycled()) {
            this.descriptor = BitmapDescriptorFactory.fromBitmap(regionDrawable);
        }
    }

    public LayerPointRenderer(Context context, GoogleMap map, ClusterManager clusterManager, Bitmap regionDrawable, float alpha, boolean dontShowNames) {
        this(context, map, clusterManager, regionDrawable, alpha, dontShowNames, false);
    }

    public void setSelected(LayerPoint selected) {

        if(selected != null && this.selected != null) {
            // Switching to a different point marks the stored marker stale and fades it back to
            // the normal alpha at once. Reselecting the same point, or selecting when nothing was
            // selected, leaves the flag false.
            selectedMarkerIsDirty = !selected.equals(this.selected);
            // Dont draw the selected marker with selected style, we will do this later when we have found the marker
            if(selectedMarkerIsDirty) {
                if(selectedMarker != null) {
                    selectedMarker.setAlpha(alpha);
                }
            }
        } else {
            selectedMarkerIsDirty = false;
        }

        // Deselect, set the old marker back to normal
        if(selected == null && this.selectedMarker != null) {
            this.selectedMarker.setAlpha(this.alpha);
            this.selectedMarker = null;
        }

        this.selected = selected;
    }


    @Override
    protected void onBeforeClusterItemRendered(LayerPoint item, MarkerOptions markerOptions) {
        float alpha = this.alpha;
        // The selected item is forced visible even in renderOnlySelected mode, and the local alpha
        // switches to the highlight value.
        if(this.selected != null && this.selected.equals(item)) {
            markerOptions.visible(true);
            alpha = getSelectedMarkerAlpha();
        } else if(renderOnlySelected) {
            markerOptions.visible(false);
        }

        markerOptions.icon(descriptor).alpha(alpha);

        if(!dontShowNames)
            markerOptions.title(item.name);

    }

    @Override
    protected void onClusterItemRendered(LayerPoint clusterItem, Marker marker) {
        // Captures the marker only when none is held or the held one is stale. This way the first
        // render of a newly selected item stores its marker and opens its info window.
        if((this.selectedMarker == null || this.selectedMarkerIsDirty) && clusterItem.equals(this.selected)) {
            this.selectedMarker = marker;
            this.selectedMarkerIsDirty = false;
            if(!dontShowNames)
                this.selectedMarker.showInfoWindow();
        }

        super.onClusterItemRendered(clusterItem, marker);
    }

    public LayerPoint getSelected() {
        return selected;
    }

    public Marker getSelectedMarker() {
        return this.selectedMarker;
    }

    /**
     * Storing a marker, even null, also marks it stale, so the next render of the selected item
     * may overwrite it.
     */
    public void setSelectedMarker(Marker selectedMarker) {
        this.selectedMarker = selectedMarker;
        this.selectedMarkerIsDirty = true;
    }

    /**
     * Get the highlighted marker's alpha value.
     */
    public float getSelectedMarkerAlpha() {
        // About 0.784 on the 0–1 marker scale, which is 200 on the 0–255 scale StopAreaHelper
        // takes.
        return 200f / 255f;
    }
}
