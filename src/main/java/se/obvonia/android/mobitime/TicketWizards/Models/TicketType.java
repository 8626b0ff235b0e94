/*
 * Models one node of a ticket type tree decoded from a protocol buffer message, with child nodes
 * built recursively from the same format. A node carries names, texts, an image, a validity
 * period, prices, buy settings and a count setting. Each optional sub-message becomes an object
 * only when present, so image, period, buySettings, prices, count and childs otherwise stay null.
 * The helpers answer whether the node is shown as checkboxes and whether it links to the journey
 * planner. A static helper builds a comma-joined label from chosen indexes.
 */
package se.obvonia.android.mobitime.TicketWizards.Models;

import java.io.Serializable;

import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.util.Interval;
import se.obvonia.util.ProtocolBufferInput;

public class TicketType implements Serializable {
    /**
     * Field numbers of the TicketType message; they must match the encoder's, while the Image and
     * Count classes number their own sub-messages from 1 again.
     */
    private static final int KEY_TICKET_TYPE_ID = 1;
    private static final int KEY_CHILD_LIST_NAME = 2;
    private static final int KEY_CHILDS = 3;
    private static final int KEY_NAME = 4;
    private static final int KEY_IMAGE = 5;
    private static final int KEY_DESC = 6;
    private static final int KEY_NOTE = 7;
    private static final int KEY_PERIOD = 8;
    private static final int KEY_NUMBER = 9;
    private static final int KEY_CODE = 10;
    private static final int KEY_PRICES = 11;
    private static final int KEY_BUY_SETTINGS = 12;
    private static final int KEY_VIEWTYPE = 13;
    private static final int KEY_LINK_TYPES = 14;
    private static final int KEY_SHORT_INFO = 15;
    private static final int KEY_LONG_INFO = 16;
    private static final int KEY_COUNT = 17;

    /**
     * Possible viewType values; only VIEWTYPE_CHECKBOX makes isMultiSelection return true.
     */
    public static final int VIEWTYPE_RADIOBUTTONS = 0;
    public static final int VIEWTYPE_STACKED = 1;
    public static final int VIEWTYPE_CHECKBOX = 2;
    public static final int VIEWTYPE_SPINNER = 4;

    /**
     * The value that linkToJourneyPlanner searches for in link_types.
     */
    public static final int LINK_TYPE_JOURNEYPLANNER = 0;

    public String ticketTypeId;
    public String child_list_name;
    public String name;
    public Image image;
    public String desc;
    public String note;
    public Interval period;
    public TicketType[] childs;
    public String number;
    public String code;
	public BuySettings buySettings;
    public int viewType;
    public int[] link_types;
    public JourneyPrice[] prices;
    public String shortInfo;
    public String longInfo;
    public Count count;

    public TicketType() {
    }

    /**
     * Calling this constructor for each KEY_CHILDS entry builds the whole subtree in one call, as
     * deep as the message nests.
     */
    public TicketType(ProtocolBufferInput input) {
        ticketTypeId = input.getString(KEY_TICKET_TYPE_ID);
        child_list_name = input.getString(KEY_CHILD_LIST_NAME);
        name = input.getString(KEY_NAME);
        ProtocolBufferInput[] pbi = input.getProtocolBufferInputArray(KEY_CHILDS);
        if (pbi != null) {
            childs = new TicketType[pbi.length];
            for (int i = 0; i < pbi.length; i++) {
                childs[i] = new TicketType(pbi[i]);
            }
        }
        ProtocolBufferInput image_input = input.getProtocolBufferInput(KEY_IMAGE);
        if (image_input != null) {
            image = new Image(image_input);
        }
        desc = input.getString(KEY_DESC);
        note = input.getString(KEY_NOTE);
        link_types = input.getInt32Array(KEY_LINK_TYPES);
        ProtocolBufferInput period_pbi = input.getProtocolBufferInput(KEY_PERIOD);
        if (period_pbi != null) {
            period = new Interval(period_pbi);
        }
        ProtocolBufferInput buy_settings_pbi = input.getProtocolBufferInput(KEY_BUY_SETTINGS);
        if (buy_settings_pbi != null) {
            buySettings = new BuySettings(buy_settings_pbi);
        }
        number = input.getString(KEY_NUMBER);
        code = input.getString(KEY_CODE);

        // Read with VIEWTYPE_RADIOBUTTONS given as the fallback value.
        viewType = input.getInt32(KEY_VIEWTYPE, VIEWTYPE_RADIOBUTTONS);

        ProtocolBufferInput[] price_input = input.getProtocolBufferInputArray(KEY_PRICES);
        if (price_input != null) {
            prices = new JourneyPrice[price_input.length];
            for (int i = 0; i < price_input.length; i++) {
                prices[i] = new JourneyPrice(price_input[i]);
            }
        }

        shortInfo = input.getString(KEY_SHORT_INFO);
        longInfo = input.getString(KEY_LONG_INFO);
        ProtocolBufferInput count_input = input.getProtocolBufferInput(KEY_COUNT);
        if(count_input!=null)
        {
            count = new Count(count_input);
        }
    }

