// Stands in for the MobiTime server's personal data service: the privacy policies that each region asks its users
// to agree to (resource files whose checksum is their version, program info items 11 and 12), the agreements each
// device (the app's uuid) has made (/cgi/mtc/atres), the copy of a device's personal data sent to the e-mail address
// it gives, with the log of its requests (/cgi/mtc/spd), and the deletion of all that it holds for a device (/cgi/mtc/dpd).
package se.obvonia.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.obvonia.android.mobitime.GDPR.Models.AgreeToResourcesReply;
import se.obvonia.android.mobitime.GDPR.Models.Agreement;
import se.obvonia.android.mobitime.GDPR.Models.PDLogEvent;
import se.obvonia.android.mobitime.GDPR.Models.ResourceAgreement;
import se.obvonia.android.mobitime.GDPR.Models.SendPersonalDataReply;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class PersonalData {

    private static final int TYPE_FILE = 0;

    /** A mail the server sent. */
    public static class Mail {
        public final String to;
        public final String text;

        Mail(String to, String text) {
            this.to = to;
            this.text = text;
        }
    }

    private final StandInData data;
    private final Map<String, Map<String, Agreement>> agreements = new HashMap<>();
    private final Map<String, List<PDLogEvent>> events = new HashMap<>();
    public final List<Mail> outbox = new ArrayList<>();

    PersonalData(StandInData data) {
        this.data = data;
    }

    /** Publishes a region's policy, or a new version of it, which its users are asked to agree to. */
    public synchronized void putPolicy(int region, String id, String text) {
        StandInData.PolicyData policy = data.findPolicy(region, id);
        if (policy == null) {
            policy = new StandInData.PolicyData();
            policy.region = region;
            policy.id = id;
            data.policies.add(policy);
        }
        policy.text = text;
    }

    /** Whether the server holds anything about the device. */
    public synchronized boolean holds(String device) {
        return agreements.containsKey(device) || events.containsKey(device);
    }

    static byte[] getChecksum(StandInData.PolicyData policy) {
        return XUtils.SHA1Encode(policy.text.getBytes(StandardCharsets.UTF_8));
    }

    private static String getKey(StandInData.PolicyData policy) {
        return policy.region + "/" + TYPE_FILE + "/" + policy.id;
    }

    /** The policies as program info item 11 lists them for the device: each with the agreement the device made to it. */
    synchronized ByteArrayOutput encodeAgreements(String device) {
        Map<String, Agreement> made = agreements.get(device);
        ByteArrayOutput out = new ByteArrayOutput();
        for (StandInData.PolicyData policy : data.policies) {
            ProtocolBufferOutput rid = new ProtocolBufferOutput();
            rid.write(1, policy.region);
            rid.write(2, TYPE_FILE);
            rid.write(3, policy.id);
            ProtocolBufferOutput item = new ProtocolBufferOutput();
            item.write(ResourceAgreement.KEY_RID, rid);
            item.writeIfNotNull(ResourceAgreement.KEY_CHECKSUM, getChecksum(policy));
            Agreement agreement = made == null ? null : made.get(getKey(policy));
            if (agreement != null) {
                item.write(ResourceAgreement.KEY_AGREEMENT, agreement.getProtocolBufferOutput());
            }
            out.writePCountedProtocolBufferOutput(item);
        }
        return out;
    }

    /** Program info item 12: whether the policies must be agreed to. */
    ByteArrayOutput encodeRequired() {
        ByteArrayOutput out = new ByteArrayOutput();
        out.writeBoolean(data.agreementRequired);
        return out;
    }

    /** /cgi/mtc/atres?key=<resource key>&chk=<checksum>...: records the device's agreement to each policy version it names. */
    synchronized byte[] agree(Map<String, String> query, byte[] body) throws Exception {
        String device = getDevice(query);
        String[] keys = StandInServer.values(query, "key");
        String[] checksums = StandInServer.values(query, "chk");
        if (keys.length == 0 || keys.length != checksums.length) {
            throw new StandInServer.Failure(400, "Each agreement needs a key and a checksum");
        }
        AgreeToResourcesReply reply = new AgreeToResourcesReply();
        reply.agreements = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            StandInData.PolicyData policy = findPolicy(keys[i]);
            if (policy == null) {
                throw new StandInServer.Failure(404, "No policy " + keys[i]);
            }
            Agreement agreement = new Agreement();
            agreement.checksum = StringUtils.hexDecode(checksums[i]);
            if (!Arrays.equals(agreement.checksum, getChecksum(policy))) {
                throw new StandInServer.Failure(409, "The policy " + keys[i] + " has changed");
            }
            agreement.time = System.currentTimeMillis();
            agreements.computeIfAbsent(device, d -> new LinkedHashMap<>()).put(keys[i], agreement);
            reply.agreements.add(agreement);
        }
        return reply.getProtocolBufferOutput().toByteArray();
    }

    /** /cgi/mtc/spd?cmd=gel gives the log of the device's requests; cmd=opd&ea=<e-mail> sends its personal data there. */
    synchronized byte[] send(Map<String, String> query, byte[] body) throws Exception {
        String device = getDevice(query);
        String command = query.get("cmd");
        if ("opd".equals(command)) {
            String email = query.get("ea");
            if (email == null || !email.contains("@")) {
                throw new StandInServer.Failure(400, "No e-mail address");
            }
            log(device, PDLogEvent.EVENT_TYPE_DATA_EXPORT_ORDERED, "Personal data ordered to " + email);
            outbox.add(new Mail(email, describe(device)));
            log(device, PDLogEvent.EVENT_TYPE_DATA_EXPORT_SENT, "Personal data sent to " + email);
        } else if (!"gel".equals(command)) {
            throw new StandInServer.Failure(400, "Unknown command " + command);
        }
        SendPersonalDataReply reply = new SendPersonalDataReply();
        reply.log_event = new ArrayList<>(events.getOrDefault(device, new ArrayList<>()));
        return reply.getProtocolBufferOutput().toByteArray();
    }

    /** /cgi/mtc/dpd: deletes all that the server holds about the device. */
    synchronized byte[] delete(Map<String, String> query, byte[] body) throws Exception {
        String device = getDevice(query);
        agreements.remove(device);
        events.remove(device);
        return new byte[0];
    }

    private void log(String device, int type, String text) {
        PDLogEvent event = new PDLogEvent();
        event.time = System.currentTimeMillis();
        event.event = type;
        event.text = text;
        events.computeIfAbsent(device, d -> new ArrayList<>()).add(0, event);
    }

    // The personal data held about the device, as the mail sends it
    private String describe(String device) {
        StringBuilder text = new StringBuilder("Device: ").append(device).append('\n');
        for (Map.Entry<String, Agreement> agreement : agreements.getOrDefault(device, new HashMap<>()).entrySet()) {
            text.append("Agreed to ").append(agreement.getKey()).append(" version ")
                    .append(StringUtils.hexEncode(agreement.getValue().checksum)).append(" at ")
                    .append(new Date(agreement.getValue().time)).append('\n');
        }
        for (PDLogEvent event : events.get(device)) {
            text.append(new Date(event.time)).append(": ").append(event.text).append('\n');
        }
        return text.toString();
    }

    private StandInData.PolicyData findPolicy(String key) {
        for (StandInData.PolicyData policy : data.policies) {
            if (getKey(policy).equals(key)) {
                return policy;
            }
        }
        return null;
    }

    private static String getDevice(Map<String, String> query) throws StandInServer.Failure {
        String device = query.get("uuid");
        if (device == null) {
            throw new StandInServer.Failure(400, "No device");
        }
        return device;
    }
}
