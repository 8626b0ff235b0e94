/*
 * Holds the state of one journey booking in progress: the journey, client settings, the chosen
 * transport method, ticket codes and which link of the journey is being booked. Booking checks
 * read the order number that the journey reports for journey_link_index, together with the
 * journey's ticketSession. The whole model is saved to and restored from the temporary PbDB store
 * as JSON under one key, with the journey rebuilt through Journey.restore. The nested cache model
 * is a separate small record written as protocol-buffer fields.
 */
package se.obvonia.android.mobitime.callabableTraffic.Models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

import se.obvonia.android.helpers.DB.Models.KeyValueItem;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.journey.ClientSettings;
import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.android.mobitime.journey.Models.JourneyLink;
import se.obvonia.android.mobitime.journey.Models.RegionJourneyTicketCode;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class JourneyBookingModel implements Serializable {

	/**
	 * Both are negative, so isValidJourney rejects them and updateLink leaves the journey
	 * unchanged while journey_link_index holds either.
	 */
	public static final int FULL_JOURNEY_BOOKING = -2;
	public static final int NO_ORDER = -1;

	public Journey journey;
	public ClientSettings clientSettings;
	public URLRequestTransportMethod method;
	public List<RegionJourneyTicketCode> ticketCodes;
	public int journey_link_index;
	public String journey_list_code;

	public JourneyBookingModel() {
	}

	public JourneyBookingModel(Journey _journey, ClientSettings _clientSettings, List<RegionJourneyTicketCode> _ticketCodes, int _journey_link_index, final String _journey_list_code) {
		journey = _journey;
		clientSettings = _clientSettings;
		ticketCodes = _ticketCodes;
		journey_link_index = _journey_link_index;
		journey_list_code = _journey_list_code;
	}

	/**
	 * Takes every setting, including method, from the other model but uses the new journey; the
	 * ticketCodes list is shared, not copied.
	 */
	public JourneyBookingModel(Journey _journey, JourneyBookingModel _other) {
		this(_journey, _other.clientSettings, _other.ticketCodes, _other.journey_link_index, _other.journey_list_code);
		method = _other.method;
	}

	/**
	 * Needs a non-null journey, because getBookingNumber reads it without a check.
	 */
	public boolean isJourneyBookedAndTicketPurchased(){
		return getBookingNumber() != null && journey.ticketSession != null;
	}

	public String getBookingNumber() {
		return journey.getOrderNumberForLink(journey_link_index);
	}

	public boolean isLinkOrJourneyBooked() {
		String bookingNumber = getBookingNumber();
		return bookingNumber != null;
	}

	public void setMethod(URLRequestTransportMethod _method) {
		method = _method;
	}

	public void updateJourney(Journey _journey) {
		journey = _journey;
	}

	/**
	 * Replaces the link in place only when the index is inside the links array; otherwise the call
	 * is silently ignored.
	 */
	public void updateLink(JourneyLink _link) {
		if(isValidJourney()) {
			journey.links[journey_link_index] = _link;
		}
	}

	private boolean isValidJourney() {

		// For example, with three links the indexes 0 to 2 pass, while 3 and -1 fail.
		return journey != null && journey.links != null && journey_link_index >= 0 && journey.links.length > journey_link_index;

	}

	public String getDepartureDate() {
		return journey != null ? journey.depdate : null;
	}

	public int getSequenceNumber() {
		return journey != null ? journey.seqno : -1;
	}

	/**
	 * Small record of a link index, its order number and an order-state bit set, stored as tagged
	 * protocol-buffer fields with the KEY_ constants as tags.
	 */
	public static class JourneyBookingCacheModel {

		public static final int KEY_LINK_INDEX = 2;
		public static final int KEY_BOOKING_NUMBER = 1;
		public static final int KEY_ORDER_STATE = 4;

		public int linkIndex;
		public String orderNumber;
		public int orderState;

		public JourneyBookingCacheModel(int linkIndex, String orderNumber) {
			this.linkIndex = linkIndex;
			this.orderNumber = orderNumber;
		}

		public JourneyBookingCacheModel(KeyValueItem keyValueItem) {
			this(keyValueItem.valueToProtocolBuffer());
		}

		public JourneyBookingCacheModel(ProtocolBufferInput item) {

			// The link index is read without a default, while a missing order number gives null
			// and a missing state gives 0.
			linkIndex = item.getInt32(KEY_LINK_INDEX);
			orderNumber = item.getString(KEY_BOOKING_NUMBER, null);
			orderState = item.getInt32(KEY_ORDER_STATE, 0);

		}

		public ProtocolBufferOutput toProtocolBufferOutput() {
			ProtocolBufferOutput output = new ProtocolBufferOutput();
			output.write(KEY_LINK_INDEX, linkIndex);
			output.write(KEY_ORDER_STATE, orderState);
			// Skipping a null order number keeps the round trip intact, since reading it back
			// defaults to null.
			output.writeIfNotNull(KEY_BOOKING_NUMBER, orderNumber);
			return output;
		}

		/**
		 * Adds bits instead of replacing them: state 1 followed by setOrderState(4) gives 5. The
		 * compound assignment casts the long back to int, dropping any bits above 31.
		 */
		public void setOrderState(long state) {
			orderState |= state;
		}

	}

	public void save() {

		PbDB pbDB = new PbDB(PbDB.NAME.TMP);
		Gson gson = new Gson();
		pbDB.putJson("tmp_bookorder_model", gson.toJson(this));
		pbDB.commit();

	}

	public static JourneyBookingModel restore() {

		PbDB pbDB = new PbDB(PbDB.NAME.TMP);
		String json = pbDB.getJson("tmp_bookorder_model");
		// Fields absent from the JSON keep their defaults: null for objects and 0 for
		// journey_link_index.
		Gson gson = new GsonBuilder().registerTypeAdapter(JourneyBookingModel.class, new JsonDeserializer<JourneyBookingModel>() {
			@Override
			public JourneyBookingModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				Gson gson = new Gson();
				JsonObject jsonObject = json.getAsJsonObject();

				JourneyBookingModel journeyBookingModel = new JourneyBookingModel();

				if(jsonObject.has("journey")) {
					journeyBookingModel.journey = Journey.restore(jsonObject.getAsJsonObject("journey"));
				}

				if(jsonObject.has("clientSettings")) {
					journeyBookingModel.clientSettings = gson.fromJson(jsonObject.getAsJsonObject("clientSettings"), ClientSettings.class);
				}

				if(jsonObject.has("method")) {
					journeyBookingModel.method = gson.fromJson(jsonObject.getAsJsonObject("method"), URLRequestTransportMethod.class);
				}

				if(jsonObject.has("ticketCodes")) {
					journeyBookingModel.ticketCodes = gson.fromJson(jsonObject.getAsJsonArray("ticketCodes"), new TypeToken<List<RegionJourneyTicketCode>>() {
					}.getType());
				}

				if(jsonObject.has("journey_link_index")) {
					journeyBookingModel.journey_link_index = jsonObject.get("journey_link_index").getAsInt();
				}

				// The null check is needed because Gson's getAsString throws on a JSON null.
				if(jsonObject.has("journey_list_code") && !jsonObject.get("journey_list_code").isJsonNull()) {
					journeyBookingModel.journey_list_code = jsonObject.get("journey_list_code").getAsString();
				}

				return journeyBookingModel;

			}
		}
				).create();

		return gson.fromJson(json, JourneyBookingModel.class);
	}

	public static void clear() {

		PbDB pbDB = new PbDB(PbDB.NAME.TMP);
		pbDB.remove("tmp_bookorder_model");
		pbDB.commit();

	}
}
