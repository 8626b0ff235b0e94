/*
 * Pairs a user session with one journey order and keeps that pair in the temporary PbDB store
 * under a single key, so save, restore and clear all act on the same slot. The query methods treat
 * the order as usable only when both the order and its journey are present, and ticket state lives
 * on that journey's ticketSession field. Restore rebuilds the object field by field and hands the
 * order part to RequestTransportMethodJourneyOrder.restore.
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

import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.util.datamodels.UserSession;

public class BookedJourney implements Serializable {

	public UserSession userSession;

	public RequestTransportMethodJourneyOrder order;

	public BookedJourney() {
	}

	public BookedJourney(UserSession _userSession, RequestTransportMethodJourneyOrder _order) {
		userSession = _userSession;
		order = _order;
	}

	/**
	 * Yields 0 when a journey exists and -1 otherwise; no other index is produced.
	 */
	public int getLinkIndex() {
		return hasValidJourney() ? 0 : -1;
	}

	/**
	 * Looks up the link's order number on the journey and falls back to the order-level number
	 * when there is no journey or the link has none.
	 */
	public String getBookingNumber(int linkIndex) {
		String tmp = hasValidJourney() ? order.journey.getOrderNumberForLink(linkIndex) : null;
		return tmp == null ? order.order : tmp;
	}

	public String getTicketSession() {
		if(order != null && order.journey != null) {
			return order.journey.ticketSession;
		} else
			return null;
	}

	public boolean isJourneyBookedAndTicketPurchased() {
		return hasValidJourney() && hasTicketSession();
	}

	public boolean hasTicketSession() {
		return hasValidJourney() && order.journey.ticketSession != null;
	}

	public boolean hasValidJourney() {
		return order != null && order.journey != null;
	}

	/**
	 * Requires order and journey to be non-null, so check hasValidJourney first.
	 */
	public void setTicketSession(String s) {
		order.journey.ticketSession = s;
	}

	public void save() {

		PbDB pbDB = new PbDB(PbDB.NAME.TMP);
		Gson gson = new Gson();
		pbDB.putJson("tmp_booked_journey", gson.toJson(this));
		pbDB.commit();

	}

	public static BookedJourney restore() {

		PbDB pbDB = new PbDB(PbDB.NAME.TMP);
		String json = pbDB.getJson("tmp_booked_journey");
		// Each field is filled only when its key is present, so a missing key leaves it null; a
		// null stored string makes Gson return null instead of an object.
		Gson gson = new GsonBuilder().registerTypeAdapter(BookedJourney.class, new JsonDeserializer<BookedJourney>() {
			@Override
			public BookedJourney deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				Gson gson = new Gson();
				JsonObject jsonObject = json.getAsJsonObject();

				BookedJourney bookedJourney = new BookedJourney();

				if(jsonObject.has("userSession")) {
					bookedJourney.userSession = gson.fromJson(jsonObject.getAsJsonObject("userSession"), UserSession.class);
				}

				if(jsonObject.has("order")) {
					bookedJourney.order = RequestTransportMethodJourneyOrder.restore(jsonObject.getAsJsonObject("order"));
				}

				return bookedJourney;

			}
		}
				).create();

		return gson.fromJson(json, BookedJourney.class);
	}

	public static void clear() {

		PbDB pbDB = new PbDB(PbDB.NAME.TMP);
		pbDB.remove("tmp_booked_journey");
		pbDB.commit();

	}

}