    /**
     * Stacked and spinner views count as single selection; only the checkbox view returns true.
     */
    public boolean isMultiSelection()
    {
        return viewType == VIEWTYPE_CHECKBOX;
    }

    private boolean hasLinkTypes()
    {
        return link_types!=null&&link_types.length>0;
    }

    /**
     * The hasLinkTypes guard keeps the for-each loop off a null array, which would throw; a null
     * or empty array gives false.
     */
    private boolean linkTypesContainsId(int id)
    {
        if(hasLinkTypes())
        {
            for(int type : link_types)
            {
                if(id==type)
                {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean linkToJourneyPlanner()
    {
        return linkTypesContainsId(LINK_TYPE_JOURNEYPLANNER);
    }

    /**
     * Each child's full dump is appended recursively after the parent's own fields.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("TicketTypeId = ").append(ticketTypeId).append(" \n");
        sb.append("ChildListName = ").append(child_list_name).append(" \n");
        sb.append("Name = ").append(name).append(" \n");

        if (image != null) {
            sb.append("Image = ").append(image.toString()).append("\n");
        } else {
            sb.append("Image = null");
        }

        sb.append("Desc = ").append(desc).append(" \n");
        sb.append("Note = ").append(note).append(" \n");
        sb.append("Number = ").append(number).append(" \n");
        sb.append("Code = ").append(code).append(" \n");

        if (childs != null) {
            for (int i = 0; i < childs.length; ++i) {
                sb.append(childs[i].toString());
            }
        }

        return sb.toString();
    }

    /**
     * Joins the names picked by each index in selections with commas, in selection order; for
     * example, names {A,B,C} with selections {2,0} gives "C,A". An index out of range or a null
     * name is skipped, so the result can be empty. defaultText is returned only when selections is
     * null or empty.
     */
    public static String getNameForSelections(String[] names, int[] selections,String defaultText)
    {
        if(selections !=null&& selections.length>0)
        {
            StringBuilder sb = new StringBuilder();
            // Every entry except the last gets a trailing comma here; the last entry is written
            // after the loop without one.
            for(int i=0;i<selections.length-1;i++)
            {
                try {
                    String name = names[selections[i]];
                    if (name != null) {
                        sb.append(name).append(',');
                    }
                }catch (ArrayIndexOutOfBoundsException e)
                {}
            }

            try {
                String name = names[selections[selections.length-1]];
                if (name != null) {
                    sb.append(name);
                }
            }catch (ArrayIndexOutOfBoundsException e)
            {}

            return sb.toString();
        }
        else
        {
            return defaultText;
        }
    }


    /**
     * This is a non-static inner class, so each Image refers to its TicketType, and serializing an
     * Image also serializes that outer object.
     */
    public class Image implements Serializable {
        private static final int KEY_PATH = 1;
        private static final int KEY_WIDTH = 2;
        private static final int KEY_HEIGHT = 3;
        public static final int KEY_VERTICAL_ALIGN = 4;

        public static final int ALIGN_TOP = 0;
        public static final int ALIGN_CENTER = 1;
        public static final int ALIGN_BOTTOM = 2;

        public String path;
        public int width;
        public int height;
        public int alignment;

        /**
         * Width and height are read with 0 and alignment with ALIGN_TOP as fallback values.
         */
        public Image(ProtocolBufferInput i) {
            path = i.getString(KEY_PATH);
            width = i.getInt32(KEY_WIDTH, 0);
            height = i.getInt32(KEY_HEIGHT, 0);
            alignment = i.getInt32(KEY_VERTICAL_ALIGN, ALIGN_TOP);
        }
    }

    /**
     * Describes a ticket type's count choice: a name, a format string, a list of int values and a
     * hidden flag, decoded from the KEY_COUNT sub-message.
     */
    public class Count implements Serializable
    {
        private static final int KEY_NAME = 1;
        private static final int KEY_FORMAT = 2;
        private static final int KEY_LIST = 3;
        private static final int KEY_HIDDEN = 4;

        public String name;
        public String format;
        public int[] list;
        public boolean hidden;

        /**
         * Name and format are read with null as the fallback, and hidden with false.
         */
        public Count(ProtocolBufferInput input)
        {
            name = input.getString(KEY_NAME,null);
            format = input.getString(KEY_FORMAT,null);
            list = input.getInt32Array(KEY_LIST);
            hidden = input.getBoolean(KEY_HIDDEN,false);
        }
    }
}
