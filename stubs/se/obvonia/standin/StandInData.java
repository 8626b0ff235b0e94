// Stands in for the MobiTime server's database: the data set in stubs/standin/data.json, read with gson.
package se.obvonia.standin;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

class StandInData {

    static class RegionData {
        int id;
        String name;
        int timeZone;
        int[] features;
        Map<Integer, String> colors;

        int getFeatures() {
            int bits = 0;
            for (int feature : features) {
                bits |= feature;
            }
            return bits;
        }
    }

    static class DeviationData {
        int region;
        String header;
        String body;
        String start;
        String end;
    }

    static class PrepaidData {
        String code;
        String from;
        int region;
        String desc;
        String type;
        String price;
        long amount;
        long minutes;
        String[] zones;
    }

    List<String> timeZones;
    List<RegionData> regions;
    List<DeviationData> deviations;
    List<PrepaidData> prepaidTickets;

    RegionData findRegion(int id) {
        for (RegionData region : regions) {
            if (region.id == id) {
                return region;
            }
        }
        return null;
    }

    static int color(String hex) {
        return (int) Long.parseLong(hex.substring(1), 16) | 0xFF000000;
    }

    static StandInData load() throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(StandInServer.DIR + "data.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, StandInData.class);
        }
    }
}
