/*
 * A transit line within a journey, with name, number, operator, type, direction and attached
 * notes. It is decoded either from a positional byte stream or from a keyed protocol-buffer
 * message. getLineString and toString build display text from the type, name and direction.
 */
package se.obvonia.android.mobitime.journey;

import java.io.Serializable;

import se.obvonia.android.mobitime.Deviations.Models.Deviation;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.timetable.Models.Old.Note;
import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ProtocolBufferInput;

public class JourneyLine implements Serializable {
	public String name;
	public String no;
	public String trip_no;
	public String train_no;
	public String operator_id;
	public String operator_name;
	public String towards;
	public String type_id;
	public String type_name;
	public Note[] notes;

	public Deviation.Image type_image;

	private static final int KEY_NAME = 1;
	private static final int KEY_NO = 2;
	private static final int KEY_TRIP_NO = 3;
	private static final int KEY_TRAIN_NO = 4;
	private static final int KEY_OPERATOR_ID = 5;
	private static final int KEY_OPERATOR_NAME = 6;
	private static final int KEY_TYPE_ID = 7;
	private static final int KEY_TYPE_NAME = 8;
	private static final int KEY_TOWARDS = 9;
	private static final int KEY_NOTES = 10;
	private static final int KEY_TYPE_IMAGE = 17;

	public JourneyLine() {
	}

	/**
	 * Builds a hand-filled line named "1" towards Huskvarna with no type, operator or notes.
	 */
	public static JourneyLine getFakeJourneyLine() {

		JourneyLine journeyLine = new JourneyLine();
		journeyLine.name = "1";
		journeyLine.towards = "Huskvarna";
		journeyLine.no = "1";

		return journeyLine;
	}

	/**
	 * Fields are read by position, so the order of these reads must match the stream; only name,
	 * type id, direction, type name and notes are filled.
	 */
	public JourneyLine(ByteArrayInput bai) {
		name = bai.readString();
		type_id = bai.readPCountedString();
		towards = bai.readString();
		type_name = bai.readString();
		ByteArrayInput notesStream = bai.readPCountedByteArrayInput();
		// notes stays null when the stream has no notes block.
		if (notesStream != null)
			notes = JourneyLink.readNotes(notesStream);
	}

	public JourneyLine(ProtocolBufferInput pbi) {
		name = pbi.getString(KEY_NAME);
		no = pbi.getString(KEY_NO);
		trip_no = pbi.getString(KEY_TRIP_NO);
		train_no = pbi.getString(KEY_TRAIN_NO);
		operator_id = pbi.getString(KEY_OPERATOR_ID);
		operator_name = pbi.getString(KEY_OPERATOR_NAME);
		type_id = pbi.getString(KEY_TYPE_ID);
		type_name = pbi.getString(KEY_TYPE_NAME);
		towards = pbi.getString(KEY_TOWARDS);

		ProtocolBufferInput[] b_notes = pbi.getProtocolBufferInputArray(KEY_NOTES);
		// A missing notes key leaves notes null rather than an empty array.
		if (b_notes != null) {
			notes = new Note[b_notes.length];
			for (int i=0; i<b_notes.length; ++i)
				notes[i] = new Note(b_notes[i]);
		}

		ProtocolBufferInput pbInput = pbi.getProtocolBufferInput(KEY_TYPE_IMAGE);
		if( pbInput != null) {
			type_image = new Deviation.Image(pbInput);
		}
	}

	/**
	 * True only when type_id is the string "0"; type_id must not be null here.
	 */
	public boolean isWalkingLink() {
        return type_id.equals(Integer.toString(0));
	}

	/**
	 * For type_name "Bus", name "4" and towards "Huskvarna" this gives "Bus 4", a space, the
	 * translated string tr_16_215, a space and "Huskvarna"; without type_name it starts with the
	 * name alone, and without towards it ends after the name.
	 */
	public String getLineString()   {
		String Current = ( type_name != null ) 
				? (type_name + " " + name)
				: (name);
		
		Current = ( towards != null )
				? ( Current + " " + MobiTimeApplication.instance.getString(R.string.tr_16_215) + " " + towards ) 
				: ( Current );

		return Current;
	}

	/**
	 * Gives "1 Huskvarna" for the fake line, or just the name when there is no direction; a null
	 * name appears as "null".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(name);
		if( towards != null ) {
			sb.append(' ').append(towards);
		}
		return sb.toString();
	}
}
