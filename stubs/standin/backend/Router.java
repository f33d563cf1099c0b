// Part of the stand-in for the app's payment backend: reads each HTTP call (session stamp, then payload,
// both length-delimited), finds its session and user, and answers from Store; also serves the 3-D Secure
// bank page, the TermUrl page (secure_code.jsp) calling the app's "Nix" bridge, pictures, and the
// stand-in-only calls under /stub/.
package standin.backend;

import app.proto.CacheProto;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class Router implements HttpHandler {
    private interface Call {
        /** The answer's bytes; null = empty 200 ("not ready"). */
        byte[] answer(Store.Session s, Store.User u, InputStream payload) throws IOException;
    }

    private static final class Route {
        final boolean merchant, unregistered;
        final Call call;

        Route(boolean merchant, boolean unregistered, Call call) {
            this.merchant = merchant;
            this.unregistered = unregistered;
            this.call = call;
        }
    }

    private static final class BadRequest extends IOException {
        BadRequest(String message) {
            super(message);
        }
    }

    private final Store store;
    private final Map<String, Route> routes = new HashMap<>();

    Router(Store store) {
        this.store = store;
        Store st = store;
        // paths without the merchant id
        add("/sms/send", false, true, (s, u, in) -> b(st.sendOtp(s, need(CacheProto.OtpRequest.parseDelimitedFrom(in)))));
        add("/sms/resend", false, true, (s, u, in) -> b(st.sendOtp(s, need(CacheProto.OtpRequest.parseDelimitedFrom(in)))));
        add("/sms/activateSession", false, true, (s, u, in) -> b(st.activate(s, need(CacheProto.OtpCode.parseDelimitedFrom(in)))));
        add("/messaging/updateId", false, false, (s, u, in) -> b(st.updatePushToken(u, need(CacheProto.MessagingToken.parseDelimitedFrom(in)))));
        add("/profile/updateTC", false, false, (s, u, in) -> b(st.acceptTerms(u)));
        add("/profile/deviceId/upgrade", false, false, (s, u, in) -> b(st.upgradeDevice(s, need(CacheProto.NewDeviceId.parseDelimitedFrom(in)))));
        add("/card/cardImageNew", false, false, (s, u, in) -> b(st.cardImage(u, need(CacheProto.LongValue.parseDelimitedFrom(in)))));
        add("/menu/fetchAll", false, false, (s, u, in) -> b(st.menus()));
        // paths followed by "/" + merchant id
        add("/profile/getProfileData", true, false, (s, u, in) -> b(st.profileData(u)));
        add("/profile/getMerchantLogos", true, false, (s, u, in) -> b(st.logos()));
        add("/card/link", true, false, (s, u, in) -> b(st.linkCard(u, need(CacheProto.CardLinkRequest.parseDelimitedFrom(in)))));
        add("/card/relink", true, false, (s, u, in) -> b(st.relinkCard(u, need(CacheProto.RelinkRequest.parseDelimitedFrom(in)))));
        add("/card/delink", true, false, (s, u, in) -> b(st.delinkCard(u, need(CacheProto.DelinkRequest.parseDelimitedFrom(in)))));
        add("/card/validate", true, false, (s, u, in) -> b(st.validateCard(u, need(CacheProto.CardValidation.parseDelimitedFrom(in)))));
        add("/card/bin", true, false, (s, u, in) -> b(st.cardBin(need(CacheProto.StringValue.parseDelimitedFrom(in)))));
        add("/card/scUrl", true, false, (s, u, in) -> b(st.scUrl(u, need(CacheProto.SecureCodeUrlRequest.parseDelimitedFrom(in)))));
        add("/card/get3dsAuthUrl", true, false, (s, u, in) -> b(st.authUrl(u, need(CacheProto.CardRef.parseDelimitedFrom(in)))));
        add("/card/get3dsValidateUrl", true, false, (s, u, in) -> b(st.validateUrl(u, need(CacheProto.CardRef.parseDelimitedFrom(in)))));
        add("/auth3Ds", true, false, (s, u, in) -> b(st.complete3ds(u, need(CacheProto.ThreeDsCompletion.parseDelimitedFrom(in)), Store.AUTH)));
        add("/validate3Ds", true, false, (s, u, in) -> b(st.complete3ds(u, need(CacheProto.ThreeDsCompletion.parseDelimitedFrom(in)), Store.VALIDATE)));
        add("/receipt/auth3ds/poll", true, false, (s, u, in) -> b(st.poll3ds(u, need(CacheProto.TransactionRef.parseDelimitedFrom(in)), Store.AUTH)));
        add("/receipt/validate3ds/poll", true, false, (s, u, in) -> b(st.poll3ds(u, need(CacheProto.TransactionRef.parseDelimitedFrom(in)), Store.VALIDATE)));
        add("/purchase", true, false, (s, u, in) -> b(st.purchase(s, u, need(CacheProto.PurchaseRequest.parseDelimitedFrom(in)), false)));
        add("/purchasePassword", true, false, (s, u, in) -> b(st.purchase(s, u, need(CacheProto.PurchaseRequest.parseDelimitedFrom(in)), true)));
        add("/receipt/poll", true, false, (s, u, in) -> b(st.pollReceipt(u, need(CacheProto.TransactionRef.parseDelimitedFrom(in)))));
        add("/lookup/query", true, false, (s, u, in) -> b(st.lookup(u, need(CacheProto.LookupRequest.parseDelimitedFrom(in)))));
        add("/lookup/queryVasV2", true, false, (s, u, in) -> b(st.queryVas(u, need(CacheProto.VasQuery.parseDelimitedFrom(in)))));
        add("/lookup/selectAccount", true, false, (s, u, in) -> b(st.selectAccount(u, need(CacheProto.VasQuery.parseDelimitedFrom(in)))));
        add("/voucher/voucherPurchase", true, false, (s, u, in) -> b(st.voucherPurchase(u, need(CacheProto.CardOption.parseDelimitedFrom(in)))));
        add("/profile/getProfile", true, false, (s, u, in) -> b(st.profile(u)));
        add("/profile/updateContact", true, false, (s, u, in) -> b(st.updateContact(s, u, need(CacheProto.ContactUpdate.parseDelimitedFrom(in)))));
        add("/profile/updateBilling", true, false, (s, u, in) -> b(st.updateBilling(s, u, need(CacheProto.BillingUpdate.parseDelimitedFrom(in)))));
        add("/profile/deleteBilling", true, false, (s, u, in) -> b(st.deleteAddress(s, u, need(CacheProto.AddressRef.parseDelimitedFrom(in)), true)));
        add("/profile/updateShipping", true, false, (s, u, in) -> b(st.updateShipping(s, u, need(CacheProto.ShippingUpdate.parseDelimitedFrom(in)))));
        add("/profile/deleteShipping", true, false, (s, u, in) -> b(st.deleteAddress(s, u, need(CacheProto.AddressRef.parseDelimitedFrom(in)), false)));
        add("/profile/resetProfile", true, false, (s, u, in) -> b(st.resetProfile(s, u)));
        add("/profile/createPassword", true, false, (s, u, in) -> b(st.createPassword(s, u, need(CacheProto.PasswordRequest.parseDelimitedFrom(in)))));
        add("/profile/validatePassword", true, false, (s, u, in) -> b(st.validatePassword(s, u, need(CacheProto.PasswordRequest.parseDelimitedFrom(in)))));
        add("/profile/updatePassword", true, false, (s, u, in) -> b(st.updatePassword(s, u, need(CacheProto.PasswordRequest.parseDelimitedFrom(in)))));
        add("/profile/getSessionMsisdn", true, false, (s, u, in) -> Store.utf8(st.msisdn(u)));
    }

    private void add(String path, boolean merchant, boolean unregistered, Call call) {
        routes.put(path, new Route(merchant, unregistered, call));
    }

    private static <T> T need(T payload) throws BadRequest {
        if (payload == null) {
            throw new BadRequest("payload missing");
        }
        return payload;
    }

    /** A message's bytes, or null (empty 200) for a "not ready" poll. */
    private static byte[] b(MessageLite m) {
        return m == null ? null : m.toByteArray();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/stub/")) {
                stub(ex, path, params(ex, body));
            } else if (path.equals("/acs")) {
                acsPage(ex, params(ex, body));
            } else if (path.equals("/acs/decide")) {
                acsDecide(ex, params(ex, body));
            } else if (path.endsWith("/secure_code.jsp")) {
                termPage(ex, params(ex, body));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", Png.tile(path.substring(5)));
            } else if ("GET".equals(method) && path.equals("/voucher/paymentOptions")) {
                if (store.maintenance((Store.User) null)) {
                    send(ex, 503, "text/plain", Store.utf8("down for maintenance"));
                    return;
                }
                send(ex, 200, "application/octet-stream", store.paymentOptions().toByteArray());
            } else if ("GET".equals(method) && path.equals("/terms")) {
                html(ex, 200, store.termsPage());
            } else if ("GET".equals(method) && path.equals("/merchants")) {
                html(ex, 200, store.merchantsPage());
            } else if ("GET".equals(method) && (path.startsWith("/donate/") || path.equals("/vouchers"))) {
                html(ex, 200, "<html><body><h3>" + Store.esc(path.substring(path.lastIndexOf('/') + 1)) + "</h3></body></html>");
            } else if ("POST".equals(method)) {
                api(ex, path, body);
            } else {
                send(ex, 404, "text/plain", Store.utf8("not found"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", Store.utf8(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path, byte[] body) throws IOException {
        int slash = path.lastIndexOf('/');
        String prefix = slash > 0 ? path.substring(0, slash) : "";
        String merchantId = path.substring(slash + 1);
        if (prefix.equals("/session/new") && store.knownMerchant(merchantId)) {
            try {
                CacheProto.SessionRequest req = CacheProto.SessionRequest.parseDelimitedFrom(new ByteArrayInputStream(body));
                if (req == null || req.getDeviceId().isEmpty()) {
                    send(ex, 400, "text/plain", Store.utf8("device id missing"));
                } else if (store.maintenance(req.getDeviceId())) {
                    send(ex, 503, "text/plain", Store.utf8("down for maintenance"));
                } else {
                    send(ex, 200, "application/octet-stream", store.newSession(req).toByteArray());
                }
            } catch (InvalidProtocolBufferException e) {
                send(ex, 400, "text/plain", Store.utf8("bad body"));
            }
            return;
        }
        Route route = routes.get(path);
        if (route != null && route.merchant) {
            route = null;
        }
        if (route == null && store.knownMerchant(merchantId)) {
            Route r = routes.get(prefix);
            route = r != null && r.merchant ? r : null;
        }
        if (route == null) {
            send(ex, 404, "text/plain", Store.utf8("not found"));
            return;
        }
        InputStream in = new ByteArrayInputStream(body);
        try {
            CacheProto.Timestamp stamp = CacheProto.Timestamp.parseDelimitedFrom(in);
            if (stamp == null) {
                send(ex, 400, "text/plain", Store.utf8("session stamp missing"));
                return;
            }
            Store.Session s = store.session(stamp.getSeconds(), stamp.getNanos());
            Store.User u = s == null ? null : store.user(s);
            if (s == null || u == null || !s.registered && !route.unregistered) {
                send(ex, 403, "text/plain", Store.utf8("no session"));
                return;
            }
            if (store.maintenance(u)) {
                send(ex, 503, "text/plain", Store.utf8("down for maintenance"));
                return;
            }
            byte[] answer = route.call.answer(s, u, in);
            send(ex, 200, "application/octet-stream", answer == null ? new byte[0] : answer);
        } catch (InvalidProtocolBufferException | BadRequest e) {
            send(ex, 400, "text/plain", Store.utf8("bad body: " + e.getMessage()));
        }
    }

    // ------------------------------------------------------------ stand-in-only calls

    private void stub(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        switch (path) {
            case "/stub/ping":
                send(ex, 200, "text/plain", Store.utf8("stand-in backend"));
                return;
            case "/stub/otp": {
                String code = store.lastOtp(p.get("msisdn"));
                if (code == null) {
                    send(ex, 404, "text/plain", Store.utf8("no code sent"));
                } else {
                    System.out.println("OTP read " + (p.get("msisdn") == null ? "(last)" : p.get("msisdn")) + " " + code);
                    send(ex, 200, "text/plain", Store.utf8(code));
                }
                return;
            }
            case "/stub/pushToken": {
                String token = store.pushToken(p.get("msisdn"));
                send(ex, token == null ? 404 : 200, "text/plain", Store.utf8(token == null ? "unknown number" : token));
                return;
            }
            case "/stub/endSessions":
                send(ex, 200, "text/plain", Store.utf8(String.valueOf(store.endSessions(p.get("msisdn")))));
                return;
            case "/stub/3ds/last": {
                String paReq = store.lastPaReq();
                send(ex, paReq == null ? 404 : 200, "text/plain", Store.utf8(paReq == null ? "none" : paReq));
                return;
            }
            case "/stub/setting": {
                String key = p.get("key");
                if (key == null || !store.settings.containsKey(key)) {
                    send(ex, 404, "text/plain", Store.utf8("unknown setting"));
                } else {
                    String old = store.settings.get(key);
                    store.setSetting(key, p.getOrDefault("value", ""));
                    send(ex, 200, "text/plain", Store.utf8(old));
                }
                return;
            }
            default:
                send(ex, 404, "text/plain", Store.utf8("not found"));
        }
    }

    // ------------------------------------------------------------ 3-D Secure pages

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + Store.esc(value) + "\">";
    }

    /** The bank's page: what is authenticated, Approve / Decline. */
    private void acsPage(HttpExchange ex, Map<String, String> p) throws IOException {
        String paReq = p.getOrDefault("PaReq", "");
        String[] info = store.acsInfo(paReq);
        if (info == null) {
            html(ex, 200, "<html><body><h3>3-D Secure</h3><p>This authentication request is unknown or was already answered.</p></body></html>");
            return;
        }
        // The bank page offers only Approve and Decline buttons and posts the choice, with PaReq,
        // TermUrl and MD, to /acs/decide. An issuer's access control server under 3-D Secure would
        // first authenticate the cardholder, for example with a password or one-time code, before
        // it answers.
        html(ex, 200, "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>3-D Secure</title></head><body>"
                + "<h3>" + Store.esc(info[0]) + "</h3><p>" + Store.esc(info[1]) + "</p><p>" + Store.esc(info[2]) + "</p>"
                + "<form method=\"post\" action=\"" + Store.esc(store.baseUrl + "/acs/decide") + "\">"
                + hidden("PaReq", paReq) + hidden("TermUrl", p.getOrDefault("TermUrl", "")) + hidden("MD", p.getOrDefault("MD", ""))
                + "<button type=\"submit\" name=\"decision\" value=\"approve\">Approve</button> "
                + "<button type=\"submit\" name=\"decision\" value=\"decline\">Decline</button>"
                + "</form></body></html>");
    }

    /** The cardholder's answer: the PaRes is posted on to the TermUrl. */
    private void acsDecide(HttpExchange ex, Map<String, String> p) throws IOException {
        String paRes = store.acsDecide(p.getOrDefault("PaReq", ""), "approve".equals(p.get("decision")));
        String termUrl = p.getOrDefault("TermUrl", "");
        if (paRes == null || termUrl.isEmpty()) {
            html(ex, 200, "<html><body><h3>3-D Secure</h3><p>This authentication request is unknown or was already answered.</p></body></html>");
            return;
        }
        // As in 3-D Secure 1.0, an auto-submitting form posts the PaRes and MD on to the TermUrl.
        // Here, though, the PaRes is the short token from Store.acsDecide, not the signed, encoded
        // message an access control server returns.
        html(ex, 200, "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + Store.esc(termUrl) + "\">"
                + hidden("PaRes", paRes) + hidden("MD", p.getOrDefault("MD", ""))
                + "<noscript><button type=\"submit\">Continue</button></noscript></form></body></html>");
    }

    /** The TermUrl page: hands the PaRes to the app's JavaScript bridge. */
    private void termPage(HttpExchange ex, Map<String, String> p) throws IOException {
        String paRes = p.getOrDefault("PaRes", "");
        if (!paRes.matches("[A-Za-z0-9]+")) {
            html(ex, 200, "<html><body><p>No authentication result was received.</p></body></html>");
            return;
        }
        html(ex, 200, "<html><body><p>Authentication complete, returning to the app.</p>"
                + "<script type=\"text/javascript\">Nix.handle('" + paRes + "');</script></body></html>");
    }

    // ------------------------------------------------------------ plumbing

    private static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equals(ex.getRequestMethod())) {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.put(k, v);
            } catch (Exception ignored) {
                // not form data
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void html(HttpExchange ex, int status, String page) throws IOException {
        send(ex, status, "text/html; charset=utf-8", Store.utf8(page));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
