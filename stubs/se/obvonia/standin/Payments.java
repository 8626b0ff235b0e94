// Stands in for the MobiTime server's ticket orders and billing on /cgi/mtc/ptic (the commands of PatternTicketOrder):
// the store information of a product from stubs/standin/data.json ("payments"), orders registered for a payment
// method, purchases and refunds. No payment service is reached: every order stays unpaid until a test calls setPaid.
package se.obvonia.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.obvonia.android.mobitime.journey.Models.JourneyPrice;
import se.obvonia.android.mobitime.payment.Models.PatternTicketOrder;
import se.obvonia.android.mobitime.payment.Models.PaymentMethod;
import se.obvonia.android.mobitime.payment.Models.PurchaseTicketPreview;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.ProtocolBufferOutput;

public class Payments {

    /** An order the app registered; a paid one is a ticket. */
    public static class Order {
        public final String session;
        public final String ordernr;
        public final int region;
        public final String product;
        public final JourneyPrice price;
        public final int paymentMethod;
        boolean paid;
        boolean refunded;
        boolean later;
        int minutes;

        Order(String session, String ordernr, int region, String product, JourneyPrice price, int paymentMethod) {
            this.session = session;
            this.ordernr = ordernr;
            this.region = region;
            this.product = product;
            this.price = price;
            this.paymentMethod = paymentMethod;
        }
    }

    private final StandInData.PaymentData data;
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Tickets tickets;
    private final String base;
    private final Rtms rtms;

    Payments(StandInData data, Ptic ptic, Tickets tickets, String base, Rtms rtms) {
        this.data = data.payments;
        this.tickets = tickets;
        this.base = base;
        this.rtms = rtms;
        ptic.commands.put((long) PatternTicketOrder.COMMAND_CREATE_SESSION, (query, request) -> storeInformation(request));
        ptic.commands.put((long) PatternTicketOrder.COMMAND_REGISTER_PAYMENT, (query, request) -> register(request));
        ptic.commands.put((long) PatternTicketOrder.COMMAND_PURCHASE, (query, request) -> purchase(request));
        ptic.commands.put((long) PatternTicketOrder.COMMAND_REFUND_TICKET_TEXT, (query, request) -> refundText(request));
        ptic.commands.put((long) PatternTicketOrder.COMMAND_REFUND_TICKET, (query, request) -> refund(request));
        Ptic.Command fetch = ptic.commands.get(Tickets.GET_TICKET);
        ptic.commands.put(Tickets.GET_TICKET, (query, request) -> {
            Order order = orders.get(request.getString(PatternTicketOrder.KEY_SESSION));
            if (order != null && !order.paid) {
                throw new StandInServer.Failure(PatternTicketOrder.ERROR_SESSION_NOT_PAID, "The order is not paid");
            }
            return fetch.answer(query, request);
        });
    }

