/*
 * Loads the region's transport mode list in the background and delivers it as an array to the
 * callback on the main thread. Modes are parsed from a cached resource and may be enabled by a bit
 * mask. A missing resource gives a single default mode, and any parse failure gives null.
 */
package se.obvonia.android.mobitime.tasks;

import android.os.AsyncTask;

import java.util.Vector;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.android.mobitime.journey.Models.JourneyLineType;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.util.Table;
import se.obvonia.util.ByteArrayInput;

public class FetchTransportationTask extends AsyncTask<Void,Void,JourneyLineType[]> {
    private OnDataLoaded callback;
    private Region region;
    /**
     * Bit mask of enabled modes; zero leaves each mode's parsed enabled state unchanged.
     */
    private long journeyTransportModes;

    public interface OnDataLoaded {
        void onDataLoaded(JourneyLineType[] transportModes);
    }

    public FetchTransportationTask(Region region_p, long journeyTransportModes_p,OnDataLoaded callback_p){
        region = region_p;
        callback = callback_p;
        journeyTransportModes = journeyTransportModes_p;
    }

    @Override
    protected void onPostExecute(JourneyLineType[] transportModes) {
        // callback is called without a null check, so it must be supplied.
        callback.onDataLoaded(transportModes);
    }

    private JourneyLineType getDefaultJLT() {
        JourneyLineType jlt = new JourneyLineType();
        jlt.name = MobiTimeApplication.instance.getString(R.string.tr_16_316);
        jlt.enabled = true;
        return jlt;
    }

    @Override
    protected JourneyLineType[] doInBackground(Void... voids) {
        // Region flag bit 0x400 selects which resource file holds the modes.
        String resource_name = (region.flags & 0x400) != 0 ? "jlt.dat" : "jtm.dat";
        ResourceIdentifier	identifier = ResourceIdentifier.getIdentifier(region.regionId, 0, resource_name);

        try {
            Vector transportationModes = new Table().lines;
            byte[] res =  identifier.getResource();
            if(res != null) {
                long transportModesMask = journeyTransportModes;
                ByteArrayInput bai = new ByteArrayInput(res);
                // Skips a leading packed unsigned value that comes before the counted records.
                bai.readUPacked();
                while (bai.remaining() > 0) {
                    JourneyLineType jlt = new JourneyLineType(bai.readPCountedByteArrayInput());
                    if (transportModesMask != 0l) {
                        // A mode is enabled when it shares any bit with the mask: mask 0b101
                        // enables a mode with mask 0b100 and disables one with 0b010.
                        jlt.enabled = (jlt.mask & transportModesMask) != 0l;
                    }
                    transportationModes.addElement(jlt);
                }
            } else {
                transportationModes.addElement(getDefaultJLT());
            }
            Object jltArray[] = new JourneyLineType[transportationModes.size()];
            transportationModes.copyInto(jltArray);

            return (JourneyLineType[])jltArray;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
