/*
 * Parses a time slice: a start time read as seconds and stored in milliseconds, then
 * length-prefixed top-level layers until the input ends, each using this slice as its animation
 * clock.
 */
package se.obvonia.android.mobitime.patternticket.Models;

import java.io.IOException;
import java.util.Vector;

import se.obvonia.util.ByteArrayInput;

public class OldPatternTimeSlice {
	public long time;
	public OldPatternLayer[] layers;
	
	public OldPatternTimeSlice() {
		
	}
		
	public OldPatternTimeSlice(ByteArrayInput in) throws IOException {
		time = 1000l * in.readU32();		
		Vector vc = new Vector();
		for(;in.remaining() > 0;) {
			OldPatternLayer l = new OldPatternLayer(this,in.readPCountedByteArrayInput());
			vc.addElement(l);
		}
		layers = new OldPatternLayer[vc.size()];
		vc.copyInto(layers);
	}
}
