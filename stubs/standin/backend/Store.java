// Part of the stand-in for the app's payment backend: the state it keeps in memory (devices, sessions,
// one-time codes, users with their cards, receipts, addresses, contact and password verifier, 3-D Secure
// attempts, transactions) and the answer of every call, computed from that state.
package standin.backend;

import app.proto.CacheProto;
import app.proto.PaymentProto;

import com.google.protobuf.ByteString;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Store {
    static final String PURCHASE = "PURCHASE", AUTH = "AUTH", VALIDATE = "VALIDATE";

    static final class Device {
        String id;
        String token = "";
        long userId;
    }

    static final class User {
        long id;
        String msisdn;
        int termsAccepted;
        String pushToken = "";
        long contactId;
        String firstName, lastName, email, countryCode;
        byte[] verifier;
        final Map<Long, CacheProto.BillingUpdate> billing = new LinkedHashMap<>();
        final Map<Long, CacheProto.ShippingUpdate> shipping = new LinkedHashMap<>();
        final Map<Long, Card> cards = new LinkedHashMap<>();
        final List<PaymentProto.Record> receipts = new ArrayList<>();
        /** Per VAS product code: the value its lookup answered, or the number of the account chosen. */
        final Map<String, String> vasReferences = new HashMap<>();
    }

    static final class Session {
        long userId, sessionId;
        String deviceId;
        byte[] key;
        String sessionKey;
        boolean registered;
        boolean passwordAuthed;
    }

    static final class Otp {
        String msisdn, code;
        long expires;
        int triesLeft = 3;
    }

    static final class Card {
        long id, imageId;
        String number, name, scheme, channel, issuer, bank, product, pin, cvv, dob, validation, expiry;
        boolean enrolled, cnp, image, active, authed3ds;
        BigDecimal balance;

        String last4() {
            return number.substring(Math.max(0, number.length() - 4));
        }
    }

    static final class SecureCode {
        long id, userId, cardId;
        String purpose, productCode, amount, paReq, paRes;
        Boolean approved;
        boolean used;
    }

    static final class Tx {
        long id, userId, cardId, readyAt;
        String kind;
        PaymentProto.Record receipt;
        Runnable effect;
        boolean settled;
    }

    String baseUrl = "";
    final Fixtures fixtures;
    final Map<String, String> settings;
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1001;
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, Long> usersByMsisdn = new HashMap<>();
    private final Map<Long, Session> sessions = new HashMap<>();
    private final Map<String, Otp> otps = new HashMap<>();
    private final Map<String, String> lastOtpByMsisdn = new HashMap<>();
    private String lastOtp;
    private final Map<Long, SecureCode> secureCodes = new HashMap<>();
    private final Map<String, SecureCode> byPaReq = new HashMap<>();
    private final Map<String, SecureCode> byPaRes = new HashMap<>();
    private final Map<Long, Tx> txs = new HashMap<>();
    private final Map<String, Map<String, String>> products = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> cardFixtures = new LinkedHashMap<>();

    Store(Fixtures fixtures) {
        this.fixtures = fixtures;
        this.settings = fixtures.settings();
        for (Map<String, String> p : fixtures.all("product")) {
            products.put(p.get("code"), p);
        }
        for (Map<String, String> c : fixtures.all("card")) {
            cardFixtures.put(c.get("number"), c);
        }
    }

    // ---------------------------------------------------------------- helpers

    synchronized long newId() {
        return nextId++;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    String expand(String s) {
        return s == null ? null : s.replace("{base}", baseUrl);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static BigDecimal money(String s) {
        if (isEmpty(s)) {
            return null;
        }
        try {
            return new BigDecimal(s.trim().replace("R", "").replace(" ", "").replace(",", "."))
                    .setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static boolean listAccepts(String list, String value) {
        if (isEmpty(list)) {
            return true;
        }
        for (String item : list.split(",")) {
            if (item.trim().equalsIgnoreCase(value == null ? "" : value.trim())) {
                return true;
            }
        }
        return false;
    }

    synchronized Session session(long userId, long sessionId) {
        Session s = sessions.get(sessionId);
        return s != null && s.userId == userId ? s : null;
    }

    synchronized User user(Session s) {
        Device d = devices.get(s.deviceId);
        return d == null ? null : users.get(d.userId);
    }

    synchronized String lastOtp(String msisdn) {
        return msisdn == null ? lastOtp : lastOtpByMsisdn.get(msisdn);
    }

    /** The messaging (push) token the app registered for the user of this number, or null. */
    synchronized String pushToken(String msisdn) {
        Long id = usersByMsisdn.get(msisdn);
        return id == null ? null : users.get(id).pushToken;
    }

    /** Forgets the sessions of msisdn's devices (all when null), as a restart would; devices and users stay. */
    synchronized int endSessions(String msisdn) {
        int n = 0;
        for (java.util.Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            User u = user(it.next());
            if (msisdn == null || u != null && msisdn.equals(u.msisdn)) {
                it.remove();
                n++;
            }
        }
        return n;
    }

    synchronized boolean knownMerchant(String id) {
        for (String m : settings.getOrDefault("merchants", "").split(",")) {
            if (m.trim().equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    /** maintenance = "true": every call is refused; = a msisdn: the calls of that user's devices only. */
    synchronized boolean maintenance(User u) {
        String m = settings.getOrDefault("maintenance", "false");
        return "true".equals(m) || u != null && u.msisdn != null && m.equals(u.msisdn);
    }

    synchronized boolean maintenance(String deviceId) {
        Device d = devices.get(deviceId);
        return maintenance(d == null ? null : users.get(d.userId));
    }

    synchronized String termsPage() {
        return "<html><body><h3>Terms and conditions</h3><p>Version " + termsVersion() + "</p>"
                + "<p>Payments are made from the cards you link; receipts are kept on your profile.</p></body></html>";
    }

    synchronized String merchantsPage() {
        StringBuilder sb = new StringBuilder("<html><body><h3>Our merchants</h3><ul>");
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        for (Map<String, String> l : fixtures.all("logo")) {
            seen.add(l.get("name"));
        }
        for (String name : seen) {
            sb.append("<li>").append(esc(name)).append("</li>");
        }
        return sb.append("</ul></body></html>").toString();
    }

    synchronized void setSetting(String key, String value) {
        settings.put(key, value);
    }

    private int termsVersion() {
        return Integer.parseInt(settings.getOrDefault("terms_version", "1"));
    }

    private User newUser(String msisdn) {
        User u = new User();
        u.id = newId();
        u.msisdn = msisdn;
        users.put(u.id, u);
        if (msisdn != null) {
            usersByMsisdn.put(msisdn, u.id);
            giveWallet(u);
        }
        return u;
    }

    private User userByMsisdn(String msisdn) {
        Long id = usersByMsisdn.get(msisdn);
        return id != null ? users.get(id) : newUser(msisdn);
    }

    /** A new user whose number matches a wallet record gets its cards, vouchers, password, contact and addresses. */
    private void giveWallet(User u) {
        for (Map<String, String> w : fixtures.all("wallet")) {
            if (!u.msisdn.startsWith(w.get("prefix"))) {
                continue;
            }
            if (!isEmpty(w.get("cards"))) {
                for (String entry : w.get("cards").split(",")) {
                    String[] p = entry.split(":");
                    Card c = newCard(cardFixtures.get(p[0]), p[0], "12/" + (Calendar.getInstance().get(Calendar.YEAR) % 100 + 3));
                    c.active = "active".equals(p.length > 1 ? p[1] : "active") || "NONE".equals(c.validation);
                    u.cards.put(c.id, c);
                }
            }
            if (!isEmpty(w.get("vouchers"))) {
                for (String balance : w.get("vouchers").split(",")) {
                    Card v = newVoucher(money(balance));
                    u.cards.put(v.id, v);
                }
            }
            if (!isEmpty(w.get("password"))) {
                u.verifier = Sealing.digest(w.get("password"));
            }
            if (!isEmpty(w.get("contact"))) {
                String[] c = w.get("contact").split(",");
                u.contactId = newId();
                u.firstName = c[0];
                u.lastName = c[1];
                u.email = c[2];
                u.countryCode = c[3];
            }
            if (!isEmpty(w.get("billing"))) {
                long id = newId();
                u.billing.put(id, CacheProto.BillingUpdate.newBuilder().setField1("1 Long Street").setField2("Cape Town")
                        .setField3("8001").setField4("").setField5("ZA").setField6("").setField7(id)
                        .setField8(w.get("billing")).setField9("").build());
            }
            if (!isEmpty(w.get("shipping"))) {
                long id = newId();
                u.shipping.put(id, CacheProto.ShippingUpdate.newBuilder().setFirst(u.firstName == null ? "Recipient" : u.firstName)
                        .setAuthor("").setSecond("2 Dock Road").setFourth("Cape Town").setFifth("8002").setLanguage("ZA")
                        .setCategory("").setEighth(u.msisdn).setExpiresAt(id).setNinth("").setLast(w.get("shipping")).build());
            }
            return;
        }
    }

    private Card newCard(Map<String, String> fx, String number, String expiry) {
        Card c = new Card();
        c.id = newId();
        c.number = number;
        c.expiry = expiry;
        if (fx != null) {
            c.name = fx.get("name");
            c.scheme = fx.get("scheme");
            c.channel = fx.get("channel");
            c.issuer = fx.get("issuer");
            c.bank = fx.get("bank");
            c.product = fx.get("product");
            c.pin = fx.get("pin");
            c.cvv = fx.get("cvv");
            c.dob = fx.get("dob");
            c.validation = fx.get("validation");
            c.enrolled = "yes".equals(fx.get("enrolled"));
            c.cnp = "yes".equals(fx.get("cnp"));
            c.image = "yes".equals(fx.get("image"));
        } else {
            Map<String, String> bin = bin(number);
            c.scheme = bin == null ? "CARD" : bin.get("scheme");
            c.name = c.scheme.charAt(0) + c.scheme.substring(1).toLowerCase(Locale.ROOT) + " card";
            c.channel = "CNP";
            c.issuer = "";
            c.bank = bin == null ? "" : bin.get("bank");
            c.product = "Credit";
            c.validation = "SIMPLE";
            c.cnp = true;
        }
        if (c.image) {
            c.imageId = newId();
        }
        return c;
    }

    private Card newVoucher(BigDecimal balance) {
        Card v = new Card();
        v.id = newId();
        v.number = String.valueOf(1000000000L + random.nextInt(900000000));
        v.name = "Voucher";
        v.scheme = "VOUCHER";
        v.channel = "CNP";
        v.issuer = "CAPITEC";
        v.bank = "";
        v.product = "Voucher";
        v.validation = "NONE";
        v.active = true;
        v.balance = balance;
        v.expiry = "";
        return v;
    }

    private Map<String, String> bin(String number) {
        Map<String, String> best = null;
        for (Map<String, String> b : fixtures.all("bin")) {
            String prefix = b.get("prefix");
            if (number.startsWith(prefix) && (best == null || prefix.length() > best.get("prefix").length())) {
                best = b;
            }
        }
        return best;
    }

    private PaymentProto.Payment toPayment(Card c) {
        PaymentProto.Payment.Builder p = PaymentProto.Payment.newBuilder()
                .setAmount(c.id)
                .setCardNumber(c.last4())
                .setDescription(c.name)
                .setVerified(c.cvv != null)
                .setHolderName(c.scheme)
                .setChannel(PaymentProto.Payment.PayChannel.valueOf(c.channel))
                .setCreatedAt(c.imageId)
                .setNote(c.product)
                .setFlag(c.authed3ds)
                .setCurrency(c.issuer)
                .setRefundable(c.cnp)
                .setReceipt(c.balance == null ? "" : c.balance.toPlainString())
                .setActive(c.active);
        if (!c.active) {
            p.setLabel(c.validation);
        }
        if (c.image) {
            p.setTimestamp(c.imageId);
        }
        return p.build();
    }

    private PaymentProto.PaymentList cards(User u) {
        PaymentProto.PaymentList.Builder b = PaymentProto.PaymentList.newBuilder();
        for (Card c : u.cards.values()) {
            b.addPayment(toPayment(c));
        }
        return b.build();
    }

    private PaymentProto.Record receipt(User u, String type, String title, String amount, String status, String... lines) {
        long id = newId();
        String date = new SimpleDateFormat("d MMM yyyy HH:mm", Locale.ENGLISH).format(new Date());
        StringBuilder html = new StringBuilder("<html><body><h3>").append(esc(title)).append("</h3><table>");
        html.append("<tr><td>Receipt</td><td>").append(id).append("</td></tr>");
        html.append("<tr><td>Date</td><td>").append(date).append("</td></tr>");
        if (!isEmpty(amount)) {
            html.append("<tr><td>Amount</td><td>").append(esc(amount)).append("</td></tr>");
        }
        for (int i = 0; i + 1 < lines.length; i += 2) {
            if (!isEmpty(lines[i + 1])) {
                html.append("<tr><td>").append(esc(lines[i])).append("</td><td>").append(esc(lines[i + 1])).append("</td></tr>");
            }
        }
        html.append("<tr><td>Status</td><td>").append(status).append("</td></tr></table></body></html>");
        PaymentProto.Record r = PaymentProto.Record.newBuilder()
                .setId(id)
                .setTitle(title)
                .setDescription(html.toString())
                .setTimestamp(date + " - " + type)
                .setReference(amount == null ? "" : amount)
                .setStatus(status)
                .build();
        if (u != null) {
            u.receipts.add(r);
        }
        return r;
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Tx newTx(User u, String kind, long cardId, PaymentProto.Record receipt) {
        Tx t = new Tx();
        t.id = newId();
        t.userId = u.id;
        t.kind = kind;
        t.cardId = cardId;
        t.receipt = receipt;
        t.readyAt = System.currentTimeMillis() + Long.parseLong(settings.getOrDefault("receipt_delay_ms", "600"));
        txs.put(t.id, t);
        return t;
    }

    /** Transactions whose time has come take effect: their receipts join the user's, 3-D Secure results apply. */
    private void settle(User u) {
        long now = System.currentTimeMillis();
        for (Tx t : txs.values()) {
            if (t.userId == u.id && !t.settled && t.readyAt <= now) {
                t.settled = true;
                if (t.effect != null) {
                    t.effect.run();
                }
                u.receipts.add(t.receipt);
            }
        }
    }

    // ---------------------------------------------------------------- sessions and registration

    /** #1: a session for the device; unknown devices are new, unregistered ones. */
    synchronized PaymentProto.SessionResponse newSession(CacheProto.SessionRequest req) {
        String deviceId = req.getDeviceId();
        Device d = devices.get(deviceId);
        if (d == null) {
            d = new Device();
            d.id = deviceId;
            d.userId = newUser(null).id;
            devices.put(deviceId, d);
        }
        Session s = new Session();
        s.userId = d.userId;
        do {
            s.sessionId = 1 + (random.nextLong() & 0x3fffffffffffffffL);
        } while (sessions.containsKey(s.sessionId));
        s.deviceId = deviceId;
        s.key = new byte[16];
        random.nextBytes(s.key);
        s.sessionKey = hex(16);
        s.registered = !d.token.isEmpty() && d.token.equals(req.getToken());
        sessions.put(s.sessionId, s);

        User u = users.get(d.userId);
        PaymentProto.SessionResponse.Builder b = PaymentProto.SessionResponse.newBuilder()
                .setTimestamp(s.userId)
                .setDuration(s.sessionId)
                .setData(ByteString.copyFrom(s.key))
                .setTag(s.sessionKey)
                .setEnabled(s.registered)
                .setVisible(s.registered && u.termsAccepted < termsVersion());
        long minVersion = Long.parseLong(settings.getOrDefault("min_version_code", "0"));
        String notice = settings.getOrDefault("notice", "");
        if (minVersion > 0 && req.getAppVersionCode() < minVersion) {
            b.setActive(false).setLabel("This version of the app is no longer supported. Please update your application");
        } else if (!notice.isEmpty()) {
            b.setActive(true).setLabel(notice);
        }
        if (!s.registered) {
            b.setTitle("").setName("Register this device with your mobile number");
        }
        return b.build();
    }

    private static String msisdnOf(CacheProto.OtpRequest d) {
        String second = d.getSecondText(), first = d.getFirstText();
        if (second.matches("[0-9]{7,16}")) {
            return second;
        }
        return first.matches("[0-9]{7,16}") ? first : null;
    }

    /** #2, #3: a new one-time code for the device, printed and kept for /stub/otp. */
    synchronized PaymentProto.CaptchaResponse sendOtp(Session s, CacheProto.OtpRequest d) {
        String msisdn = msisdnOf(d);
        String captcha = msisdn == null ? "" : (msisdn.equals(d.getSecondText()) ? d.getFirstText() : d.getSecondText());
        if (msisdn == null || captcha.isEmpty()) {
            return PaymentProto.CaptchaResponse.newBuilder().setStatus(PaymentProto.CaptchaResponse.Status.INVALID)
                    .setMessage(msisdn == null ? "Invalid mobile number" : "Verification failed").build();
        }
        Otp o = new Otp();
        o.msisdn = msisdn;
        o.code = String.format("%05d", random.nextInt(100000));
        o.expires = System.currentTimeMillis() + 10 * 60 * 1000;
        otps.put(s.deviceId, o);
        lastOtp = o.code;
        lastOtpByMsisdn.put(msisdn, o.code);
        System.out.println("OTP " + msisdn + " " + o.code);
        return PaymentProto.CaptchaResponse.newBuilder().setStatus(PaymentProto.CaptchaResponse.Status.SUCCESS)
                .setMessage("Code sent to " + msisdn).build();
    }

    /** #4: the code entered; right = the device belongs to the number's user from now on. */
    synchronized PaymentProto.CaptchaResponse activate(Session s, CacheProto.OtpCode e) {
        Otp o = otps.get(s.deviceId);
        PaymentProto.CaptchaResponse.Builder b = PaymentProto.CaptchaResponse.newBuilder();
        if (o == null || o.expires < System.currentTimeMillis() || o.triesLeft <= 0) {
            otps.remove(s.deviceId);
            return b.setStatus(PaymentProto.CaptchaResponse.Status.INVALID).setMessage("Request a new code").build();
        }
        if (!o.code.equals(e.getName().trim())) {
            o.triesLeft--;
            return b.setStatus(PaymentProto.CaptchaResponse.Status.FAILED).setMessage("Incorrect code").build();
        }
        otps.remove(s.deviceId);
        Device d = devices.get(s.deviceId);
        long provisional = d.userId;
        User u = userByMsisdn(o.msisdn);
        if (provisional != u.id && users.get(provisional) != null && users.get(provisional).msisdn == null) {
            users.remove(provisional);
        }
        d.userId = u.id;
        d.token = hex(24);
        u.termsAccepted = termsVersion();
        s.registered = true;
        return b.setStatus(PaymentProto.CaptchaResponse.Status.SUCCESS).setMessage(d.token).build();
    }

    /** #5 */
    synchronized PaymentProto.Label acceptTerms(User u) {
        u.termsAccepted = termsVersion();
        return PaymentProto.Label.getDefaultInstance();
    }

    /** #6: a registered device moves its registration to its new id. */
    synchronized PaymentProto.DeviceIdUpgradeResponse upgradeDevice(Session s, CacheProto.NewDeviceId l) {
        Device old = devices.get(s.deviceId);
        String newId = l.getLabel();
        if (old == null || !s.registered || newId.isEmpty()) {
            return PaymentProto.DeviceIdUpgradeResponse.newBuilder().setFirst("FAILED").setSecond("").build();
        }
        Device d = devices.containsKey(newId) && !newId.equals(old.id) ? null : new Device();
        if (d == null) {
            return PaymentProto.DeviceIdUpgradeResponse.newBuilder().setFirst("FAILED").setSecond("").build();
        }
        old.token = "";
        d.id = newId;
        d.userId = old.userId;
        d.token = hex(24);
        devices.put(newId, d);
        return PaymentProto.DeviceIdUpgradeResponse.newBuilder().setFirst("SUCCESS").setSecond(d.token).build();
    }

    /** #7 */
    synchronized PaymentProto.Label updatePushToken(User u, CacheProto.MessagingToken t) {
        u.pushToken = t.getText();
        return PaymentProto.Label.getDefaultInstance();
    }

    synchronized String msisdn(User u) {
        return u.msisdn == null ? "" : u.msisdn;
    }

    // ---------------------------------------------------------------- profile data, menus

    private PaymentProto.ProfileSummary summaries(User u) {
        PaymentProto.BillingSummaries.Builder billing = PaymentProto.BillingSummaries.newBuilder();
        for (CacheProto.BillingUpdate i : u.billing.values()) {
            billing.addItem(PaymentProto.AddressSummary.newBuilder().setId(i.getField7()).setLabel(i.getField8()));
        }
        PaymentProto.ShippingSummaries.Builder shipping = PaymentProto.ShippingSummaries.newBuilder();
        for (CacheProto.ShippingUpdate b : u.shipping.values()) {
            shipping.addItem(PaymentProto.AddressSummary.newBuilder().setId(b.getExpiresAt()).setLabel(b.getLast()));
        }
        PaymentProto.ProfileSummary.Builder e = PaymentProto.ProfileSummary.newBuilder().setHeader(billing).setBody(shipping);
        if (u.contactId != 0) {
            e.setLabel(u.firstName + " " + u.lastName);
        }
        return e.build();
    }

    /** #8: cards, every receipt, contact name, address summaries; layout present = a password exists. */
    synchronized PaymentProto.Profile profileData(User u) {
        settle(u);
        PaymentProto.Profile.Builder p = PaymentProto.Profile.newBuilder()
                .setInfo(cards(u))
                .setDetails(PaymentProto.ReceiptList.newBuilder().addAllItem(u.receipts))
                .setOptions(summaries(u));
        if (u.verifier != null) {
            p.setLayout("password");
        }
        return p.build();
    }

    private PaymentProto.MenuEntry menuEntry(Map<String, String> m) {
        return PaymentProto.MenuEntry.newBuilder()
                .setName(m.get("name"))
                .setEmail(m.get("action"))
                .setPhone(expand(m.getOrDefault("code", "")))
                .setStreet(expand(m.getOrDefault("image", "")))
                .setCountry(m.getOrDefault("parent", "0"))
                .setCity(m.getOrDefault("id", ""))
                .build();
    }

    /** #9 */
    synchronized PaymentProto.Menus menus() {
        PaymentProto.Menus.Builder o = PaymentProto.Menus.newBuilder();
        for (Map<String, String> m : fixtures.all("menu")) {
            PaymentProto.MenuEntry c = menuEntry(m);
            switch (m.get("section")) {
                case "accounts": o.addAccounts(c); break;
                case "prepaid": o.addPrepaid(c); break;
                case "donations": o.addDonations(c); break;
                case "personal": o.addPersonal(c); break;
                case "voucher_items": o.addVoucherItems(c); break;
                case "airtime": o.setAirtime(c); break;
                case "bills": o.setBills(c); break;
                case "voucher_info": o.setVoucherInfo(c); break;
                default: break;
            }
        }
        return o.build();
    }

    /** #10 */
    synchronized PaymentProto.ItemListMessage paymentOptions() {
        PaymentProto.ItemListMessage.Builder b = PaymentProto.ItemListMessage.newBuilder();
        for (Map<String, String> o : fixtures.all("option")) {
            b.addItem(PaymentProto.PaymentOption.newBuilder().setLabel(o.get("label")).setFee(o.get("fee")).setFeeType(o.get("fee_type")));
        }
        return b.build();
    }

    /** #11 */
    synchronized PaymentProto.PairList logos() {
        PaymentProto.PairList.Builder b = PaymentProto.PairList.newBuilder();
        for (Map<String, String> l : fixtures.all("logo")) {
            b.addPairs(PaymentProto.Pair.newBuilder().setName(l.get("name")).setImageUrl(expand(l.get("image"))));
        }
        return b.build();
    }

    // ---------------------------------------------------------------- cards

    private Card ownCard(User u, long id) {
        return u.cards.get(id);
    }

    /** #12: the picture of the user's card with this image id (empty when there is none). */
    synchronized PaymentProto.BytesMessage cardImage(User u, CacheProto.LongValue v) {
        for (Card c : u.cards.values()) {
            if (c.image && c.imageId == v.getValue()) {
                return PaymentProto.BytesMessage.newBuilder().setData(ByteString.copyFrom(Png.card(c.scheme, c.last4()))).build();
            }
        }
        return PaymentProto.BytesMessage.getDefaultInstance();
    }

    static boolean luhn(String number) {
        int sum = 0;
        boolean dbl = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (dbl) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            dbl = !dbl;
        }
        return sum % 10 == 0;
    }

    /** Expiry as MM/YY, MMYY, MM/YYYY or YYYY-MM; null when unreadable or past. */
    static String validExpiry(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.trim().split("[^0-9]+");
        int month, year;
        try {
            if (parts.length == 2) {
                int a = Integer.parseInt(parts[0]), b = Integer.parseInt(parts[1]);
                if (parts[0].length() == 4) {
                    year = a;
                    month = b;
                } else {
                    month = a;
                    year = b;
                }
            } else if (parts.length == 1 && (parts[0].length() == 4 || parts[0].length() == 6)) {
                month = Integer.parseInt(parts[0].substring(0, 2));
                year = Integer.parseInt(parts[0].substring(2));
            } else {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (year < 100) {
            year += 2000;
        }
        Calendar now = Calendar.getInstance();
        int nowValue = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
        if (month < 1 || month > 12 || year * 12 + month - 1 < nowValue) {
            return null;
        }
        return String.format("%02d/%02d", month, year % 100);
    }

    private PaymentProto.CardsResponse cardAnswer(User u, PaymentProto.Record r) {
        return PaymentProto.CardsResponse.newBuilder().setInfo(cards(u)).setHeader(r).build();
    }

    /** #13: a valid card number with a valid expiry becomes the user's card, waiting for validation. */
    synchronized PaymentProto.CardsResponse linkCard(User u, CacheProto.CardLinkRequest p) {
        String number = digits(p.getFieldOne());
        String expiry = validExpiry(p.getFieldSix());
        String reason = null;
        if (number.length() < 12 || number.length() > 19 || !luhn(number)) {
            reason = "Invalid card number";
        } else if (expiry == null) {
            reason = "Invalid expiry date";
        } else {
            for (Card c : u.cards.values()) {
                if (number.equals(c.number)) {
                    reason = "This card is already linked";
                }
            }
        }
        if (reason != null) {
            return cardAnswer(u, receipt(u, "Card", reason, "", "FAILED", "Card", number.isEmpty() ? "" : "*" + number.substring(Math.max(0, number.length() - 4))));
        }
        Card c = newCard(cardFixtures.get(number), number, expiry);
        if (!isEmpty(p.getFieldSeven()) && isEmpty(c.bank)) {
            c.bank = p.getFieldSeven();
        }
        c.active = "NONE".equals(c.validation);
        u.cards.put(c.id, c);
        return cardAnswer(u, receipt(u, "Card", "Card linked", "", "SUCCESS", "Card", c.name + " *" + c.last4(),
                "Card holder", p.getFieldTwo(), "Expiry", expiry, "Validation", c.active ? "" : c.validation));
    }

    /** /card/relink: the user's card is re-linked to the user's registered number. */
    synchronized PaymentProto.CardsResponse relinkCard(User u, CacheProto.RelinkRequest r) {
        Card c = ownCard(u, r.getCardId());
        String reason = null;
        if (c == null) {
            reason = "Card not found";
        } else if (!digits(r.getFullNumber()).equals(u.msisdn)) {
            reason = "The mobile number is not the one registered on this profile";
        }
        if (reason != null) {
            return cardAnswer(u, receipt(u, "Card", reason, "", "FAILED"));
        }
        c.active = true;
        return cardAnswer(u, receipt(u, "Card", "Card relinked", "", "SUCCESS", "Card", c.name + " *" + c.last4(), "Mobile number", u.msisdn));
    }

    /** #14 */
    synchronized PaymentProto.CardsResponse delinkCard(User u, CacheProto.DelinkRequest l) {
        Card c = u.cards.remove(l.getVersion());
        if (c == null) {
            return cardAnswer(u, receipt(u, "Card", "Card not found", "", "FAILED"));
        }
        return cardAnswer(u, receipt(u, "Card", "Voucher".equals(c.product) ? "Voucher removed" : "Card removed", "", "SUCCESS",
                "Card", c.name + " *" + c.last4()));
    }

    /** #15: validate (flag) a pending card by its method, or cancel (remove) it. */
    synchronized PaymentProto.Envelope validateCard(User u, CacheProto.CardValidation m) {
        Card c = ownCard(u, m.getAmount());
        String text;
        if (c == null) {
            text = "Card not found";
        } else if (c.active) {
            text = "This card is already validated";
        } else if (!m.getFlag()) {
            u.cards.remove(c.id);
            text = "The card " + c.name + " *" + c.last4() + " was removed";
        } else if ("SIMPLE".equals(c.validation)) {
            c.active = true;
            text = "Your card " + c.name + " *" + c.last4() + " is validated";
        } else if ("DOB".equals(c.validation)) {
            if (m.getLabel().equals(c.dob)) {
                c.active = true;
                text = "Your card " + c.name + " *" + c.last4() + " is validated";
            } else {
                text = "The date of birth does not match the card holder's";
            }
        } else {
            text = "Complete the 3-D Secure check to validate this card";
        }
        return PaymentProto.Envelope.newBuilder().setName(text).setMessage(cards(u)).build();
    }

    /** #16 */
    synchronized PaymentProto.Options cardBin(CacheProto.StringValue v) {
        Map<String, String> b = bin(digits(v.getValue()));
        if (b == null) {
            return PaymentProto.Options.getDefaultInstance();
        }
        return PaymentProto.Options.newBuilder().setIssuer(b.get("scheme")).setIssuerCode(b.get("code")).setBank(b.get("bank")).build();
    }

    // ---------------------------------------------------------------- 3-D Secure

    private PaymentProto.Session secureCode(User u, long cardId, String purpose, String productCode, String amount) {
        Card c = ownCard(u, cardId);
        PaymentProto.Session.Builder b = PaymentProto.Session.newBuilder();
        if (c == null) {
            return b.setDescription("Card not found").build();
        }
        if (PURCHASE.equals(purpose) && product(productCode) == null) {
            return b.setDescription("Unknown product").build();
        }
        if (!c.enrolled) {
            return b.setEnabled(false).build();
        }
        SecureCode sc = new SecureCode();
        sc.id = newId();
        sc.userId = u.id;
        sc.cardId = cardId;
        sc.purpose = purpose;
        sc.productCode = productCode;
        sc.amount = amount;
        // The PaReq is "PR" plus 24 random hex digits and serves only as a key into byPaReq. In
        // 3-D Secure 1.0 the PaReq is an encoded XML message that describes the purchase.
        sc.paReq = "PR" + hex(12);
        secureCodes.put(sc.id, sc);
        byPaReq.put(sc.paReq, sc);
        return b.setEnabled(true).setTimestamp(sc.id).setFlagged(false).setName(baseUrl + "/acs").setLabel(sc.paReq).build();
    }

    /** #17 */
    synchronized PaymentProto.Session scUrl(User u, CacheProto.SecureCodeUrlRequest t) {
        return secureCode(u, t.getTimestamp(), PURCHASE, t.getPath(), t.getHost());
    }

    /** #18 */
    synchronized PaymentProto.Session authUrl(User u, CacheProto.CardRef c) {
        return secureCode(u, c.getValue(), AUTH, null, null);
    }

    /** #19: only pending cards are validated this way. */
    synchronized PaymentProto.Session validateUrl(User u, CacheProto.CardRef c) {
        Card card = ownCard(u, c.getValue());
        if (card != null && card.active) {
            return PaymentProto.Session.newBuilder().setDescription("This card is already validated").build();
        }
        return secureCode(u, c.getValue(), VALIDATE, null, "1.00");
    }

    /** The bank page's data for a PaReq, or null. */
    synchronized String[] acsInfo(String paReq) {
        SecureCode sc = byPaReq.get(paReq);
        if (sc == null || sc.approved != null) {
            return null;
        }
        User u = users.get(sc.userId);
        Card c = u == null ? null : u.cards.get(sc.cardId);
        Map<String, String> p = sc.productCode == null ? null : product(sc.productCode);
        String what = PURCHASE.equals(sc.purpose) ? "Payment to " + (p == null ? "" : p.get("merchant_name"))
                : VALIDATE.equals(sc.purpose) ? "Card check (reversed)" : "Card authentication";
        return new String[]{c == null ? "" : c.bank + " " + c.name + " *" + c.last4(), what, sc.amount == null ? "" : "R " + sc.amount};
    }

    /** The cardholder's answer on the bank page; returns the PaRes for the TermUrl, or null. */
    synchronized String acsDecide(String paReq, boolean approve) {
        SecureCode sc = byPaReq.get(paReq);
        if (sc == null || sc.approved != null) {
            return null;
        }
        sc.approved = approve;
        // The PaRes is "PA" plus 32 random hex digits and carries no result itself: the decision
        // stays in this SecureCode, which byPaRes finds again. A 3-D Secure 1.0 PaRes is a signed
        // message that holds the authentication result.
        sc.paRes = "PA" + hex(16);
        byPaRes.put(sc.paRes, sc);
        return sc.paRes;
    }

    synchronized String lastPaReq() {
        SecureCode last = null;
        for (SecureCode sc : secureCodes.values()) {
            if (last == null || sc.id > last.id) {
                last = sc;
            }
        }
        return last == null ? null : last.paReq;
    }

    /** The approved (or, with declinedToo, declined), unused 3-D Secure attempt named by paRes/secureCodeId for this card and purpose, or null. */
    private SecureCode approvedCode(User u, String paRes, long secureCodeId, long cardId, String purpose, boolean declinedToo) {
        SecureCode sc = byPaRes.get(paRes);
        if (sc == null || sc.id != secureCodeId || sc.userId != u.id || sc.cardId != cardId || !purpose.equals(sc.purpose)
                || sc.used || !(Boolean.TRUE.equals(sc.approved) || declinedToo)) {
            return null;
        }
        sc.used = true;
        return sc;
    }

    private static PaymentProto.PaymentResult result(PaymentProto.PaymentResult.ResultCode code, long id) {
        return PaymentProto.PaymentResult.newBuilder().setStatus(code).setAmount(id).build();
    }

    /** #20, #22: the bank's answer (approved or declined) and the CVV complete a card authentication or validation. */
    synchronized PaymentProto.PaymentResult complete3ds(User u, CacheProto.ThreeDsCompletion e, String purpose) {
        Card c = ownCard(u, e.getTimestamp());
        SecureCode sc = c == null || c.cvv != null && !c.cvv.equals(e.getName()) ? null
                : approvedCode(u, e.getDetails().getName(), e.getDetails().getValue(), c.id, purpose, true);
        if (sc == null) {
            return result(PaymentProto.PaymentResult.ResultCode.FAILED, 0);
        }
        boolean auth = AUTH.equals(purpose), ok = sc.approved;
        PaymentProto.Record r = receipt(null, "Card", !ok ? "3-D Secure declined" : auth ? "Card authenticated" : "Card validated",
                auth || !ok ? "" : "R 1.00", ok ? "SUCCESS" : "FAILED", "Card", c.name + " *" + c.last4(), "3-D Secure",
                (ok ? "Approved by " : "Declined by ") + c.bank, "Note", auth || !ok ? "" : "The R1.00 check is reversed");
        Tx t = newTx(u, purpose, c.id, r);
        t.effect = !ok ? null : () -> {
            if (auth) {
                c.authed3ds = true;
            } else {
                c.active = true;
            }
        };
        return result(PaymentProto.PaymentResult.ResultCode.SUCCESS, t.id);
    }

    /** #21, #23: empty until ready; then the card is authenticated / validated, or FAILED when the bank declined. */
    synchronized PaymentProto.ReceiptResponse poll3ds(User u, CacheProto.TransactionRef f, String purpose) {
        Tx t = txs.get(f.getTicks());
        if (t == null || t.userId != u.id || !purpose.equals(t.kind)) {
            return PaymentProto.ReceiptResponse.newBuilder().setStatus(PaymentProto.ReceiptResponse.Status.FAILED).setBody(cards(u)).build();
        }
        settle(u);
        if (!t.settled) {
            return null;
        }
        if (!u.cards.containsKey(t.cardId)) {
            return PaymentProto.ReceiptResponse.newBuilder().setStatus(PaymentProto.ReceiptResponse.Status.FAILED).setBody(cards(u)).build();
        }
        return PaymentProto.ReceiptResponse.newBuilder().setStatus("FAILED".equals(t.receipt.getStatus()) ? PaymentProto.ReceiptResponse.Status.FAILED
                : PaymentProto.ReceiptResponse.Status.SUCCESS).setBody(cards(u)).setHeader(t.receipt).build();
    }

    // ---------------------------------------------------------------- products and lookups

    Map<String, String> product(String code) {
        return code == null ? null : products.get(code);
    }

    private PaymentProto.ProductDetail detail(Map<String, String> p) {
        PaymentProto.ProductDetail.Builder b = PaymentProto.ProductDetail.newBuilder();
        for (Map.Entry<String, String> e : p.entrySet()) {
            String v = expand(e.getValue());
            switch (e.getKey()) {
                case "accepted_cards": b.setAcceptedCards(v); break;
                case "accepted_payments": b.setAcceptedPayments(v); break;
                case "acquirer": b.setAcquirer(v); break;
                case "amount": b.setAmount(v); break;
                case "amount_string": b.setAmountString(v); break;
                case "client_token": b.setClientToken(v); break;
                case "code": b.setCode(v); break;
                case "currency": b.setCurrency(v); break;
                case "fee": b.setFee(v); break;
                case "merchant_name": b.setMerchantName(v); break;
                case "short_description": b.setShortDescription(v); break;
                case "extra_reference_name": b.setExtraReferenceName(v); break;
                case "extra_reference_value": b.setExtraReferenceValue(v); break;
                case "vas_input": b.setVasInput(v); break;
                case "vas_input_type": b.setVasInputType(v); break;
                case "vas_input_message": b.setVasInputMessage(v); break;
                case "vas_image_url": b.setVasImageUrl(v); break;
                case "tip_fixed": b.setTipFixed(v); break;
                case "tip_percentage": b.setTipPercentage(v); break;
                case "vas_profile_id": b.setVasProfileId(Long.parseLong(v)); break;
                case "on_us": b.setOnUs(Boolean.parseBoolean(v)); break;
                case "request_tip": b.setRequestTip(Boolean.parseBoolean(v)); break;
                case "request_shipping": b.setRequestShipping(Boolean.parseBoolean(v)); break;
                case "request_billing": b.setRequestBilling(Boolean.parseBoolean(v)); break;
                case "request_contact": b.setRequestContact(Boolean.parseBoolean(v)); break;
                case "request_partial_payment": b.setRequestPartialPayment(Boolean.parseBoolean(v)); break;
                case "masterpass_data": b.setMasterpassData(Boolean.parseBoolean(v)); break;
                case "extra_input": {
                    String[] x = (v + ";;;;;;").split(";", -1);
                    b.setExtraInput(PaymentProto.ProductDetail.ExtraInput.newBuilder().setLabel(x[0]).setType(x[1])
                            .setHint(x[2]).setValue(x[3]).setPattern(x[4]).setErrorMessage(x[5]));
                    break;
                }
                case "amount_options": {
                    String[] x = v.split(",");
                    b.setAmountOptions(PaymentProto.ProductDetail.AmountOptions.newBuilder().setMinimum(x[0]).setMaximum(x[1]));
                    break;
                }
                case "accounts": {
                    for (String a : v.split(";")) {
                        String[] x = a.split(",");
                        b.addAccounts(PaymentProto.ProductDetail.Account.newBuilder().setId(x[0]).setName(x[1]).setNumber(x[2]).setBalance(x[3]));
                    }
                    break;
                }
                default: break;
            }
        }
        return b.build();
    }

    private static PaymentProto.LookupResponse noProduct(String reason) {
        return PaymentProto.LookupResponse.newBuilder().setName(reason).setMessage(reason).setSuccess(false).build();
    }

    private static PaymentProto.LookupResponse withProduct(PaymentProto.ProductDetail d, String message) {
        return PaymentProto.LookupResponse.newBuilder().setFirstDetail(d).setSuccess(true).setMessage(message).build();
    }

    /** A product of its own for one lookup (VAS value, account, voucher): a new code the purchase names. */
    private Map<String, String> quote(Map<String, String> base, Map<String, String> changes) {
        Map<String, String> q = new LinkedHashMap<>(base);
        q.remove("vas_input");
        q.remove("vas_input_type");
        q.remove("vas_rule");
        q.remove("vas_accounts");
        q.putAll(changes);
        q.put("base", base.get("code"));
        q.put("code", "Q" + newId() + hex(3).toUpperCase(Locale.ROOT));
        products.put(q.get("code"), q);
        return q;
    }

    /** #27 */
    synchronized PaymentProto.LookupResponse lookup(User u, CacheProto.LookupRequest s) {
        String code;
        try {
            code = URLDecoder.decode(s.getFirst(), "UTF-8").trim();
        } catch (Exception e) {
            code = s.getFirst();
        }
        if ("SYSTEMSTATE".equalsIgnoreCase(code)) {
            int active = 0;
            for (Session x : sessions.values()) {
                if (x.registered) {
                    active++;
                }
            }
            return noProduct("All systems are up: " + active + " registered sessions, " + txs.size() + " transactions since start.");
        }
        Map<String, String> p = product(code);
        if (p == null) {
            return noProduct("The code " + code + " is not known");
        }
        return withProduct(detail(p), "");
    }

    /**
     * #28: the value typed for a VAS product, checked against its rule, and the extra value (amount) against the
     * product's extra input and amount range; accounts behind the value may need a choice (SELECT_ACCOUNT).
     * The product keeps its code; the value is kept for the user as that product's reference, which the purchase checks again.
     * It is answered ready to pay: what the VAS screen took (value, extra input) is not asked for again.
     */
    synchronized PaymentProto.LookupResponse queryVas(User u, CacheProto.VasQuery e) {
        Map<String, String> p = product(e.getName());
        if (p == null || isEmpty(p.get("vas_rule"))) {
            return noProduct("This service is not available");
        }
        String value = "own".equalsIgnoreCase(e.getTitle()) ? u.msisdn : digits(e.getTitle());
        if (value == null || !value.matches(p.get("vas_rule"))) {
            return noProduct("The " + p.getOrDefault("vas_input", "value").toLowerCase(Locale.ROOT) + " " + e.getTitle() + " is not valid");
        }
        Map<String, String> v = new LinkedHashMap<>(p);
        v.remove("vas_input_type");
        v.remove("extra_input");
        v.put("extra_reference_value", value);
        v.put("short_description", p.get("short_description") + " for " + value);
        if ("yes".equals(p.get("vas_accounts"))) {
            List<Map<String, String>> accounts = accounts(p, value, null);
            if (accounts.isEmpty()) {
                return noProduct("No account was found for " + value);
            }
            if (accounts.size() > 1) {
                StringBuilder list = new StringBuilder();
                for (Map<String, String> a : accounts) {
                    list.append(list.length() == 0 ? "" : ";").append(a.get("id")).append(',').append(a.get("name"))
                            .append(',').append(a.get("number")).append(',').append(a.get("balance"));
                }
                v.put("accounts", list.toString());
                return withProduct(detail(v), "SELECT_ACCOUNT");
            }
            accountChanges(u, v, accounts.get(0));
            return withProduct(detail(v), "");
        }
        String[] input = (p.getOrDefault("extra_input", "") + ";;;;;;").split(";", -1);
        if (!input[4].isEmpty() && !e.getSummary().trim().matches(input[4])) {
            return noProduct(input[5].isEmpty() ? "The " + input[0].toLowerCase(Locale.ROOT) + " is not valid" : input[5]);
        }
        BigDecimal amount = money(e.getSummary());
        if (amount != null) {
            String[] range = p.getOrDefault("amount_options", "0,1000000").split(",");
            if (amount.compareTo(new BigDecimal(range[0])) < 0 || amount.compareTo(new BigDecimal(range[1])) > 0) {
                return noProduct("The amount must be between R" + range[0] + " and R" + range[1]);
            }
            v.put("amount", e.getSummary().trim());
            v.put("amount_string", "R " + e.getSummary().trim());
        }
        u.vasReferences.put(p.get("code"), value);
        return withProduct(detail(v), "");
    }

    /** The product's accounts behind a typed value (or with an account id). */
    private List<Map<String, String>> accounts(Map<String, String> p, String value, String id) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> a : fixtures.all("account")) {
            if (a.get("product").equals(p.get("code")) && (value == null || a.get("value").equals(value))
                    && (id == null || a.get("id").equals(id))) {
                out.add(a);
            }
        }
        return out;
    }

    /** The product answered for the account, whose number the user keeps as the product's reference. */
    private static void accountChanges(User u, Map<String, String> v, Map<String, String> a) {
        v.put("amount", a.get("balance"));
        v.put("amount_string", "R " + a.get("balance"));
        v.put("request_partial_payment", "true");
        v.put("extra_reference_value", a.get("number"));
        v.put("short_description", a.get("name") + " " + a.get("number"));
        u.vasReferences.put(v.get("code"), a.get("number"));
    }

    /** /lookup/selectAccount: the account chosen after a SELECT_ACCOUNT answer. */
    synchronized PaymentProto.LookupResponse selectAccount(User u, CacheProto.VasQuery e) {
        Map<String, String> p = product(e.getName());
        if (p == null || !"yes".equals(p.get("vas_accounts"))) {
            return noProduct("This service is not available");
        }
        List<Map<String, String>> accounts = accounts(p, null, e.getTitle());
        if (accounts.isEmpty()) {
            return noProduct("The account " + e.getTitle() + " was not found");
        }
        Map<String, String> v = new LinkedHashMap<>(p);
        v.remove("vas_input_type");
        accountChanges(u, v, accounts.get(0));
        return withProduct(detail(v), "");
    }

    /** A VAS product's extra reference must be a value its rule accepts, or one of its account numbers. */
    private String vasCheck(Map<String, String> p, String reference) {
        if (isEmpty(p.get("vas_rule"))) {
            return null;
        }
        if ("yes".equals(p.get("vas_accounts"))) {
            for (Map<String, String> a : accounts(p, null, null)) {
                if (a.get("number").equals(reference)) {
                    return null;
                }
            }
            return "Unknown account " + reference;
        }
        return reference.matches(p.get("vas_rule")) ? null : "The " + p.getOrDefault("vas_input", "value").toLowerCase(Locale.ROOT) + " is not valid";
    }

    // ---------------------------------------------------------------- purchases and receipts

    /** #24 (password null), #25: checks the card, product, amount and proofs; a declined payment still gets a receipt. */
    synchronized PaymentProto.PaymentResult purchase(Session s, User u, CacheProto.PurchaseRequest d, boolean withPassword) {
        PaymentProto.PaymentResult.ResultCode failed = PaymentProto.PaymentResult.ResultCode.FAILED;
        Card c = ownCard(u, d.getRevision());
        Map<String, String> p = product(d.getSummary());
        if (c == null || !c.active || p == null) {
            return result(failed, 0);
        }
        if (withPassword) {
            byte[] digest = d.hasHeader() ? Sealing.openDigest(s.key, d.getHeader().getFirst()) : null;
            if (u.verifier == null || digest == null || !java.util.Arrays.equals(digest, u.verifier)) {
                return result(PaymentProto.PaymentResult.ResultCode.INVALID_PASSWORD, 0);
            }
        }
        BigDecimal amount = money(d.getTag());
        if (amount == null) {
            amount = money(p.get("amount"));
        }
        String reason = null;
        if (!listAccepts(p.get("accepted_cards"), c.scheme) || !listAccepts(p.get("accepted_payments"), c.product)) {
            reason = "This card is not accepted for " + p.get("merchant_name");
        } else if (amount == null || amount.signum() <= 0) {
            reason = "Invalid amount";
        } else if (p.containsKey("amount_options")) {
            String[] range = p.get("amount_options").split(",");
            if (amount.compareTo(new BigDecimal(range[0])) < 0 || amount.compareTo(new BigDecimal(range[1])) > 0) {
                reason = "The amount must be between R" + range[0] + " and R" + range[1];
            }
        }
        // no extra reference: the product's VAS lookup (or account choice) for this user answered it
        String reference = isEmpty(d.getLabel()) ? u.vasReferences.getOrDefault(p.get("code"), "") : d.getLabel();
        if (reason == null) {
            reason = vasCheck(p, reference);
        }
        if (reason == null) {
            reason = addressCheck(u, p, d);
        }
        if (reason == null) {
            reason = proofCheck(s, u, c, p, d, withPassword);
        }
        if (reason == null && c.balance != null && c.balance.compareTo(amount) < 0) {
            reason = "The voucher balance is too low";
        }
        String amountText = amount == null ? "" : "R " + amount.toPlainString();
        String type = p.containsKey("vas_profile_id") ? "Prepaid" : "Voucher".equals(p.get("merchant_name")) ? "Voucher" : "Purchase";
        PaymentProto.Record r;
        if (reason != null) {
            r = receipt(null, type, p.get("merchant_name") + ": " + reason, amountText, "FAILED",
                    "Merchant", p.get("merchant_name"), "Card", c.name + " *" + c.last4(), "Reason", reason);
        } else {
            if (c.balance != null) {
                c.balance = c.balance.subtract(amount);
            }
            r = receipt(null, type, p.get("merchant_name"), amountText, "SUCCESS",
                    "Merchant", p.get("merchant_name"), "Description", p.get("short_description"), "Card", c.name + " *" + c.last4(),
                    p.getOrDefault("extra_reference_name", "Reference"), reference, "Tip", isEmpty(d.getTitle()) || "null".equals(d.getTitle()) ? "" : "R " + d.getTitle());
            if (p.containsKey("recipient")) {
                User to = userByMsisdn(p.get("recipient"));
                Card v = newVoucher(amount);
                to.cards.put(v.id, v);
            }
        }
        return result(PaymentProto.PaymentResult.ResultCode.SUCCESS, newTx(u, PURCHASE, c.id, r).id);
    }

    private String addressCheck(User u, Map<String, String> p, CacheProto.PurchaseRequest d) {
        if (d.getCreatedAt() != 0 && !u.billing.containsKey(d.getCreatedAt())
                || "true".equals(p.get("request_billing")) && d.getCreatedAt() == 0) {
            return "A billing address of your profile is needed";
        }
        if (d.getUpdatedAt() != 0 && !u.shipping.containsKey(d.getUpdatedAt())
                || "true".equals(p.get("request_shipping")) && d.getUpdatedAt() == 0) {
            return "A shipping address of your profile is needed";
        }
        if ("true".equals(p.get("request_contact")) && u.contactId == 0) {
            return "Contact details are needed";
        }
        return null;
    }

    /** PIN (footer), 3-D Secure (trailer), password (checked before) or CVV, as the request carries them. */
    private String proofCheck(Session s, User u, Card c, Map<String, String> p, CacheProto.PurchaseRequest d, boolean withPassword) {
        if ("true".equals(p.get("masterpass_data")) && !"true".equals(p.get("on_us")) && !c.authed3ds) {
            return "The card must be authenticated with 3-D Secure first";
        }
        if (!isEmpty(d.getAuthor()) && c.cvv != null && !c.cvv.equals(d.getAuthor())) {
            return "Incorrect CVV";
        }
        if (d.hasFooter()) {
            String pin = Sealing.open(s.key, d.getFooter().getName());
            return pin != null && pin.equals(c.pin) ? null : "Incorrect PIN";
        }
        if (d.hasTrailer()) {
            SecureCode sc = approvedCode(u, d.getTrailer().getName(), d.getTrailer().getValue(), c.id, PURCHASE, false);
            if (sc == null || !p.get("code").equals(sc.productCode)) {
                return "3-D Secure was not approved";
            }
            return null;
        }
        if (withPassword) {
            return null;
        }
        if (c.cvv != null && isEmpty(d.getAuthor())) {
            return "The CVV is needed";
        }
        if (c.balance == null && !c.cnp) {
            return "Card-not-present payments are not allowed on this card";
        }
        return null;
    }

    /** #26: empty until ready; then the receipt, kept with the user's receipts. */
    synchronized PaymentProto.Record pollReceipt(User u, CacheProto.TransactionRef f) {
        Tx t = txs.get(f.getTicks());
        if (t == null || t.userId != u.id) {
            return receipt(null, "Purchase", "Transaction not found", "", "FAILED");
        }
        settle(u);
        return t.settled ? t.receipt : null;
    }

    /** #29: by card, a lookup code for a voucher; in cash, a pending transaction to pay at an ATM or till. */
    synchronized PaymentProto.ResultMessage voucherPurchase(User u, CacheProto.CardOption o) {
        BigDecimal amount = money(o.getSubtitle());
        String recipient = "own".equalsIgnoreCase(o.getTitle()) ? u.msisdn : digits(o.getTitle());
        PaymentProto.ResultMessage.Builder b = PaymentProto.ResultMessage.newBuilder();
        if (amount == null || amount.signum() <= 0 || recipient == null || !recipient.matches("[0-9]{7,16}")) {
            return b.setStatus(PaymentProto.ResultMessage.Status.FAILED).setDetails(amount == null ? "Invalid amount" : "Invalid mobile number").build();
        }
        Map<String, String> base = product("VOUCHER001");
        Map<String, String> changes = new LinkedHashMap<>();
        changes.put("amount", amount.toPlainString());
        changes.put("amount_string", "R " + amount.toPlainString());
        changes.put("short_description", "Voucher of R " + amount.toPlainString() + " for " + recipient);
        changes.put("recipient", recipient);
        switch (o.getType()) {
            case CARD:
                return b.setStatus(PaymentProto.ResultMessage.Status.SUCCESS).setDetails(quote(base, changes).get("code")).build();
            case PNP_CASH:
            case NEDBANK_ATM_CASH: {
                String where = o.getType() == CacheProto.CardOption.CardType.PNP_CASH ? "Pay at a till" : "Cash at an ATM";
                String ref = String.valueOf(100000 + random.nextInt(900000));
                PaymentProto.Record r = receipt(null, "Voucher", "Voucher: " + where, "R " + amount.toPlainString(), "PENDING",
                        "For", recipient, "Pay with reference", ref);
                return b.setStatus(PaymentProto.ResultMessage.Status.SUCCESS).setTimestamp(newTx(u, "CASH", 0, r).id).setDetails(ref).build();
            }
            default:
                return b.setStatus(PaymentProto.ResultMessage.Status.FAILED).setDetails("Unknown payment type").build();
        }
    }

    // ---------------------------------------------------------------- profile (contact, addresses, password)

    synchronized PaymentProto.ProfileDetails profile(User u) {
        PaymentProto.ProfileDetails.Builder e = PaymentProto.ProfileDetails.newBuilder();
        if (u.contactId != 0) {
            e.setFirst(PaymentProto.ContactRecord.newBuilder().setAmount(u.contactId).setPath(u.firstName).setLabel(u.lastName)
                    .setSource(u.email).setTarget(u.countryCode));
        }
        PaymentProto.BillingRecords.Builder billing = PaymentProto.BillingRecords.newBuilder();
        for (CacheProto.BillingUpdate i : u.billing.values()) {
            billing.addItems(PaymentProto.BillingRecord.newBuilder().setStringField1(i.getField1()).setStringField2(i.getField2())
                    .setStringField3(i.getField3()).setStringField4(i.getField4()).setStringField5(i.getField5())
                    .setStringField6(i.getField6()).setLongField7(i.getField7()).setStringField8(i.getField8())
                    .setStringField9(i.getField9()));
        }
        PaymentProto.ShippingRecords.Builder shipping = PaymentProto.ShippingRecords.newBuilder();
        for (CacheProto.ShippingUpdate b : u.shipping.values()) {
            shipping.addItems(PaymentProto.ShippingRecord.newBuilder().setNumber(b.getExpiresAt()).setText1(b.getFirst())
                    .setText2(b.getSecond()).setText3(b.getAuthor()).setText4(b.getNinth()).setText5(b.getFourth())
                    .setText6(b.getFifth()).setText7(b.getLanguage()).setText8(b.getCategory()).setText9(b.getEighth())
                    .setText11(b.getLast()));
        }
        e.setSecond(billing).setThird(shipping);
        if (u.verifier != null) {
            e.setFourth("password");
        }
        return e.build();
    }

    private static PaymentProto.Response response(PaymentProto.Response.ResultCode code, long id) {
        return PaymentProto.Response.newBuilder().setCode(code).setTimestamp(id).build();
    }

    private static final PaymentProto.Response.ResultCode DONE = PaymentProto.Response.ResultCode.SUCCESS,
            REFUSED = PaymentProto.Response.ResultCode.FAILED, PASSWORD = PaymentProto.Response.ResultCode.PASSWORD_REQUIRED;

    private static boolean length(String s, int min, int max) {
        return s != null && s.trim().length() >= min && s.trim().length() <= max;
    }

    /** #31 */
    synchronized PaymentProto.Response updateContact(Session s, User u, CacheProto.ContactUpdate r) {
        if (!s.passwordAuthed) {
            return response(PASSWORD, 0);
        }
        if (!length(r.getFirst(), 1, 44) || !length(r.getSecond(), 1, 44)
                || !r.getThird().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || r.getThird().length() > 44) {
            return response(REFUSED, 0);
        }
        if (u.contactId == 0) {
            u.contactId = newId();
        }
        u.firstName = r.getFirst().trim();
        u.lastName = r.getSecond().trim();
        u.email = r.getThird().trim();
        u.countryCode = r.getFourth();
        return response(DONE, u.contactId);
    }

    private static boolean aliasTaken(Map<Long, String> aliases, String alias, long self) {
        for (Map.Entry<Long, String> e : aliases.entrySet()) {
            if (e.getKey() != self && e.getValue().trim().equalsIgnoreCase(alias.trim())) {
                return true;
            }
        }
        return false;
    }

    /** #32: field10 = update of the address field7 names, else a new one. */
    synchronized PaymentProto.Response updateBilling(Session s, User u, CacheProto.BillingUpdate i) {
        if (!s.passwordAuthed) {
            return response(PASSWORD, 0);
        }
        long id = i.getField10() ? i.getField7() : 0;
        Map<Long, String> aliases = new HashMap<>();
        for (CacheProto.BillingUpdate x : u.billing.values()) {
            aliases.put(x.getField7(), x.getField8());
        }
        if (i.getField10() && !u.billing.containsKey(id) || !length(i.getField8(), 1, 14) || aliasTaken(aliases, i.getField8(), id)
                || !length(i.getField1(), 1, 44) || !length(i.getField2(), 1, 24) || !length(i.getField3(), 1, 14) || isEmpty(i.getField5())) {
            return response(REFUSED, 0);
        }
        if (!i.getField10()) {
            id = newId();
        }
        u.billing.put(id, i.toBuilder().setField7(id).setField10(false).build());
        return response(DONE, id);
    }

    /** #34: cacheable = update of the address expires_at names, else a new one. */
    synchronized PaymentProto.Response updateShipping(Session s, User u, CacheProto.ShippingUpdate b) {
        if (!s.passwordAuthed) {
            return response(PASSWORD, 0);
        }
        long id = b.getCacheable() ? b.getExpiresAt() : 0;
        Map<Long, String> aliases = new HashMap<>();
        for (CacheProto.ShippingUpdate x : u.shipping.values()) {
            aliases.put(x.getExpiresAt(), x.getLast());
        }
        if (b.getCacheable() && !u.shipping.containsKey(id) || !length(b.getLast(), 1, 14) || aliasTaken(aliases, b.getLast(), id)
                || !length(b.getFirst(), 1, 44) || !length(b.getSecond(), 1, 44) || !length(b.getFourth(), 1, 24)
                || !length(b.getFifth(), 1, 14) || isEmpty(b.getLanguage()) || !digits(b.getEighth()).matches("[0-9]{8,16}")) {
            return response(REFUSED, 0);
        }
        if (!b.getCacheable()) {
            id = newId();
        }
        u.shipping.put(id, b.toBuilder().setExpiresAt(id).setCacheable(false).build());
        return response(DONE, id);
    }

    /** #33, #35 */
    synchronized PaymentProto.Response deleteAddress(Session s, User u, CacheProto.AddressRef h, boolean billing) {
        if (!s.passwordAuthed) {
            return response(PASSWORD, 0);
        }
        Object removed = billing ? u.billing.remove(h.getValue()) : u.shipping.remove(h.getValue());
        return response(removed != null ? DONE : REFUSED, h.getValue());
    }

    /** #36 */
    synchronized PaymentProto.Response resetProfile(Session s, User u) {
        if (!s.passwordAuthed) {
            return response(PASSWORD, 0);
        }
        u.contactId = 0;
        u.firstName = u.lastName = u.email = u.countryCode = null;
        u.billing.clear();
        u.shipping.clear();
        u.verifier = null;
        s.passwordAuthed = false;
        return response(DONE, 0);
    }

    private static PaymentProto.Tag tag(PaymentProto.Tag.Status status) {
        return PaymentProto.Tag.newBuilder().setStatus(status).build();
    }

    /** #37 */
    synchronized PaymentProto.Tag createPassword(Session s, User u, CacheProto.PasswordRequest d) {
        byte[] digest = Sealing.openDigest(s.key, d.getFirst());
        if (u.verifier != null || digest == null) {
            return tag(PaymentProto.Tag.Status.FAILED);
        }
        u.verifier = digest;
        s.passwordAuthed = true;
        return tag(PaymentProto.Tag.Status.SUCCESS);
    }

    /** #38 */
    synchronized PaymentProto.Tag validatePassword(Session s, User u, CacheProto.PasswordRequest d) {
        byte[] digest = Sealing.openDigest(s.key, d.getFirst());
        if (u.verifier == null || digest == null || !java.util.Arrays.equals(digest, u.verifier)) {
            return tag(PaymentProto.Tag.Status.INVALID_PASSWORD);
        }
        s.passwordAuthed = true;
        return tag(PaymentProto.Tag.Status.SUCCESS);
    }

    /** #39: a new password, typed twice, once the current one was checked in this session. */
    synchronized PaymentProto.Tag updatePassword(Session s, User u, CacheProto.PasswordRequest d) {
        byte[] first = Sealing.openDigest(s.key, d.getFirst());
        byte[] second = Sealing.openDigest(s.key, d.getSecond());
        if (!s.passwordAuthed || first == null || !java.util.Arrays.equals(first, second)) {
            return tag(PaymentProto.Tag.Status.FAILED);
        }
        u.verifier = first;
        return tag(PaymentProto.Tag.Status.SUCCESS);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
