// Stands in for the booking web page of a callable line's web method (URLRequestTransportMethod.URL), which the app
// opens in WebSiteOrderActivity: GET /cgi/mtws/rtm?r=<region>&jlc=&js=&jli= answers a plain form for that journey's
// booking; its submit (POST, the form's fields) books the journey with Rtms for the account of the phone number given
// and returns to /cgi/mtws/in/emsrtm?order=<id>, where the app ends the page.
package se.obvonia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import se.obvonia.android.mobitime.journey.Models.Journey;
import se.obvonia.util.IOUtils;

class BookingPage implements HttpHandler {

    static final String PATH = "/cgi/mtws/rtm";

    private final Rtms rtms;
    private final String base;

    BookingPage(Rtms rtms, String base) {
        this.rtms = rtms;
        this.base = base;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String page;
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                String form = new String(IOUtils.readByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Location", base + "/cgi/mtws/in/emsrtm?order=" + rtms.book(StandInServer.query(form)));
                code = 303;
                page = "";
            } else {
                page = form(StandInServer.query(exchange.getRequestURI().getRawQuery()));
            }
        } catch (StandInServer.Failure e) {
            code = e.code < 600 ? e.code : 400;
            page = "<html><body><p>" + e.getMessage() + "</p></body></html>";
        } catch (RuntimeException e) {
            code = 400;
            page = "<html><body><p>" + e + "</p></body></html>";
        }
        byte[] answer = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private String form(Map<String, String> query) throws StandInServer.Failure {
        Journey journey = rtms.journey(query);
        StringBuilder page = new StringBuilder("<html><body><h1>")
                .append(journey.links[0].from.getName()).append(" - ").append(journey.links[journey.links.length - 1].to.getName())
                .append(' ').append(journey.depdate).append("</h1><form method=\"post\" action=\"").append(PATH).append("\">");
        for (String name : new String[]{"r", "jlc", "js", "jli"}) {
            page.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(query.get(name)).append("\">");
        }
        return page.append("<p>Phone <input type=\"tel\" name=\"phone\"></p><p>Travellers <input type=\"number\" name=\"tc\" value=\"1\"></p>")
                .append("<input type=\"submit\" value=\"Book\"></form></body></html>").toString();
    }
}