    /** The Klarna Payments page: its widget approves at once and hands the app an authorization token for the order. */
    synchronized byte[] klarnaPage(Map<String, String> query, byte[] body) throws StandInServer.Failure {
        Order order = orders.get(query.get("session"));
        if (order == null) {
            throw new StandInServer.Failure(404, "No such order");
        }
        return ("<html><body><script>Android.klarnaCallback(JSON.stringify({response: {authorization_token: 'kp-" + order.ordernr
                + "', approved: true}}));</script></body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Billing's confirmation, which only a test gives: the order of the session is paid. */
    public synchronized void setPaid(String session) {
        orders.get(session).paid = true;
    }

    public synchronized List<Order> getOrders() {
        return new ArrayList<>(orders.values());
    }

    public synchronized List<Order> getPaidOrders() {
        List<Order> paid = new ArrayList<>();
        for (Order order : orders.values()) {
            if (order.paid && !order.refunded) {
                paid.add(order);
            }
        }
        return paid;
    }

    private StandInData.ProductData product(ProtocolBufferInput request) throws StandInServer.Failure {
        int region = request.getInt32(PatternTicketOrder.KEY_REGION, -1);
        String area = request.getString(PatternTicketOrder.KEY_AREA_ID);
        String booking = request.getString(PatternTicketOrder.KEY_RTM_ORDER_ID);
        // A callable journey's reservation is paid with its line's product
        if (booking != null) {
            area = rtms.product(request.getString(PatternTicketOrder.KEY_REGID), booking);
        }
        String smsCode = request.getString(PatternTicketOrder.KEY_SMS_CODE);
        for (StandInData.ProductData product : data.products) {
            if (product.region == region && (product.area.equals(area) || product.price(smsCode) != null)) {
                return product;
            }
        }
        throw new StandInServer.Failure(PatternTicketOrder.ERROR_TICKET_TYPE_NOT_FOUND, "No such ticket in the region");
    }

    // The chosen prices (code, or index into the product's prices, and count) added up, or one of the product's first price
    private static JourneyPrice total(StandInData.ProductData product, ProtocolBufferInput request) throws StandInServer.Failure {
        int validCount = request.getInt32(PatternTicketOrder.KEY_VALID_COUNT, 1);
        ProtocolBufferInput[] selections = request.getProtocolBufferInputArray(PatternTicketOrder.KEY_PRICE_INDEX);
        long amount = 0;
        List<String> names = new ArrayList<>();
        if (selections == null) {
            StandInData.PriceData price = product.prices.get(0);
            amount = price.amount;
            names.add(price.name);
        } else {
            for (ProtocolBufferInput selection : selections) {
                String code = selection.getString(3);
                int index = selection.getInt32(1, -1);
                StandInData.PriceData price = code != null ? product.price(code)
                        : index >= 0 && index < product.prices.size() ? product.prices.get(index) : null;
                int count = selection.getInt32(2, 1);
                if (price == null || count < 1) {
                    throw new StandInServer.Failure(PatternTicketOrder.ERROR_JOURNEY_PRICE_INDEX_NOT_VALID, "No such price");
                }
                amount += price.amount * count;
                names.add(0, count + " " + price.name);
            }
        }
        return new JourneyPrice(String.join(", ", names), null, null, null, null, 0, amount * validCount, "SEK", null);
    }

    private ProtocolBufferOutput storeInformation(ProtocolBufferInput request) throws StandInServer.Failure {
        StandInData.ProductData product = product(request);
        ProtocolBufferOutput preview = new ProtocolBufferOutput();
        preview.write(PurchaseTicketPreview.KEY_PRICE, total(product, request).getProtocolBufferOutput());
        preview.write(PurchaseTicketPreview.KEY_DESC, product.name);
        long lastActivation = lastActivation(request.getBoolean(PatternTicketOrder.KEY_ACTIVATE_LATER, false));
        long start = lastActivation == 0 ? System.currentTimeMillis() : 0;
        preview.write(PurchaseTicketPreview.KEY_VALID_START, start);
        preview.write(PurchaseTicketPreview.KEY_VALID_END, start + product.minutes * 60000L);
        preview.write(PurchaseTicketPreview.KEY_REAL_LAST_ACTIVATION, lastActivation);
        preview.write(PurchaseTicketPreview.KEY_VALID_COUNT, request.getInt32(PatternTicketOrder.KEY_VALID_COUNT, 1));
        preview.write(PurchaseTicketPreview.KEY_EXPIRE_DURATION, product.minutes * 60000L);

        ProtocolBufferOutput answer = new ProtocolBufferOutput();
        answer.write(PatternTicketOrder.KEY_TICKET_PREVIEW, preview);
        answer.write(PatternTicketOrder.KEY_MAX_TICKETS, data.maxTickets);
        answer.write(PatternTicketOrder.KEY_PRODUCT_ID, product.area);
        for (StandInData.PriceData price : product.prices) {
            answer.write(PatternTicketOrder.KEY_TICKET_PRICE_LIST,
                    new JourneyPrice(price.name, null, null, null, price.code, 0, price.amount, "SEK", null).getProtocolBufferOutput());
        }
        for (PaymentMethod method : data.methods) {
            answer.write(PatternTicketOrder.KEY_PAYMENT_METHOD, method.getProtocolBufferOutput());
        }
        return answer;
    }

    private synchronized ProtocolBufferOutput register(ProtocolBufferInput request) throws StandInServer.Failure {
        int methodId = request.getInt32(PatternTicketOrder.KEY_PAYMENT_METHOD_ID, -1);
        PaymentMethod method = null;
        for (PaymentMethod each : data.methods) {
            if (each.id == methodId) {
                method = each;
            }
        }
        if (method == null) {
            throw new StandInServer.Failure(PatternTicketOrder.ERROR_PAYMENT_METHOD_ID_NOT_SUPPORTED, "The payment method is not offered");
        }
        StandInData.ProductData product = product(request);
        Order order = new Order(UUID.randomUUID().toString(), String.valueOf(1001 + orders.size()),
                product.region, product.name, total(product, request), methodId);
        order.minutes = product.minutes;
        order.later = request.getBoolean(PatternTicketOrder.KEY_ACTIVATE_LATER, false);
        orders.put(order.session, order);

        ProtocolBufferOutput answer = new ProtocolBufferOutput();
        answer.write(PatternTicketOrder.KEY_SESSION, order.session);
        answer.write(PatternTicketOrder.KEY_ORDERNR, order.ordernr);
        answer.write(PatternTicketOrder.KEY_CARD_SESSION, "cs-" + order.session);
        if (method.type == PaymentMethod.TYPE_SWISH) {
            answer.write(PatternTicketOrder.KEY_PSP_TERMINAL_URL, "swish://paymentrequest?token=" + order.ordernr);
        } else if (method.type == PaymentMethod.TYPE_NETS) {
            // The Nets terminal takes no card here: it returns to the app's nets2 address at once
            answer.write(PatternTicketOrder.KEY_PSP_TERMINAL_URL, base + "/cgi/mtws/in/nets2?transactionId=" + order.ordernr + "&status=OK");
        } else if (method.type == PaymentMethod.TYPE_KLARNA_PAYMENTS) {
            answer.write(PatternTicketOrder.KEY_PSP_TERMINAL_URL, base + "/cgi/klarna.payments?session=" + order.session);
        }
        return answer;
    }

    private Order order(ProtocolBufferInput request) throws StandInServer.Failure {
        Order order = orders.get(request.getString(PatternTicketOrder.KEY_SESSION));
        if (order == null) {
            throw new StandInServer.Failure(PatternTicketOrder.ERROR_SESSION_NOT_FOUND, "No such order");
        }
        if (order.refunded) {
            throw new StandInServer.Failure(PatternTicketOrder.ERROR_PURCHASE_NOT_VALID, "The order is refunded");
        }
        return order;
    }

    private synchronized ProtocolBufferOutput purchase(ProtocolBufferInput request) throws StandInServer.Failure {
        Order order = order(request);
        if (!order.paid) {
            throw new StandInServer.Failure(PatternTicketOrder.ERROR_SESSION_NOT_PAID, "The order is not paid");
        }
        if (tickets.get(order.session) == null) {
            String amount = JourneyPrice.amountToText(order.price.amount) + " " + order.price.currency;
            tickets.issue(order.session, order.ordernr, Tickets.device(request), order.region, order.product, order.price.typename,
                    amount, order.price.amount, order.minutes, lastActivation(order.later), order.product);
        }
        ProtocolBufferOutput answer = new ProtocolBufferOutput();
        answer.write(PatternTicketOrder.KEY_SESSION, order.session);
        answer.write(PatternTicketOrder.KEY_ORDERNR, order.ordernr);
        return answer;
    }

    // A ticket to be activated later must be activated, and may be refunded, until this time; 0 for one active at once
    private long lastActivation(boolean later) {
        return later ? System.currentTimeMillis() + data.activateWithinDays * 24 * 60 * 60000L : 0;
    }

    private synchronized ProtocolBufferOutput refundText(ProtocolBufferInput request) throws StandInServer.Failure {
        Order order = paidOrder(request);
        return new ProtocolBufferOutput().write(PatternTicketOrder.KEY_CREDIT_TICKET_TEXT,
                String.format("%s (%s) is refunded with %s to the payment it was bought with.", order.product,
                        order.price.typename, JourneyPrice.amountToText(order.price.amount) + " " + order.price.currency));
    }

    private synchronized ProtocolBufferOutput refund(ProtocolBufferInput request) throws StandInServer.Failure {
        Order order = paidOrder(request);
        order.refunded = true;
        if (tickets.get(order.session) != null) {
            tickets.credit(order.session);
        }
        return new ProtocolBufferOutput().write(PatternTicketOrder.KEY_STATUS, PatternTicketOrder.STATUS_CREDIT);
    }

    private Order paidOrder(ProtocolBufferInput request) throws StandInServer.Failure {
        Order order = order(request);
        if (!order.paid) {
            throw new StandInServer.Failure(PatternTicketOrder.ERROR_SESSION_NOT_PAID, "The order is not paid");
        }
        return order;
    }
}
