// Stands in for the booking web page of a callable line's web method (URLRequestTransportMethod.URL), which the app
// opens in WebSiteOrderActivity: /cgi/mtws/rtm?r=<region>&jlc=&js=&jli= answers a plain form for that journey's
// booking, whose submit posts its fields to /cgi/mtws/in/emsrtm, where the app ends the page; that address books the
// journey with Rtms for the account of the phone number given.
package se.obvonia.standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import se.obvonia.android.mobitime.journey.Models.Journey;

class BookingPage {

    static final String PATH = "/cgi/mtws/rtm";
    static final String RETURN_PATH = "/cgi/mtws/in/emsrtm";

    private final Rtms rtms;

    BookingPage(Rtms rtms) {
        this.rtms = rtms;
    }

    byte[] form(Map<String, String> query, byte[] body) throws StandInServer.Failure {
        Journey journey = rtms.journey(query);
        StringBuilder page = new StringBuilder("<html><body><h1>")
                .append(journey.links[0].from.getName()).append(" - ").append(journey.links[journey.links.length - 1].to.getName())
                .append(' ').append(journey.depdate).append("</h1><form method=\"post\" action=\"").append(RETURN_PATH).append("\">");
        for (String name : new String[]{"r", "jlc", "js", "jli"}) {
            page.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(query.get(name)).append("\">");
        }
        page.append("<p>Phone <input type=\"tel\" name=\"phone\"></p><p>Travellers <input type=\"number\" name=\"tc\" value=\"1\"></p>")
                .append("<input type=\"submit\" value=\"Book\"></form></body></html>");
        return page.toString().getBytes(StandardCharsets.UTF_8);
    }

    byte[] book(Map<String, String> query, byte[] body) throws StandInServer.Failure {
        String order = rtms.book(StandInServer.query(new String(body, StandardCharsets.UTF_8)));
        return ("<html><body><p>Booked: " + order + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }
}
