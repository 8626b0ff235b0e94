/*
 * Recycler row whose text form is the ticket preview it carries. This works for a plain preview or
 * for a shared ticket, whose inner preview is used. Any other data uses the parent's text.
 */
package se.obvonia.android.mobitime.patternticket.Models;

import se.obvonia.android.mobitime.util.datamodels.RecyclerRow;

public class TicketRecyclerRow extends RecyclerRow
{
	public TicketRecyclerRow(int id_, Object data_)
	{
		super(id_, data_);
	}
	public TicketRecyclerRow(int id_, Object data_, int layout_res_id)
	{
		super(id_, data_, layout_res_id);
	}
	
	@Override public String toString()
	{
		PatternTicketPreview preview = null;
		
		if (data instanceof PatternTicketPreview)
		{
			preview = (PatternTicketPreview)data;
		}
		
		// A shared ticket with a null preview leaves preview null, so the parent text is used.
		if (data instanceof SharedTicketPatternTicketPreview)
		{
			preview = ((SharedTicketPatternTicketPreview)data).preview;
		}
		
		if (preview != null)
		{
			return preview.toString();
		}
		
		return super.toString();
	}

}
