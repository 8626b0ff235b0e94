// Stands in for the MobiTime server's program info (/cgi/mtc/pi), as AppProperties.loadProgramInfo reads it: the
// regions with their features and colours, the server time and the time zones, and the current validity of each
// resource that the app holds.
package se.obvonia.standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import se.obvonia.util.ByteArrayInput;
import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.IOUtils;
import se.obvonia.util.ProtocolBufferOutput;

class ProgramInfo {

    private static final int MAIN_VERSION = 0;
    private static final long TIME_TO_LIVE = 3600;

    // The program info keys that AppProperties reads
    private static final int KEY_REGIONS = 0;
    private static final int KEY_TIME = 6;
    private static final int KEY_CHANGE_UUID = 8;
    private static final int KEY_TIME_ZONE = 10;
    private static final int KEY_POPUP_LINK_MESSAGE = 13;
    private static final int KEY_RESOURCE_AGREEMENT = 11;
    private static final int KEY_RESOURCE_AGREEMENT_REQUIRED = 12;

    // The region keys that Region(ByteArrayInput) reads
    private static final int REGION_KEY_COLORS = 0;
    private static final int REGION_KEY_FLAGS = 4;
    private static final int REGION_KEY_TIME_ZONE_INDEX = 14;
    private static final int REGION_KEY_WEB_LINK_LIST = 11;
    private static final int REGION_KEY_VEHICLE_MAP = 10;

    private final StandInData data;
    final Resources resources;
    final PersonalData personalData;

    ProgramInfo(StandInData data) {
        this.data = data;
        this.resources = new Resources(data);
        this.personalData = new PersonalData(data);
    }

    /** The answer to AppProperties.loadProgramInfo(): the program info, then the validities of the resources it asks about. */
    byte[] answer(Map<String, String> query, byte[] body) throws Exception {
        ByteArrayInput request = new ByteArrayInput(body);
        if (request.readUPacked() != MAIN_VERSION) {
            throw new StandInServer.Failure(400, "Unknown program info version");
        }
        request.readPCountedByteArray(); // the client's statistics, which the stand-in keeps no record of
        ByteArrayInput identifiers = request.readPCountedByteArrayInput();
        ByteArrayOutput validities = new ByteArrayOutput();
        while (identifiers.remaining() > 0) {
            ByteArrayInput identifier = identifiers.readPCountedByteArrayInput();
            validities.writePCountedByteArrayOutput(resources.getValidity(identifier.readUPacked(), identifier.readUPacked(), identifier.readString()));
        }

        ByteArrayOutput answer = new ByteArrayOutput();
        answer.writeUPacked(MAIN_VERSION);
        String device = query.get("uuid");
        answer.writePCountedByteArray(device != null ? encode(device, false) : encode(UUID.randomUUID().toString().replace("-", ""), true));
        answer.writePCountedByteArray(StandInServer.encrypt(validities.toByteArray()));
        return answer.toByteArray();
    }

    /** The program info as AppProperties.loadProgramInfo(ByteArrayInput, int) reads it, online or from res/raw/pi, for the device (the app's uuid), which isNew gives it. */
    byte[] encode(String device, boolean isNew) throws Exception {
        long now = System.currentTimeMillis();
        ByteArrayOutput regions = new ByteArrayOutput();
        for (StandInData.RegionData region : data.regions) {
            regions.writePCountedByteArrayOutput(encode(region));
        }
        ByteArrayOutput time = new ByteArrayOutput();
        time.writeS64(now);
        ByteArrayOutput timeZones = new ByteArrayOutput();
        for (String id : data.timeZones) {
            timeZones.writePCountedProtocolBufferOutput(encode(TimeZone.getTimeZone(id), now));
        }

        ByteArrayOutput items = new ByteArrayOutput();
        writeItem(items, KEY_REGIONS, regions);
        writeItem(items, KEY_TIME, time);
        writeItem(items, KEY_TIME_ZONE, timeZones);
        if (data.popupLinkMessage != null) {
            writeItem(items, KEY_POPUP_LINK_MESSAGE, encode(data.popupLinkMessage));
        }
        if (isNew) {
            ByteArrayOutput uuid = new ByteArrayOutput();
            uuid.writeByteArray(ByteArrayInput.getBytes(device));
            writeItem(items, KEY_CHANGE_UUID, uuid);
        }
        writeItem(items, KEY_RESOURCE_AGREEMENT, personalData.encodeAgreements(device));
        writeItem(items, KEY_RESOURCE_AGREEMENT_REQUIRED, personalData.encodeRequired());
        ByteArrayOutput body = new ByteArrayOutput();
        body.writeU32(now / 1000 + TIME_TO_LIVE);
        body.writePCountedByteArrayOutput(items);
        return StandInServer.encrypt(IOUtils.compress(body.toByteArray()));
    }

