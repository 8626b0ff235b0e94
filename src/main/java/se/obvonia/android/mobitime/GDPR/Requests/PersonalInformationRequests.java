/*
 * Issues the personal-data and resource-agreement calls to the server. Each method builds a
 * MobitimeProtocolBufferOutput for an endpoint path and protocol version, appends query
 * parameters, and fetches the URL synchronously through XConnector.load. The returned bytes are
 * then parsed into a reply model. Any exception from the network call or the parsing propagates to
 * the caller, and optional string parameters are added only when non-null.
 */
package se.obvonia.android.mobitime.GDPR.Requests;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.mobitime.GDPR.Models.AgreeToResourcesReply;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.SendPersonalDataReply;
import se.obvonia.android.mobitime.main.Requests.MobitimeRequests;
import se.obvonia.android.mobitime.payment.Models.CardSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;

public class PersonalInformationRequests extends MobitimeRequests {

    /**
     * Adds one key parameter and one hex-encoded chk parameter per agreement, in list order. An
     * empty list adds neither, and the request is still sent.
     */
    public static AgreeToResourcesReply agreeToResource(List<ResourceAgreement> rids, int version) throws Exception {

        MobitimeProtocolBufferOutput httpRequest = new MobitimeProtocolBufferOutput("/cgi/mtc/atres", version);
        for (ResourceAgreement rid : rids) {
            httpRequest.addToQueryString("key", rid.rid.getKey());
            httpRequest.addToQueryString("chk", StringUtils.hexEncode(rid.checksum));
        }

        // Send request
        byte arr[] = XConnector.load(httpRequest.getUrl());

        ProtocolBufferInput in_pb = new ProtocolBufferInput(arr);

        return new AgreeToResourcesReply(in_pb);
    }

    /**
     * Requests the event log with command gel; a null regid leaves that parameter out.
     */
    public static SendPersonalDataReply getEventLog(String regid, int version) throws Exception {

        MobitimeProtocolBufferOutput httpRequest = new MobitimeProtocolBufferOutput("/cgi/mtc/spd", version);
        httpRequest.addToQueryString("cmd", "gel");
        if (regid != null)
            httpRequest.addToQueryString("regid", regid);

        byte arr[] = XConnector.load(httpRequest.getUrl());

        ProtocolBufferInput pb = new ProtocolBufferInput(arr);

        return new SendPersonalDataReply(pb);
    }

    /**
     * Uses the same endpoint as getEventLog with command opd. It adds the email as ea when given
     * and one cs parameter per card session, and parses the reply as the same log-event type.
     */
    public static SendPersonalDataReply orderPersonalData(String regid,
                                                          List<CardSession> cardSessions,
                                                          String email,
                                                          int version) throws Exception {
        MobitimeProtocolBufferOutput httpRequest = new MobitimeProtocolBufferOutput("/cgi/mtc/spd", version);
        httpRequest.addToQueryString("cmd", "opd");
        if (regid != null)
            httpRequest.addToQueryString("regid", regid);

        if (email != null) {
            httpRequest.addToQueryString("ea", email);
        }

        // The cardSessions list must not be null; an empty list simply adds no cs parameters.
        for (CardSession cs : cardSessions) {
            httpRequest.addToQueryString("cs", cs.cardSession);
        }

        byte arr[] = XConnector.load(httpRequest.getUrl());

        ProtocolBufferInput pb = new ProtocolBufferInput(arr);

        return new SendPersonalDataReply(pb);
    }

    /**
     * Calls the delete endpoint with regid and card sessions but no command. The response body is
     * ignored, so returning normally means only that the load did not throw.
     */
    public static void deletePersonalData(String regid, List<CardSession> cardSessions, int version) throws Exception {

        MobitimeProtocolBufferOutput httpRequest = new MobitimeProtocolBufferOutput("/cgi/mtc/dpd", version);
        if (regid != null)
            httpRequest.addToQueryString("regid", regid);

        for (CardSession cs : cardSessions) {
            httpRequest.addToQueryString("cs", cs.cardSession);
        }

        XConnector.load(httpRequest.getUrl());
    }


    /**
     * Runs getEventLog and orderPersonalData with no regid and pretty-prints each parsed reply.
     * Any exception is printed and not rethrown.
     */
    public static void test() {

        try {
            LogUtils.pretty_object(PersonalInformationRequests.getEventLog(null, 1));
            LogUtils.pretty_object(PersonalInformationRequests.orderPersonalData(null,
                    new ArrayList<CardSession>(),
                    "test.user@mail.example",
                    1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
