/*
 * Describes one booked journey order: its number, region, time, group size, state, credit rule,
 * note text and the journey itself. It is built from a protocol-buffer reply, written back to one,
 * or rebuilt from the JSON saved by the booking models. The in-memory date is in milliseconds
 * while the protocol-buffer field holds seconds, so reading multiplies and writing divides by
 * 1000.
 */
package se.obvonia.android.mobitime.callabableTraffic.Models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.lang.reflect.Type;

import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.RandomUtils;

public class RequestTransportMethodJourneyOrder implements Serializable {

	private static final int KEY_JOURNEY_OLD = 6;
	private static final int KEY_JOURNEY = 5;
	private static final int KEY_GROUP_COUNT = 4;
	private static final int KEY_TIME = 3;
	private static final int KEY_REGION = 2;
	private static final int KEY_ORDER = 1;
	private static final int KEY_STATE = 7;
	private static final int KEY_ORDERED_NOTE_TEXT = 10;
	private static final int KEY_CREDIT_RULE = 9;

	public static final int STATE_UNKNOWN = 0;
	public static final int STATE_UPCOMMING = 1;
	public static final int STATE_CANCELLED = 2;
	public static final int STATE_PERFORMED = 3;

	public static final int CREDIT_RULE_ASK = 0;	//Ask the users if they want to use credits for this purchase or not. Default.
	public static final int CREDIT_RULE_NO_ASK = 1;	//Do not ask the user if they want to use credits for this purchase
	
	public String order;
	public int regionID;
	public long date;
	public int groupCount;
	public Journey journey;
	public int state;
	public int creditRule;
	public String orderedNoteText;

	public RequestTransportMethodJourneyOrder() {
	}

	/**
	 * Builds a sample order from the current time, a random group count from 0 to 8 and a sample
	 * journey, with credit questions switched off.
	 */
	public static RequestTransportMethodJourneyOrder getFakeOrder() {

		RequestTransportMethodJourneyOrder order = new RequestTransportMethodJourneyOrder();
		order.date = System.currentTimeMillis();
		order.groupCount = RandomUtils.getRandom().nextInt(9);
		order.regionID = 1;
		order.order = "9834123881";
		order.journey = Journey.getFakeJourney();
		order.creditRule = CREDIT_RULE_NO_ASK;
		order.orderedNoteText = "Fake";
		return order;

	}

	public RequestTransportMethodJourneyOrder(ProtocolBufferInput _input) {

		order = _input.getString(KEY_ORDER);
		regionID = _input.getInt32(KEY_REGION);
		// For example, 1500 seconds on the wire become 1500000 ms here.
		date = _input.getInt64(KEY_TIME)*1000;// Osäker på om detta fungerar i alla fall.
		groupCount = _input.getInt32(KEY_GROUP_COUNT);
		state = _input.getInt32(KEY_STATE);
		// A missing credit rule falls back to CREDIT_RULE_ASK and a missing note to null.
		creditRule = _input.getInt32(KEY_CREDIT_RULE, CREDIT_RULE_ASK);
		orderedNoteText = _input.getString(KEY_ORDERED_NOTE_TEXT, null);

		// The journey arrives as a nested encoded message; without it journey stays null.
		byte[] journeyByte = _input.getByteArray(KEY_JOURNEY);
		if(journeyByte != null) {
			ProtocolBufferInput j = new ProtocolBufferInput(journeyByte);
			journey = new Journey(j);
		}

	}

	/**
	 * Only order, region, time, group count and state are written; journey, credit rule and note
	 * text are not part of the output.
	 */
	public ProtocolBufferOutput toProtocolBuffer() {

		ProtocolBufferOutput output = new ProtocolBufferOutput();

		output.write(KEY_ORDER, order);
		output.write(KEY_REGION, regionID);
		// Integer division truncates, so 1999 ms is sent as 1 second and reads back as 1000 ms.
		output.write(KEY_TIME, date/1000); // Osäker på om detta fungerar i alla fall.
		output.write(KEY_GROUP_COUNT, groupCount);
		output.write(KEY_STATE, state);

		return output;

	}

	/**
	 * Rebuilds an order from the JSON written by Gson for the booking models, reading each field
	 * only when its key is present so absent ones keep Java defaults; the journey goes through
	 * Journey.restore.
	 */
	public static RequestTransportMethodJourneyOrder restore(JsonObject jsonObject) {

		Gson gson = new GsonBuilder().registerTypeAdapter(RequestTransportMethodJourneyOrder.class, new JsonDeserializer<RequestTransportMethodJourneyOrder>() {
			@Override
			public RequestTransportMethodJourneyOrder deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				RequestTransportMethodJourneyOrder journeyBookingModel = new RequestTransportMethodJourneyOrder();

				if(jsonObject.has("order")) {
					journeyBookingModel.order = jsonObject.get("order").getAsString();
				}
				if(jsonObject.has("regionID")) {
					journeyBookingModel.regionID = jsonObject.get("regionID").getAsInt();
				}
				if(jsonObject.has("date")) {
					journeyBookingModel.date = jsonObject.get("date").getAsLong();
				}
				if(jsonObject.has("groupCount")) {
					journeyBookingModel.groupCount = jsonObject.get("groupCount").getAsInt();
				}
				if(jsonObject.has("creditRule")) {
					journeyBookingModel.creditRule = jsonObject.get("creditRule").getAsInt();
				}

				if(jsonObject.has("journey")) {
					journeyBookingModel.journey = Journey.restore(jsonObject.getAsJsonObject("journey"));
				}

				if(jsonObject.has("state")) {
					journeyBookingModel.state = jsonObject.get("state").getAsInt();
				}

				if(jsonObject.has("orderedNoteText")) {
					journeyBookingModel.orderedNoteText = jsonObject.get("orderedNoteText").getAsString();
				}

				return journeyBookingModel;

			}
		}
				)
				.create();

		return gson.fromJson(jsonObject, RequestTransportMethodJourneyOrder.class);
	}

}
