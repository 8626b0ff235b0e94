/*
 * Plain data holder pairing a JourneyNode with a time text, a link type, two indexes, a
 * JourneyLink and an isLast flag; the constructor sets every field, and all of them stay public
 * and mutable afterwards.
 */
package se.obvonia.android.mobitime.journey.Models;

import se.obvonia.android.mobitime.journey.JourneyNode;

public class JourneyLinkData
{
    public JourneyNode stopArea;
    public String time; 

    public String linkType;
 
    public int index;
    public int markerIndex;
    public JourneyLink link;
 
    public  boolean isLast;
    
    /**
     * The argument order differs from the field order: index comes first here, ahead of stopArea.
     */
    public JourneyLinkData(int index, JourneyNode stopArea, String time, String linkType, int markerIndex, JourneyLink link, boolean isLast)
    {
        this.stopArea     = stopArea;
        this.time         = time;
        this.linkType     = linkType;
        this.index        = index;
        this.markerIndex  = markerIndex;
        this.link         = link;   
        this.isLast       = isLast;
    }
}
