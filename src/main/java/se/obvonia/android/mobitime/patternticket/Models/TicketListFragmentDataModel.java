/*
 * Holds the regions and pattern ticket previews that a ticket list screen shows. Both lists start
 * empty unless the constructor is given other lists.
 */
package se.obvonia.android.mobitime.patternticket.Models;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.mobitime.changeregion.Models.Region;

public class TicketListFragmentDataModel
{
    public List<Region> regions 				= new ArrayList<>();
    public List<PatternTicketPreview> previewList = new ArrayList<>();
    
    
    
    public TicketListFragmentDataModel() {}
    /**
     * Stores the given lists as they are, so null arguments leave the fields null.
     */
    public TicketListFragmentDataModel(List<Region> regions_, List<PatternTicketPreview> previewList_)
    {
        this.regions = regions_;
        this.previewList = previewList_;
    }
}
