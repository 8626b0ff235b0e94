// Stands in for the MobiTime server's database: the data set in stubs/standin/data.json, read with gson.
package se.obvonia.standin;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class StandInData {

    static class RegionData {
        int id;
        String name;
        String orgnr;
        int timeZone;
        int[] features;
        int flags;
        int vehicleMap;
        Map<Integer, String> colors;
        List<LinkData> webLinks;
        String about;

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
        String[] lines;
    }

    static class LinkData {
        String label;
        String url;
        boolean external;
    }

    static class PopupLinkMessageData {
        String message;
        List<LinkData> links;
    }

    static class AccountData {
        String name;
        List<String> mobileNumbers = new ArrayList<>();
        List<String> emails = new ArrayList<>();
    }

    static class StopAreaData {
        int id;
        int region;
        String name;
        double lat;
        double lon;
    }

    static class LineData {
        String id;
        int region;
        String name;
        int[] stops;
        int[] minutes;
        String first;
        String last;
        int every;
        String product;
    }

    static class PolicyData {
        int region;
        String id;
        String text;
    }

    static class PriceData {
        String code;
        String name;
        long amount;
    }

    static class ProductData {
        int region;
        String area;
        String name;
        int minutes;
        List<PriceData> prices;

        PriceData price(String code) {
            for (PriceData price : prices) {
                if (price.code.equals(code)) {
                    return price;
                }
            }
            return null;
        }
    }

    static class InvoiceCompanyData {
        static class DepartmentData {
            String id;
            String name;
            String address;
            List<String[]> purposes;
        }

        String id;
        String name;
        String address;
        List<String> numbers;
        List<DepartmentData> departments;
    }

    static class PaymentData {
        int maxTickets;
        int activateWithinDays;
        List<se.obvonia.android.mobitime.payment.Models.PaymentMethod> methods;
        List<ProductData> products;
    }

    static class TimetableData {
        static class DayTypeData {
            int days;
            int every;
            String from;
        }

        static class NoteData {
            String line;
            String id;
            String text;
            String from;
            String to;

            // A note marks the departures that leave the line's first stop from its from to its to
            boolean covers(LocalTime start) {
                return !start.isBefore(LocalTime.parse(from)) && !start.isAfter(LocalTime.parse(to));
            }
        }

        static class DatedDayData {
            String line;
            String date;
            String name;
            int days;
        }

        String validFrom;
        String validTo;
        List<DayTypeData> dayTypes;
        List<String> continental;
        List<NoteData> notes;
        List<DatedDayData> datedDays;
    }

    static class LineTypeData {
        int id;
        String name;
        List<String> lines;
    }

    static class FareData {
        int region;
        String type;
        String name;
        long amount;
        String currency;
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

    static class RtmMethodData {
        int region;
        String line;
        int type;
        String title;
        String desc;
        String url;
        String loginRequiredText;
        String terms;
    }

    List<String> timeZones;
    List<RegionData> regions;
    List<StopAreaData> stopAreas;
    List<LineData> lines;
    List<DeviationData> deviations;
    PopupLinkMessageData popupLinkMessage;
    List<AccountData> accounts;
    boolean agreementRequired;
    List<PolicyData> policies = new ArrayList<>();
    PaymentData payments;
    List<InvoiceCompanyData> invoiceCompanies;
    Map<String, String> texts;
    List<TicketTypes.RegionTickets> tickets;
    TimetableData timetables;
    List<LineTypeData> lineTypes;
    List<FareData> fares;
    List<PrepaidData> prepaidTickets;
    List<LineData> callableLines = new ArrayList<>();
    List<RtmMethodData> rtmMethods = new ArrayList<>();

    RegionData findRegion(int id) {
        for (RegionData region : regions) {
            if (region.id == id) {
                return region;
            }
        }
        return null;
    }

    PolicyData findPolicy(int region, String id) {
        for (PolicyData policy : policies) {
            if (policy.region == region && policy.id.equals(id)) {
                return policy;
            }
        }
        return null;
    }

    StopAreaData findStopArea(int id) {
        for (StopAreaData stopArea : stopAreas) {
            if (stopArea.id == id) {
                return stopArea;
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
