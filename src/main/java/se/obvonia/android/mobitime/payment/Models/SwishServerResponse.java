/*
 * Holds the identifiers of a Swish payment session, taken from a callback URI's query parameters
 * or from a server response buffer. The current session is kept as Gson JSON under one key in the
 * global PbDB store, with save, restore, delete and clear acting on that entry. isValid and
 * isValidCallbackUri check that the needed identifiers are present.
 */
package se.obvonia.android.mobitime.payment.Models;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.util.ProtocolBufferInput;

public class SwishServerResponse implements Serializable{

    /**
     * Query parameter names shared by the URI constructor and isValidCallbackUri.
     */
    public static final String PARAMETER_SESSION = "session";
    public static final String PARAMETER_CARD_SESSION = "cs";
    public static final String PARAMETER_ORDER = "order";

    public String session;
    public String cardSession;
    public String order;
    public String swishUrlToken;

    public SwishServerResponse(){

    }

    /**
     * A missing parameter leaves its field null; swishUrlToken is not read from the URI.
     */
    public SwishServerResponse(Uri paResponseUri) {
        this.session = paResponseUri.getQueryParameter(PARAMETER_SESSION);
        this.cardSession = paResponseUri.getQueryParameter(PARAMETER_CARD_SESSION);
        this.order = paResponseUri.getQueryParameter(PARAMETER_ORDER);
    }

    /**
     * Uses the response's own numeric field numbers, not ProtobufLocal local tags.
     */
    public SwishServerResponse(ProtocolBufferInput paSwishMoreDataResponse) {
        this.session = paSwishMoreDataResponse.getString(2);
        this.order = paSwishMoreDataResponse.getString(10);
        this.swishUrlToken = paSwishMoreDataResponse.getString(41);
        this.cardSession = paSwishMoreDataResponse.getString(6);
    }

    public void save(Context paContext) {
        PbDB lvDB = new PbDB(paContext, PbDB.NAME.GLOBAL);
        Gson lvGson = new Gson();
        lvDB.putJson("swish_payment_session", lvGson.toJson(this));
        lvDB.commit();
    }

    /**
     * Returns null when no session has been saved; otherwise Gson rebuilds the object from the
     * stored JSON.
     */
    public static SwishServerResponse restore(Context paContext) {
        PbDB lvDB = new PbDB(paContext, PbDB.NAME.GLOBAL);
        if (!lvDB.contains("swish_payment_session")) {
            return null;
        }

        Gson lvGson = new Gson();
        String lvPayemntSessionData = lvDB.getJson("swish_payment_session");

        return lvGson.fromJson(lvPayemntSessionData, SwishServerResponse.class);
    }

    public void delete(Context paContext) {
        PbDB lvDb = new PbDB(paContext, PbDB.NAME.GLOBAL);
        lvDb.remove("swish_payment_session");
        lvDb.commit();
    }

    /**
     * Unlike delete, this keeps an entry but stores it with every field null, so restore later
     * yields an object whose isValid is false.
     */
    public void clear(Context paContext) {
        this.session = null;
        this.order = null;
        this.swishUrlToken = null;
        this.cardSession = null;
        save(paContext);
    }

    /**
     * Only session and cardSession are required; order and swishUrlToken may be null.
     */
    public boolean isValid() {
        return session != null && cardSession != null;
    }

    @Override
    public String toString() {
        return "Session: " + session + " SwishUrlToken: " + swishUrlToken + " order: " + order + " cardSession: " + cardSession;
    }

    /**
     * Returns normally when all three mandatory parameters are present and throws
     * IllegalArgumentException otherwise. Example: a callback carrying only session and order
     * fails with a message listing [cs]. The names come from a HashSet, so the order in which
     * several missing names are listed is not fixed.
     */
    public void isValidCallbackUri(Uri paSwishCallbackUri) {
        Set<String> lvSwishCallbackParamNames = paSwishCallbackUri.getQueryParameterNames();
        int lvtSizeListReturnedParameters = lvSwishCallbackParamNames.size();
        if (lvtSizeListReturnedParameters <= 0) {
            throw new IllegalArgumentException("No parameters in swish callback");
        } else {
            String[] lvParamNames = new String[] { PARAMETER_CARD_SESSION, PARAMETER_ORDER, PARAMETER_SESSION };
            Set<String> lvMandatoryParamNames = new HashSet<>(Arrays.asList(lvParamNames));
            List<String> lvNotReceivedParameters = new ArrayList<>();
            LogUtils.d("swishcallback","Size of returned parameters (swishcallback) -> " + lvtSizeListReturnedParameters);
            for (String lvMandatoryParam: lvMandatoryParamNames) {
                LogUtils.d("swishcallback","Checking parameter "+ lvMandatoryParam + " in callback..");
                if (!lvSwishCallbackParamNames.contains(lvMandatoryParam)) {
                    lvNotReceivedParameters.add(lvMandatoryParam);
                } else {
                    LogUtils.d("swishcallback","Found parameter "+ lvMandatoryParam + " in callback..");
                }
            }
            if (!lvNotReceivedParameters.isEmpty()) {
                throw new IllegalArgumentException("Not found parameters in swish callback: " + lvNotReceivedParameters.toString());
            }
        }
    }
}
