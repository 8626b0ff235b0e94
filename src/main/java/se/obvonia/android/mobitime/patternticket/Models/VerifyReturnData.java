/*
 * Groups a verification result with the local preview and list position it applies to.
 */
package se.obvonia.android.mobitime.patternticket.Models;

public class VerifyReturnData
{
	public TicketVerify verify;
	public PatternTicketPreview localPreview;
	public Integer localListIndex;
	
	public VerifyReturnData() {}
}
