/*
 * Parses one ticket-type record from a binary input and builds a tree from it. The record starts
 * with a length-counted block of key and string pairs, which fill map. Any bytes left after that
 * block hold another counted block of child records. Each child is parsed by this same
 * constructor, so nesting can go to any depth. getValue then reads a field back by one of the key
 * constants.
 */
package se.obvonia.android.mobitime.UrbanTickets.Models;

import java.io.Serializable;
import java.util.Vector;

import se.obvonia.android.helpers.SerializableIntegerMap;
import se.obvonia.util.ByteArrayInput;

public class SMSTicketType implements Serializable {

    public static final int TICKET_NUMBER = 0, TICKET_DESC = 1, TICKET_NOTE = 2,
            TICKET_CODE = 3, TICKET_PRICE = 4, TICKET_NAME = 5, TICKET_VERSION = 1;

    public SerializableIntegerMap map = new SerializableIntegerMap();

    public SMSTicketType[] childs;

    public SMSTicketType(ByteArrayInput in) {
        ByteArrayInput mapData = in.readPCountedByteArrayInput();

        while(mapData.remaining() > 0) {
            int key   = mapData.readUPacked();
            String data = mapData.readString();

            map.put(key, data);
        }

        // The children block is assigned to in, so the loop below reads only within that block.
        // When no bytes follow the map block, childs stays null rather than becoming an empty
        // array.
        if(in.remaining() > 0 && (in = in.readPCountedByteArrayInput()) != null) {
            Vector vec = new Vector();
            while(in.remaining() > 0) {
                vec.addElement(new SMSTicketType(in.readPCountedByteArrayInput()));
            }
            vec.copyInto(childs = new SMSTicketType[vec.size()]);
        }
    }

    public String getValue(int key) {
        return (String) map.get(key);
    }
}
