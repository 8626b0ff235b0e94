/*
 * Tracks how many of each journey price a traveller has picked and turns that selection into
 * totals, display strings and request data. The public prices array and the private count array
 * are parallel: count[i] is the chosen quantity of prices[i], and count is only reallocated at its
 * original length. A cart is usually filled from a list of RegionJourneyTicketCode through init,
 * changed through the quantity methods, and turned back into codes with addToList. The static
 * writeToPB and toGetParameter then encode such a list as protocol buffer fields or a query
 * string. The price total is multiplied by ticketCount.
 */
package se.obvonia.android.mobitime.journey;

import java.io.Serializable;
import java.util.List;

import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.android.mobitime.payment.PriceIndexCount;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class JourneyPriceCart implements Serializable
{
    public JourneyPrice[] prices;
    private int[] count;
    public int ticketCount;

    public JourneyPriceCart(JourneyPrice[] prices)
    {
        // A null price array becomes an empty one, so later loops over prices and count work
        // without null checks.
        if (prices == null)
            prices = new JourneyPrice[0];
        this.prices = prices;
        this.count = new int[prices.length];
        this.ticketCount = 1;
    }
	public JourneyPriceCart(JourneyPrice[] prices, int ticketCount)
    {
        if (prices == null)
            prices = new JourneyPrice[0];
        this.prices = prices;
        this.count = new int[prices.length];
        this.ticketCount = ticketCount;
    }
	public void increase(int index)
	{
		++count[index];
	}
	public void decrease(int index)
	{
		// Quantities never drop below zero, but an index outside the array still throws.
		if(--count[index] < 0)
			count[index] = 0;
	}
    public int getPriceCount()
    {
    	if(prices!=null){
    	return this.prices.length;
    	}
    	return 0;
    }
    public void addToCart(JourneyPrice jp)
    {
    	// The cart is matched by price type, and the first price with an equal type is
    	// incremented; an unmatched or untyped price is ignored.
    	if(jp==null||prices==null)return;
    	for(int i=0;i<prices.length;i++)
    	{
    		if(jp.type!=null && jp.type.equals(prices[i].type))
    		{
    			increase(i);
    			return;
    		}
    	}
    }
    public void init(List<RegionJourneyTicketCode> resCodes)
    {
       init(resCodes,true);
    }
    public void init(List<RegionJourneyTicketCode> resCodes,boolean addDefault)
    {
    	initWithoutAddDefault(resCodes);
        // The default fills price 0 with one ticket only when nothing was restored; with no
        // prices, setQuantity ignores the index.
        if((addDefault == true) && getTotalCount()==0)
        	this.setQuantity(0, 1);
    }
    public void initWithoutAddDefault(List<RegionJourneyTicketCode> resCodes)
    {
        // Codes are read from last to first. A code with a ticket code fills the first price of
        // that type whose count is still zero, so two codes of one type fill two price entries of
        // that type, and a code with no free match is dropped. A code without a ticket code uses
        // its stored index and overwrites that entry; an index outside the array is ignored.
        if(resCodes != null)
            for(int i=resCodes.size()-1;i>=0;--i)
            {
                RegionJourneyTicketCode resCode = resCodes.get(i);
                if(resCode != null)
                {
                    if(resCode.ticketcode != null)
                    {
                        for(int j=0; j<prices.length; ++j)
                        {
                            if(count[j] == 0 && XUtils.equals(resCode.ticketcode, prices[j].type))
                            {
                                setQuantity(j, resCode.quanity);
                                break;
                            }
                        }
                    }
                    else
                        setQuantity(resCode.index, resCode.quanity);
                }
            }
    }
    public void cap(int ticketLimit)
    {
        // Each pass recomputes the excess, so reductions run from the last price towards the
        // first. Example: counts [2,3] with limit 3 give excess 2, the last price drops to 1 and
        // the loop stops, leaving [2,1].
        for(int i=prices.length-1;i>=0;--i)
        {
            //reduce quantities from the last price until the total is within the limit
            int remove = getTotalCount()-ticketLimit;
            int count = getQuantity(i);
            if(remove<=0)break;
            if(count>=remove)
            {
                setQuantity(i,count-remove);
            }
            else setQuantity(i,0);
        }
    }
    public void normalize()
    {
        boolean foundOne=false;
        // Only the first chosen price survives, set to one, and every other count becomes zero;
        // for example [0,3,2] becomes [0,1,0].
        for(int i=0;i<count.length;++i)
            if(count[i]>0)
            {
                if(!foundOne)
                {
                    foundOne=true;
                    count[i]=1;
                }
                else count[i]=0;
            }
    }
    public JourneyPrice getSelectedPrice()
    {
    	if((prices != null) && (prices.length > 0))
    	{
	    	for(int i=0;i<prices.length;++i)
	        {
	            if(getQuantity(i)>0)
	                return prices[i];
	        }
	    	// With nothing chosen, the first price is still returned as the selection; null comes
	    	// back only when there are no prices.
	    	return prices[0];
    	}
    	return null;
    	
    }
    public void setQuantity(int index,int quantity)
    {
    	// An index outside the array is ignored silently; the quantity itself is not checked, so
    	// negative values are stored as given.
    	try{
    		count[index]=quantity;
    	} catch (ArrayIndexOutOfBoundsException e)
    	{
    		
    	}
    }
    public int getQuantity(int index)
    {
        return count[index];
    }
    public void clear()
    {
        count = new int[prices.length];
    }
    public long getTotalPrice()
    {
        long total = 0;
        for(int i=0;i<prices.length;++i)
        {
            int jamount = count[i];
            if(jamount != 0)
            {
                // The cast makes the product a long, so a large amount times a large count cannot
                // overflow int. Example: counts [2,1] with amounts 2600 and 1500 give 6700, which
                // is then multiplied by ticketCount.
                total += jamount * ((long)prices[i].amount);
            }
        }
        
        return total*(long)ticketCount;
    }
    public int getTotalCount()
    {
       int s = 0;
        for(int i=0;i<count.length;++i)
       {
           s+=count[i];
       }
       return s; 
    }
    public int getTotalCountWithMultiplier()
    {
        int s=0;
        if(prices != null)
        {
            int pl = prices.length;
            int index=0;
            // Each count is weighted by the contains_count of its price; for example two of a
            // price that contains 3 tickets add 6.
            for(int i=0;i<pl;++i,++index)
            {
                JourneyPrice prices2 = prices[i];
                int contains_count = prices2.contains_count;
                s+=contains_count*count[index];
            }
        }
        return s;
    }
        public boolean isMaxTicketsReached(int maxTickets)
    {

        return (getTotalCountWithMultiplier()>=maxTickets);
    }
    public boolean canPriceBeSelected(int priceIndex, int maxTickets)
    {
        boolean b=false;
        if(prices != null && priceIndex >= 0 && priceIndex < prices.length)
        {
            JourneyPrice journeyPrice = prices[priceIndex];
            // The check adds one more unit of the price to the weighted total: with 3 selected,
            // contains_count 2 and a maximum of 5, the result is 5, so the price can still be
            // chosen.
            int maxPrices = getTotalCountWithMultiplier()+journeyPrice.contains_count;
            if(maxPrices <= maxTickets)
                b = true;
        }
        return b;
    }
    @Override
    public String toString() {
    	return toFullPrice();
    }
    public String toFullPrice()
    {
    	return toFullPrice(false);
    }
    public String toFullPrice(boolean DISABLE_DECIMALS)
    {
        // The result reads as the total, the currency of the first price, then each chosen
        // quantity with its short name, or with its type name when there is none, for example "12
        // SEK (2 A, 1 B)"; the parentheses stay empty when nothing is chosen.
        if(prices!=null&&prices.length>0)
    	{
    		StringBuilder sb = new StringBuilder();
    		sb.append(JourneyPrice.amountToSEK(getTotalPrice(),DISABLE_DECIMALS));
            try{
    		sb.append(" ").append(prices[0].currency);
            } catch (ArrayIndexOutOfBoundsException e){e.printStackTrace();}
                sb.append(" (");
    		boolean somethingAdded=false;
    		for(int i=0;i<prices.length;++i)
    		{
    			if(count[i]>0)
    			{
    				if(somethingAdded)
    					sb.append(", ");
    				sb.append(count[i]).append(' ');
    				if(prices[i].abbr_name!=null)
    				sb.append(prices[i].abbr_name);
    				else
    				sb.append(prices[i].typename);
    				somethingAdded=true;
    			}
    		}
    		sb.append(')');
    		return sb.toString();
    	}
    	return "";
    }
    public String toPriceAmount(boolean DISABLE_DECIMALS)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(JourneyPrice.amountToSEK(getTotalPrice(),DISABLE_DECIMALS));
        // getCurrency falls back to "SEK" when there are no prices, so this never reads from an
        // empty array.
        sb.append(" ").append(getCurrency());
        return sb.toString();
    }
    public void addToList(int journeyID, int ticketGroup, List<RegionJourneyTicketCode> ticketCodes)
    {
    	for(int i=0;i<prices.length;++i)
    	{
    		if(count[i]>0)
    		{
    			ticketCodes.add(new RegionJourneyTicketCode(journeyID, count[i], i,prices[i].type,ticketGroup));
    		}
    	}
    	// The default entry is added only when the list is still empty after the loop, so a list
    	// that already held codes gets no default.
    	if(ticketCodes.size()==0 && prices.length>0)
    	{
    		ticketCodes.add(new RegionJourneyTicketCode(journeyID, 1, 0,prices[0].type,ticketGroup));
    	}
    }
    public String getPriceString()
    {
        try{
            String currency = prices[0].currency;
            return JourneyPrice.amountToText(getTotalPrice()) + " " + currency;
        }
        catch(Exception ex)
        {
            // Any failure yields null; this includes an empty price array, where prices[0] throws.
            return null;
        }
    }
    public String getDefaultText()
    {
        return "- "+getCurrency();
    }
    public String getCurrency()
    {
    	if(prices!=null && prices.length>0)
    		return prices[0].currency;
    	else return "SEK";
    }
    public static void writeToPB(int key, ProtocolBufferOutput pbo,List<RegionJourneyTicketCode> list, String cht_or_vac)
    {
        if(list != null)
        {
            // Entries are written in reverse list order, each as a nested message under the same
            // key; zero quantities are skipped.
            for(int i=list.size()-1;i>=0;--i)
            {
                RegionJourneyTicketCode resCode = list.get(i);
                if(resCode.quanity!=0)
                {
                    PriceIndexCount fpi = new PriceIndexCount(resCode.quanity, resCode.index, resCode.ticketcode);
                    ProtocolBufferOutput pbo2 = fpi.getProtocolBufferOutput();
                    pbo.write(key, pbo2);
                }
            }
        }
    }
    public static String toGetParameter(String cht_or_vac,String ppk,List<RegionJourneyTicketCode> list)
    {
        StringBuilder sb = new StringBuilder();
                // The list must not be null. The prefix is followed directly by the first pair
                // with no separator: prefix "x", key "p" and codes (A, 2) and (no code, index 1,
                // 3) give "xp=A:2&p=1:3".
                int listSize = list.size();
        sb.append(cht_or_vac);
        for(int i=0;i<listSize;++i)
        {
            RegionJourneyTicketCode res = list.get(i);
            if(i!=0)
                sb.append('&');
            sb.append(ppk).append("=").append(res.ticketcode != null ? StringUtils.urlEncode(res.ticketcode) : Integer.toString(res.index)).append(':').append(res.quanity);
        }
        return sb.toString();
    }
}