    private static ByteArrayOutput encode(StandInData.RegionData region) {
        ByteArrayOutput colors = new ByteArrayOutput();
        for (Map.Entry<Integer, String> color : region.colors.entrySet()) {
            colors.writeUPacked(color.getKey());
            colors.writeS32(StandInData.color(color.getValue()) ^ 0xFF000000);
        }
        ByteArrayOutput timeZone = new ByteArrayOutput();
        timeZone.writeUPacked(region.timeZone);
        ByteArrayOutput items = new ByteArrayOutput();
        writeItem(items, REGION_KEY_COLORS, colors);
        writeItem(items, REGION_KEY_TIME_ZONE_INDEX, timeZone);
        ByteArrayOutput flags = new ByteArrayOutput();
        flags.writeUPacked(region.flags);
        writeItem(items, REGION_KEY_FLAGS, flags);
        ByteArrayOutput vehicleMap = new ByteArrayOutput();
        vehicleMap.writeUPacked(region.vehicleMap);
        writeItem(items, REGION_KEY_VEHICLE_MAP, vehicleMap);
        if (region.webLinks != null) {
            ByteArrayOutput webLinks = new ByteArrayOutput();
            for (StandInData.LinkData link : region.webLinks) {
                webLinks.writePCountedByteArray(encode(link, link.external).toByteArray());
            }
            writeItem(items, REGION_KEY_WEB_LINK_LIST, webLinks);
        }

        ByteArrayOutput out = new ByteArrayOutput();
        out.writeUPacked(region.id);
        out.writeUPacked(region.getFeatures());
        out.writeString(region.name);
        out.writePCountedByteArrayOutput(items);
        return out;
    }

    // As PopupLinkMessage(ProtocolBufferInput) and WebLink(ProtocolBufferInput) read it
    private static ByteArrayOutput encode(StandInData.PopupLinkMessageData message) {
        ProtocolBufferOutput out = new ProtocolBufferOutput();
        out.write(1, message.message);
        for (StandInData.LinkData link : message.links) {
            out.write(2, encode(link, true));
        }
        ByteArrayOutput bytes = new ByteArrayOutput();
        bytes.writeByteArray(out.toByteArray());
        return bytes;
    }

    private static ProtocolBufferOutput encode(StandInData.LinkData link, boolean external) {
        ProtocolBufferOutput webLink = new ProtocolBufferOutput();
        webLink.write(1, link.url);
        webLink.write(2, link.label);
        webLink.write(4, external);
        return webLink;
    }

    // As RegionTimeZone(ProtocolBufferInput) reads it
    private static ProtocolBufferOutput encode(TimeZone zone, long now) {
        ProtocolBufferOutput out = new ProtocolBufferOutput();
        out.write(1, zone.getID());
        out.write(2, zone.getDisplayName());
        out.writeS32(3, zone.getRawOffset() / 1000);
        out.writeS32(4, zone.getOffset(now) / 1000);
        out.write(5, zone.useDaylightTime());
        return out;
    }

    private static void writeItem(ByteArrayOutput items, int key, ByteArrayOutput value) {
        items.writeUPacked(key);
        items.writePCountedByteArrayOutput(value);
    }
}
