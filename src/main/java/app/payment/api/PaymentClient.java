/*
 * Sends protobuf requests to a payment backend over HTTP and parses protobuf replies, for card
 * linking, purchases, 3-D Secure steps, receipt polling, profile and address edits, SMS codes,
 * lookups and vouchers. Each POST body is a Timestamp message carrying session.userId and
 * session.sessionId, written by MessageWriter and followed by the request message. refreshSession
 * opens a session and stores the ids, crypto key and session key on the shared SessionCrypto
 * before it checks the reply flags, which may raise ApiException, NetworkException,
 * ServerException or DeviceIdException. The send helpers refresh first when either id is zero, and
 * after a 403 they refresh and resend once. Any other non-200 status, and any IOException, become
 * SessionExpiredException. Password fields are hashed or encrypted with the current session
 * cryptoKey, so the password helpers rebuild them after a refresh.
 */
package app.payment.api;

import android.content.Context;

import app.crypto.SessionCrypto;
import app.io.MessageWriter;
import app.net.HttpClient;
import app.net.HttpResponse;
import app.net.TokenStore;
import app.payment.error.ApiException;
import app.payment.error.DeviceIdException;
import app.payment.error.NetworkException;
import app.payment.error.ServerException;
import app.payment.error.SessionExpiredException;
import app.payment.model.AppInfo;
import app.payment.model.Auth3DsRequest;
import app.payment.model.BillingAddress;
import app.payment.model.CardLinkData;
import app.payment.model.CardPaymentRequest;
import app.payment.model.Contact;
import app.payment.model.DeviceIdentity;
import app.payment.model.ShippingAddress;
import app.payment.session.SessionRequestFactory;
import app.payment.util.PasswordEncryptor;
import app.payment.util.PasswordHasher;
import app.proto.CacheProto;
import app.proto.CacheProto.ShippingUpdate;
import app.proto.CacheProto.CardOption;
import app.proto.CacheProto.CardOption.CardType;
import app.proto.CacheProto.SealedPin;
import app.proto.CacheProto.CardValidation;
import app.proto.CacheProto.CardRef;
import app.proto.CacheProto.LastReceipt;
import app.proto.CacheProto.OtpRequest;
import app.proto.CacheProto.PasswordRequest;
import app.proto.CacheProto.PurchaseRequest;
import app.proto.CacheProto.VasQuery;
import app.proto.CacheProto.ThreeDsCompletion;
import app.proto.CacheProto.TransactionRef;
import app.proto.CacheProto.AddressRef;
import app.proto.CacheProto.BillingUpdate;
import app.proto.CacheProto.NewDeviceId;
import app.proto.CacheProto.LongValue;
import app.proto.CacheProto.SecureCodeResult;
import app.proto.CacheProto.CardLinkRequest;
import app.proto.CacheProto.SessionRequest;
import app.proto.CacheProto.LookupRequest;
import app.proto.CacheProto.StringValue;
import app.proto.CacheProto.MessagingToken;
import app.proto.CacheProto.SecureCodeUrlRequest;
import app.proto.CacheProto.Timestamp;
import app.proto.PaymentProto;
import app.proto.PaymentProto.BytesMessage;
import app.proto.PaymentProto.CaptchaResponse;
import app.proto.PaymentProto.ProfileDetails;
import app.proto.PaymentProto.ItemListMessage;
import app.proto.PaymentProto.Options;
import app.proto.PaymentProto.Menus;
import app.proto.PaymentProto.PairList;
import app.proto.PaymentProto.PaymentResult;
import app.proto.PaymentProto.Profile;
import app.proto.PaymentProto.SessionResponse;
import app.proto.PaymentProto.Response;
import app.proto.PaymentProto.ReceiptResponse;
import app.proto.PaymentProto.CardsResponse;
import app.proto.PaymentProto.ResultMessage;
import app.proto.PaymentProto.Session;
import app.proto.PaymentProto.LookupResponse;
import app.proto.PaymentProto.DeviceIdUpgradeResponse;
import app.proto.PaymentProto.Tag;

import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PaymentClient {
    /**
     * Given to session.load in refreshSession and to session.save after a new token is stored.
     */
    private TokenStore tokenStore;
    /**
     * refreshSession overwrites its deviceId from the loaded token store; its outdated flag picks
     * the constructor path and makes refreshSession end with DeviceIdException.
     */
    private DeviceIdentity deviceInfo;
    private HttpClient httpClient;
    private String merchantId;
    private String baseUrl;
    /**
     * Shared session state: userId and sessionId form every request envelope, cryptoKey is used
     * for password hashing and encryption, and tokenStore holds the device id and token;
     * upgradeDeviceId replaces this object.
     */
    private SessionCrypto session;
    private String clientId;
    private String platform;
    private AppInfo appInfo;
    /**
     * Tag from the last session response; stays null until refreshSession succeeds in parsing a
     * reply.
     */
    private String sessionKey;
    private Context context;

    public PaymentClient(String baseUrl, String merchantId, DeviceIdentity deviceInfo, TokenStore tokenStore,
                         HttpClient httpClient, String clientId, AppInfo appInfo, String platform, Context context) {
        this.tokenStore = tokenStore;
        this.deviceInfo = deviceInfo;
        this.httpClient = httpClient;
        this.baseUrl = baseUrl;
        this.merchantId = merchantId;
        this.clientId = clientId;
        this.context = context;

        // A current device id uses the context-only SessionCrypto; only an outdated one supplies
        // its own key bytes.
        if (!deviceInfo.outdated) {
            this.session = new SessionCrypto(context);
        } else {
            // The key is cut or zero-padded to 16 characters
            if (deviceInfo.key.length() == 16) {
                this.session = new SessionCrypto(context,deviceInfo.key.getBytes());
            } else if(deviceInfo.key.length() > 16){
                // For example, a 20-character key keeps its first 16 characters and drops the last
                // 4.
                String key = deviceInfo.key.substring(0, 16);
                this.session = new SessionCrypto(context,key.getBytes());
            }else{
                // For example, "abc" becomes "abc" followed by 13 '0' characters. The length rule
                // counts chars, while getBytes encodes with the platform default charset.
                String key = padKey(deviceInfo.key);
                this.session = new SessionCrypto(context,key.getBytes());
            }
        }
        this.appInfo = appInfo;
        this.platform = platform;
    }

    /**
     * Appends '0' until the string is 16 characters long. For "abcd" the loop runs 12 times and
     * returns "abcd000000000000". A key of 16 or more characters is returned unchanged because 16
     * - len is then zero or negative, and the loop does not run.
     */
    public static String padKey(String key){
        // The length is taken once before the loop. Reading key.length() in the loop condition
        // would raise the bound as the key grows, and the loop would stop early.
        int len = key.length();
        for(int i=0; i<16-len; i++){
            key += "0";
        }
        return key;
    }

    /**
     * Always refreshes the session before sending the resend request. Any failure is printed and
     * ignored, so the POST still goes out with whatever ids the session holds, and httpPost
     * refreshes again if they are zero.
     */
    private CaptchaResponse requestResendSms(OtpRequest detail) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        try {
            refreshSession();
        } catch (DeviceIdException | NetworkException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

            try {
                // A failed POST or an unparsable reply surfaces as SessionExpiredException; API
                // and server exceptions from httpPost itself still propagate.
                return CaptchaResponse.parseFrom(httpPost(baseUrl + "/sms/resend", detail));
            } catch (IOException e) {
                e.printStackTrace();
                throw new SessionExpiredException();
            }

    }

    /**
     * Same flow as requestResendSms: an unconditional refresh whose errors are only printed, then
     * a POST to the send path.
     */
    private CaptchaResponse requestSendSms(OtpRequest detail) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        try {
            refreshSession();
        }catch (DeviceIdException | NetworkException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

            try {
                return CaptchaResponse.parseFrom(httpPost(baseUrl + "/sms/send", detail));
            } catch (IOException e) {
                e.printStackTrace();
                throw new SessionExpiredException();
            }

    }

    private void setSessionKey(String sessionKey){
        this.sessionKey = sessionKey;
    }

    /**
     * Entry point that allows one retry after a 403.
     */
    private byte[] httpGet(String uri, MessageLite message) throws IOException, ApiException, SessionExpiredException, NetworkException, ServerException {
        return httpGet(uri, message, true);
    }

    private byte[] httpGet(String uri, MessageLite message, boolean retry) throws IOException, ApiException, SessionExpiredException, NetworkException, ServerException {
        // Zero in either id means no session has been opened yet. A DeviceIdException from the
        // refresh is printed and the call goes on, because refreshSession sets the ids before it
        // throws.
        if (session.userId == 0 || session.sessionId == 0) {
            try {
                refreshSession();
            } catch (DeviceIdException e) {
                e.printStackTrace();
            }
        }
        Timestamp sessionMessage = Timestamp.newBuilder()
                .setSeconds(session.userId)
                .setNanos(session.sessionId)
                .build();

        final ByteArrayOutputStream outs = new ByteArrayOutputStream();
        MessageWriter.write(outs, sessionMessage);

        if (message != null) {
            MessageWriter.write(outs, message);
        }

        System.out.println("[NIX] Calling GET to URL: " + uri);
        HttpResponse res = httpClient.get(uri);
        // After a 403 the session is refreshed and the call repeats once with retry false, so a
        // second 403 falls through to the status check below.
        if (res.status == 403 && retry) {
            try {
                refreshSession();
                return httpGet(uri, message, false);
            } catch (DeviceIdException e) {
                e.printStackTrace();
            }
        }
        if (res.status != 200) {
            System.out.println("[NIX] Received HTTP Error: " + res.status);
            throw new SessionExpiredException();
        }
        return res.body;
    }

    /**
     * Copies the request fields onto a builder that already holds the caller's footer or trailer,
     * then posts to the merchant purchase path. The optional strings are set only when non-null,
     * because generated protobuf setters throw on null.
     */
    private PaymentResult sendPurchase(CardPaymentRequest req, PurchaseRequest.Builder document, String password)throws ApiException, SessionExpiredException, NetworkException, ServerException {
        document.setRevision(req.cardId);
        if(req.cvv != null){
            document.setAuthor(req.cvv);
        }

        if (req.location != null) {
            document.setPublisher(req.location.asString());
        }

        if(req.code != null){
            document.setSummary(req.code);
        }
        if (req.extraReference != null) {
            document.setLabel(req.extraReference);
        }
        if(req.amount != null){
            document.setTag(req.amount);
        }
        // Billing and shipping are set without a null check, unlike the fields above.
        document.setCreatedAt(req.billing);
        document.setUpdatedAt(req.shipping);
        if(req.tipAmount != null){
            document.setTitle(req.tipAmount);
        }

        PaymentResult result;
        try {
            byte[] bytes;
            // Without a password a plain post is enough. With one, postPurchaseWithPassword can
            // re-encrypt the pin after a 403, because the new session brings a new cryptoKey.
            if(password == null){
                bytes = httpPost(baseUrl + "/purchase/" + merchantId, document.build());
            }else{
                bytes = postPurchaseWithPassword(baseUrl + "/purchase/" + merchantId, document, password);
            }

            result = PaymentResult.parseFrom(bytes);

        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }

        return result;
    }

    /**
     * Entry point that allows one retry after a 403; most public methods go through here.
     */
    private byte[] httpPost(String uri, MessageLite message) throws IOException, ApiException, SessionExpiredException, NetworkException, ServerException {
        return httpPost(uri, message, true);
    }

    private byte[] httpPost(String uri, MessageLite message, boolean retry) throws IOException, ApiException, SessionExpiredException, NetworkException, ServerException {
        // Zero in either id means no session exists yet. DeviceIdException is swallowed because
        // refreshSession raises it only after storing the new ids, so the request can still be
        // sent.
        if (session.userId == 0 || session.sessionId == 0) {
            try {
                refreshSession();
            } catch (DeviceIdException e) {
                e.printStackTrace();
            }
        }
        Timestamp sessionMessage = Timestamp.newBuilder()
                .setSeconds(session.userId)
                .setNanos(session.sessionId)
                .build();

        // Body layout is the session envelope first, then the payload. With a null message, as in
        // getProfile or resetProfile, only the envelope is sent.
        final ByteArrayOutputStream outs = new ByteArrayOutputStream();
        MessageWriter.write(outs, sessionMessage);

        if (message != null) {
            MessageWriter.write(outs, message);
        }
        System.out.println("[NIX] Calling POST to URL: " + uri);
        HttpResponse res = httpClient.post(uri, outs.toByteArray());
        // The recursive call passes retry false, so at most two POSTs are made. A second 403
        // reaches the status check below and becomes SessionExpiredException.
        if (res.status == 403 && retry) {
            try {
                refreshSession();
                return httpPost(uri, message, false);
            } catch (DeviceIdException e) {
                // If the refresh raises DeviceIdException, the resend is skipped and this 403
                // becomes SessionExpiredException at the next check.
                e.printStackTrace();
            }
        }
        if (res.status != 200) {
            System.out.println("[NIX] Received HTTP Error: " + res.status);
            throw new SessionExpiredException();
        }
        return res.body;
    }

    /**
     * Used by validatePassword. It takes the plaintext password as well as the prebuilt request,
     * because after a 403 the hash must be rebuilt with the refreshed session's key.
     */
    private byte[] postWithPassword(String uri, PasswordRequest message, String password) throws IOException, ApiException, SessionExpiredException, NetworkException, ServerException {
        if (session.userId == 0 || session.sessionId == 0) {
            try {
                refreshSession();
            } catch (DeviceIdException e) {
                e.printStackTrace();
            }
        }
        Timestamp sessionMessage = Timestamp.newBuilder()
                .setSeconds(session.userId)
                .setNanos(session.sessionId)
                .build();
        final ByteArrayOutputStream outs = new ByteArrayOutputStream();
        MessageWriter.write(outs, sessionMessage);
        if (message != null) {
            MessageWriter.write(outs, message);
        }
        System.out.println("[NIX] Calling POST to URL: " + uri);
        HttpResponse res = httpClient.post(uri, outs.toByteArray());
        // There is no retry flag here. The resend goes through httpPost with retry enabled, so one
        // call can make up to three POSTs in total.
        if (res.status == 403) {
            try {
                refreshSession();
            } catch (DeviceIdException e) {
                e.printStackTrace();
            }
            // The message argument is discarded and rebuilt from the plaintext with no
            // confirmation, so any second field of the original request is not resent.
            return httpPost(uri, buildPasswordRequest(password, null));
        }
        if (res.status != 200) {
            System.out.println("[NIX] Received HTTP Error: " + res.status);
            throw new SessionExpiredException();
        }
        return res.body;
    }

    /**
     * Purchase variant of postWithPassword. It keeps the caller's builder rather than a built
     * message, so that after a 403 only the encrypted pin footer needs replacing and every other
     * purchase field carries over.
     */
    private byte[] postPurchaseWithPassword(String uri, PurchaseRequest.Builder message, String password) throws IOException, ApiException, SessionExpiredException, NetworkException, ServerException {
        if (session.userId == 0 || session.sessionId == 0) {
            try {
                refreshSession();
            } catch (DeviceIdException e) {
                e.printStackTrace();
            }
        }
        Timestamp sessionMessage = Timestamp.newBuilder()
                .setSeconds(session.userId)
                .setNanos(session.sessionId)
                .build();

        final ByteArrayOutputStream outs = new ByteArrayOutputStream();
        MessageWriter.write(outs, sessionMessage);

        if (message != null) {
            // The builder is built here instead of earlier, so the setFooter below changes the
            // same builder that the retry builds again.
            MessageWriter.write(outs, message.build());
        }
        System.out.println("[NIX] Calling POST to URL: " + uri);
        HttpResponse res = httpClient.post(uri, outs.toByteArray());
        if (res.status == 403) {
            try {
                refreshSession();
            } catch (DeviceIdException e) {
                e.printStackTrace();
            }
            // Same encryption call as purchaseEncrypted, now run with the cryptoKey set by the
            // refresh just above.
            String encryptedPassword = PasswordEncryptor.encrypt(session.cryptoKey, password, 0L);
            SealedPin contextInfo = SealedPin.newBuilder().setName(encryptedPassword).build();
            message.setFooter(contextInfo);
            // The resend uses httpPost with retry enabled, so one more refresh-and-retry can still
            // happen there.
            return httpPost(uri, message.build());
        }
        if (res.status != 200) {
            System.out.println("[NIX] Received HTTP Error: " + res.status);
            throw new SessionExpiredException();
        }
        return res.body;
    }


    /**
     * The card number is always sent. Every other field is added only when present, because
     * protobuf setters reject null.
     */
    public CardsResponse linkCard(CardLinkData payload) throws ApiException, SessionExpiredException, NetworkException, ServerException{
        CardLinkRequest.Builder pageMessage = CardLinkRequest.newBuilder()
                .setFieldOne(payload.cardNumber);

        if(payload.cardholderName != null){
            pageMessage.setFieldTwo(payload.cardholderName);
        }
        if(payload.expiry != null){
            pageMessage.setFieldSix(payload.expiry);
        }
        if (payload.issuer != null) {
            // issuerCode is sent only together with issuer and is not null-checked on its own, so
            // a non-null issuer requires a non-null issuerCode.
            pageMessage.setFieldThree(payload.issuer);
            pageMessage.setFieldFour(payload.issuerCode);

        }
        if (payload.bank != null) {
            pageMessage.setFieldSeven(payload.bank);
        }
        if (payload.towerInfo != null) {
            pageMessage.setFieldFive(payload.towerInfo.asString());
        }
        if(payload.cardToken != null){
            pageMessage.setFieldEight(payload.cardToken);
        }

        CardsResponse result;
        try {
            result = CardsResponse.parseFrom(httpPost(baseUrl + "/card/link/" + merchantId, pageMessage.build()));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return result;
    }

    /**
     * An empty reply body means no receipt yet, and the method returns null instead of parsing. A
     * non-empty body is parsed as ReceiptResponse.
     */
    public ReceiptResponse pollAuth3ds(long transactionId) throws ApiException, SessionExpiredException, NetworkException, ServerException{
        TransactionRef body = TransactionRef.newBuilder().setTicks(transactionId).build();
        try {
            byte[] response = httpPost(baseUrl + "/receipt/auth3ds/poll/" + merchantId, body);
            if(response.length == 0){
                return null;
            }
            return ReceiptResponse.parseFrom(response);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
    }

    /**
     * Same empty-body rule as pollAuth3ds: zero bytes gives null, otherwise the bytes are parsed
     * as a Record.
     */
    public PaymentProto.Record pollReceipt(long transactionId) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        TransactionRef body = TransactionRef.newBuilder().setTicks(transactionId).build();
        try {
            byte[] response = httpPost(baseUrl + "/receipt/poll/" + merchantId, body);
            if(response.length == 0){
                return null;
            }
            return PaymentProto.Record.parseFrom(response);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
    }

    /**
     * Sends the one-time code. On SUCCESS the reply message becomes the stored token and is saved,
     * and the status is returned in every case.
     */
    public CaptchaResponse.Status activateSession(String otp) throws ApiException, SessionExpiredException, ServerException {
        CacheProto.OtpCode body = CacheProto.OtpCode.newBuilder().setName(otp).build();
        CaptchaResponse response;
        try {
            response = CaptchaResponse.parseFrom(httpPost(baseUrl + "/sms/activateSession", body));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        } catch (NetworkException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }

        if (response.getStatus() == CaptchaResponse.Status.SUCCESS) {
            // The token goes into the session's token store, and the client's tokenStore field is
            // what is passed to save.
            session.tokenStore.token = response.getMessage();
            session.save(tokenStore);
        }
        return response.getStatus();
    }

    /**
     * The pin is encrypted with the current cryptoKey and sent as the SealedPin footer. The
     * plaintext password is passed on as well, so that sendPurchase takes the path that can
     * re-encrypt after a 403.
     */
    public PaymentResult purchaseEncrypted(CardPaymentRequest req, String password) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        String encryptedPassword = PasswordEncryptor.encrypt(session.cryptoKey, password, 0L);

        SealedPin contextInfo = SealedPin.newBuilder().setName(encryptedPassword).build();
        PurchaseRequest.Builder doc = PurchaseRequest.newBuilder().setFooter(contextInfo);

        return sendPurchase(req, doc, password);

    }

    /**
     * No footer and no password, so sendPurchase uses the plain httpPost path.
     */
    public PaymentResult purchase(CardPaymentRequest req) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        PurchaseRequest.Builder doc = PurchaseRequest.newBuilder();

        return sendPurchase(req, doc, null);
    }

    /**
     * The password is hashed into the header instead of encrypted into a footer, and the request
     * goes to the purchasePassword path. The field mapping below matches sendPurchase, but the
     * request is sent with plain httpPost.
     */
    public PaymentResult purchaseWithPassword(CardPaymentRequest req, String password) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        PasswordRequest message = buildPasswordRequest(password, null);

        PurchaseRequest.Builder doc = PurchaseRequest.newBuilder()
                .setHeader(message);

        doc.setRevision(req.cardId);
        if(req.cvv != null) {
            doc.setAuthor(req.cvv);
        }
        if (req.location != null) {
            doc.setPublisher(req.location.asString());
        }
        if(req.code != null){
            doc.setSummary(req.code);
        }
        if (req.extraReference != null) doc.setLabel(req.extraReference);
        if(req.amount != null){
            doc.setTag(req.amount);
        }
        doc.setCreatedAt(req.billing);
        doc.setUpdatedAt(req.shipping);
        if(req.tipAmount != null){
            doc.setTitle(req.tipAmount);
        }

        PaymentResult result;
        try {
            byte[] bytes = httpPost(baseUrl + "/purchasePassword/" + merchantId, doc.build());
            result = PaymentResult.parseFrom(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return result;
    }

    /**
     * The 3-D Secure result goes into the trailer, paRes as name and secureCodeId as value, and
     * the request then follows the normal purchase path with no password.
     */
    public PaymentResult purchaseWithSavedCard(CardPaymentRequest req, Auth3DsRequest additionalInfo) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        SecureCodeResult message = SecureCodeResult.newBuilder().setName(additionalInfo.paRes).setValue(additionalInfo.secureCodeId).build();

        PurchaseRequest.Builder doc = PurchaseRequest.newBuilder().setTrailer(message);

        return sendPurchase(req, doc, null);


    }

    /**
     * The captcha token goes in the first text field and the msisdn in the second, the same layout
     * sendSms uses.
     */
    public CaptchaResponse resendSms(String msisdn, String captchaToken) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        OtpRequest flashSMSRequest = OtpRequest.newBuilder()
                .setFirstText(captchaToken)
                .setSecondText(msisdn)
                .build();
        return requestResendSms(flashSMSRequest);
    }


    /**
     * Sends only the session envelope, since the message is null.
     */
    public Response resetProfile() throws ApiException, SessionExpiredException, NetworkException, ServerException {
        Response response;
        try {
            response = Response.parseFrom(httpPost(baseUrl + "/profile/resetProfile/" + merchantId, null));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    /**
     * Builder order differs from resendSms, but the field mapping is the same.
     */
    public CaptchaResponse sendSms(String msisdn, String captchaToken) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        OtpRequest sendSMSRequest = OtpRequest.newBuilder()
                .setSecondText(msisdn)
                .setFirstText(captchaToken)
                .build();
        return requestSendSms(sendSMSRequest);
    }


    /**
     * Every address field and the isCached flag are set without null checks, so a null String
     * field throws before any request is made.
     */
    public Response updateBilling(boolean isCached, BillingAddress address) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        BillingUpdate body = BillingUpdate.newBuilder()
                .setField1(address.line1)
                .setField2(address.city)
                .setField3(address.postalCode)
                .setField4(address.countySub)
                .setField5(address.countryCode)
                .setField6(address.line2)
                .setField7(address.id)
                .setField8(address.alias)
                .setField9(address.line3)
                .setField10(isCached)
                .build();
        Response response;
        try {
            response =  Response.parseFrom(httpPost(baseUrl + "/profile/updateBilling/" + merchantId, body));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }


    /**
     * All four contact fields are set unconditionally, so each String must be non-null.
     */
    public Response updateContact(Contact contact) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        CacheProto.ContactUpdate updateContactRequest = CacheProto.ContactUpdate.newBuilder()
                .setFirst(contact.firstName)
                .setSecond(contact.lastName)
                .setThird(contact.email)
                .setFourth(contact.countryCode)
                .build();
        Response response;
        try {
            response = Response.parseFrom(httpPost(baseUrl + "/profile/updateContact/" + merchantId, updateContactRequest));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    /**
     * The token is sent as plain text in the message, not hashed.
     */
    public PaymentProto.Label updateMessagingId(String token) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        MessagingToken body = MessagingToken.newBuilder().setText(token).build();
        PaymentProto.Label response;
        try {
            response =  PaymentProto.Label.parseFrom(httpPost(baseUrl + "/messaging/updateId", body));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    /**
     * Both values are hashed with the current cryptoKey. A refresh inside httpPost does not
     * rebuild them, unlike the path validatePassword takes.
     */
    public Tag updatePassword(String password, String repeatedPassword) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        PasswordRequest body = buildPasswordRequest(password, repeatedPassword);
        Tag response;
        try {
            response = Tag.parseFrom(httpPost(baseUrl + "/profile/updatePassword/" + merchantId, body));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    /**
     * Maps the shipping fields onto the message and sets isCached as the cacheable flag; every
     * field is set without a null check.
     */
    public Response updateShipping(boolean isCached, ShippingAddress address) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        ShippingUpdate body = ShippingUpdate.newBuilder()
                .setFirst(address.recipientName)
                .setAuthor(address.line2)
                .setSecond(address.line1)
                .setFourth(address.city)
                .setFifth(address.postalCode)
                .setLanguage(address.country)
                .setCategory(address.countrySubdivision)
                .setEighth(address.recipientPhone)
                .setExpiresAt(address.id)
                .setNinth(address.line3)
                .setLast(address.alias)
                .setCacheable(isCached)
                .build();
        Response response;
        try {
            response = Response.parseFrom(httpPost(baseUrl + "/profile/updateShipping/" + merchantId, body));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    /**
     * Sends only the session envelope to the terms endpoint, on the base path without merchantId.
     */
    public PaymentProto.Label acceptTerms() throws ApiException, SessionExpiredException, NetworkException, ServerException {
        PaymentProto.Label response;
        try {
            response =  PaymentProto.Label.parseFrom(httpPost(baseUrl + "/profile/updateTC", null));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    /**
     * The 3-D Secure result goes in details, cardId in timestamp and cvv in name. Only location is
     * optional.
     */
    public PaymentResult validate3ds(CardPaymentRequest req, Auth3DsRequest additionalInfo) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        SecureCodeResult networkInfo = SecureCodeResult.newBuilder()
                .setName(additionalInfo.paRes)
                .setValue(additionalInfo.secureCodeId)
                .build();
        ThreeDsCompletion.Builder event3 = ThreeDsCompletion.newBuilder()
                .setDetails(networkInfo);

            event3.setTimestamp(req.cardId);
        // Unlike sendPurchase, cvv is set without a check, so a null cvv throws here.
        event3.setName(req.cvv);
        if (req.location != null) {
            event3.setSource(req.location.asString());
        }

        PaymentResult result;
        try {
            byte[] bytes = httpPost(baseUrl + "/validate3Ds/" + merchantId, event3.build());
            result = PaymentResult.parseFrom(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return result;
    }

    /**
     * Same empty-body rule as pollAuth3ds: zero bytes returns null.
     */
    public ReceiptResponse pollValidate3ds(long transactionId) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        TransactionRef body = TransactionRef.newBuilder().setTicks(transactionId).build();
        try {
            byte[] response = httpPost(baseUrl + "/receipt/validate3ds/poll/" + merchantId, body);
            if(response.length == 0){
                return null;
            }
            return ReceiptResponse.parseFrom(response);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
    }

    /**
     * birthDate is attached only when non-null. The validate flag is set after the branch so that
     * both builders get it.
     */
    public PaymentProto.Envelope validateCard(boolean validate, long cardId, String birthDate) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        CardValidation.Builder request;
        if(birthDate != null) {
            request = CardValidation.newBuilder()
                    .setAmount(cardId)
                    .setLabel(birthDate);
        }else {
            request = CardValidation.newBuilder()
                    .setAmount(cardId);
        }
        request.setFlag(validate);
        PaymentProto.Envelope result;
        try {
            result = PaymentProto.Envelope.parseFrom(httpPost(baseUrl + "/card/validate/" + merchantId, request.build()));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return result;
    }

    /**
     * Goes through postWithPassword, so a 403 triggers a refresh and a new hash made with the new
     * key.
     */
    public Tag validatePassword(String password) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        PasswordRequest body = buildPasswordRequest(password, null);
        Tag response;
        try {
            response =  Tag.parseFrom(postWithPassword(baseUrl + "/profile/validatePassword/" + merchantId, body, password));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    /**
     * All four values are set unconditionally, so extraValue must be non-null here, while
     * selectAccount treats its extra value as optional.
     */
    public LookupResponse queryVas(String productCode, String value, long vasProfileId, String extraValue) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        VasQuery body = VasQuery.newBuilder().setName(productCode)
                        .setTitle(value)
                        .setTimestamp(vasProfileId)
                        .setSummary(extraValue)
                        .build();
        LookupResponse result;
        try {
            result = LookupResponse.parseFrom(httpPost(baseUrl + "/lookup/queryVasV2/" + merchantId, body));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return result;
    }

    /**
     * A null vasProfileId is sent as 0, and extra is added only when present.
     */
    public LookupResponse selectAccount(String code, String accountId, Long vasProfileId, String extra) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        VasQuery.Builder body = VasQuery.newBuilder().setName(code)
                        .setTitle(accountId)
                        .setTimestamp(vasProfileId == null ? 0 : vasProfileId);
        if (extra != null) {
            body.setSummary(extra);
        }
        LookupResponse result;
        try {
            result = LookupResponse.parseFrom(httpPost(baseUrl + "/lookup/selectAccount/" + merchantId, body.build()));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return result;
    }

    /**
     * Every field, location included, is set unconditionally, so none may be null.
     */
    public ResultMessage voucherPurchase(String amount, String msisdn, CardType type, String location) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        CardOption.Builder body = CardOption.newBuilder().setSubtitle(amount)
                        .setTitle(msisdn)
                        .setType(type)
                        .setFooter(location);
        ResultMessage result;
        try {
            result = ResultMessage.parseFrom(httpPost(baseUrl + "/voucher/voucherPurchase/" + merchantId, body.build()));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return result;
    }

    /**
     * Builds the same ThreeDsCompletion message as validate3ds but posts it to the auth3Ds path.
     */
    public PaymentResult auth3ds(CardPaymentRequest req, Auth3DsRequest additionalInfo) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        SecureCodeResult payload = SecureCodeResult.newBuilder().setName(additionalInfo.paRes).setValue(additionalInfo.secureCodeId).build();
        ThreeDsCompletion.Builder event3 = ThreeDsCompletion.newBuilder().setDetails(payload);


            event3.setTimestamp(req.cardId);

        event3.setName(req.cvv);
        if (req.location != null) {
            event3.setSource(req.location.asString());
        }

        PaymentResult result;
        try {
            byte[] bytes = httpPost(baseUrl + "/auth3Ds/" + merchantId, event3.build());
            result = PaymentResult.parseFrom(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return result;
    }

    /**
     * Hashes the new password with the current cryptoKey and sends it with no confirmation field.
     */
    public Tag createPassword(String password) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        PasswordRequest payload = buildPasswordRequest(password, null);
        Tag result;
        try {
            result = Tag.parseFrom(httpPost(baseUrl + "/profile/createPassword/" + merchantId, payload));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return result;
    }

    /**
     * The item id travels as the value of an AddressRef; deleteShipping uses the same message.
     */
    public Response deleteBilling(long itemId) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        AddressRef payload = AddressRef.newBuilder().setValue(itemId).build();
        Response result;
        try {
            result = Response.parseFrom(httpPost(baseUrl + "/profile/deleteBilling/" + merchantId, payload));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return result;
    }

    public Response deleteShipping(long itemId) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        AddressRef payload = AddressRef.newBuilder().setValue(itemId).build();
        Response result;
        try {
            result = Response.parseFrom(httpPost(baseUrl + "/profile/deleteShipping/" + merchantId, payload));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return result;
    }

    /**
     * The card id is sent in the version field of the delink message.
     */
    public CardsResponse delinkCard(long cardId) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        CacheProto.DelinkRequest payload = CacheProto.DelinkRequest.newBuilder().setVersion(cardId).build();
        CardsResponse result;
        try {
            result = CardsResponse.parseFrom(httpPost(baseUrl + "/card/delink/" + merchantId, payload));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return result;
    }

    /**
     * Only cardId is required. Each other field is added when non-null, and the server's card list
     * is returned.
     */
    public CardsResponse relinkCard(CardLinkData payload) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        CacheProto.RelinkRequest.Builder request = CacheProto.RelinkRequest.newBuilder().setCardId(payload.cardId);
        if (payload.fullNumber != null) {
            request.setFullNumber(payload.fullNumber);
        }
        if (payload.cardAlias != null) {
            request.setCardAlias(payload.cardAlias);
        }
        if (payload.cardType != null) {
            request.setCardType(payload.cardType);
        }
        if (payload.expiry != null) {
            request.setExpiry(payload.expiry);
        }
        if (payload.cardRef != null) {
            request.setCardRef(payload.cardRef);
        }
        if (payload.cardGroup != null) {
            request.setCardGroup(payload.cardGroup);
        }
        CardsResponse result;
        try {
            result = CardsResponse.parseFrom(httpPost(baseUrl + "/card/relink/" + merchantId, request.build()));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return result;
    }


    /**
     * The parameter shadows the field, so this method reads only the parameter and leaves the
     * field, with its outdated flag, unchanged. After the POST, the session is always replaced by
     * one keyed from the new key, whatever the reply says.
     */
    public DeviceIdUpgradeResponse upgradeDeviceId(DeviceIdentity deviceInfo) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        DeviceIdUpgradeResponse result;
        try {
            NewDeviceId.Builder payload = NewDeviceId.newBuilder()
                    .setLabel(deviceInfo.getDeviceId());


            result = DeviceIdUpgradeResponse.parseFrom(httpPost(baseUrl + "/profile/deviceId/upgrade", payload.build()));

            // Same key rule as the constructor: exactly 16 characters are used as is, longer keys
            // are cut to 16, and shorter ones are padded with '0'.
            String key;
            if(deviceInfo.key.length() == 16){
                key = deviceInfo.key;
                session = new SessionCrypto(context,key.getBytes());
            } else if(deviceInfo.key.length() > 16){
                String str = deviceInfo.key.substring(0, 16);
                session = new SessionCrypto(context,str.getBytes());
            }else {
                key = padKey(deviceInfo.key);
                session = new SessionCrypto(context,key.getBytes());
            }

            // The new device id is written to the token store in every case, but save runs only on
            // SUCCESS, when the second reply field becomes the token.
            session.tokenStore.deviceId = deviceInfo.getDeviceId();
            if(result != null && "SUCCESS".equals(result.getFirst())){
                session.tokenStore.token = result.getSecond();
                session.save(tokenStore);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return result;
    }

    /**
     * Hashes with the current session cryptoKey, so the result is valid only for the session that
     * is current when it is built. The confirmation is hashed and added as the second field only
     * when given.
     */
    public PasswordRequest buildPasswordRequest(String password, String confirmPassword) {
        String encryptedPassword = PasswordHasher.hash(session.cryptoKey, password);
        PasswordRequest.Builder deviceInfo;
        if (confirmPassword != null) {
            String encryptedConfirmPassword = PasswordHasher.hash(session.cryptoKey, confirmPassword);
            deviceInfo = PasswordRequest.newBuilder()
                    .setFirst(encryptedPassword)
                    .setSecond(encryptedConfirmPassword);
        } else {
            deviceInfo = PasswordRequest.newBuilder()
                    .setFirst(encryptedPassword);
        }
        return deviceInfo.build();
    }


    /**
     * Synchronized so concurrent refreshes do not interleave their writes to the shared session.
     * It loads the token store and makes sure a device id exists, then posts a SessionRequest and
     * stores the returned ids, key and tag. Only after that does it check the status flags, so a
     * caller that catches one of the later exceptions still has a usable session.
     */
    public synchronized void refreshSession() throws ApiException, SessionExpiredException, DeviceIdException, NetworkException, ServerException {
        session.load(tokenStore);
        deviceInfo.deviceId = session.tokenStore.deviceId;
        String deviceId = deviceInfo.getDeviceId();
        // An empty stored id gets a new one from session.generateKey, written both to the token
        // store and to deviceInfo.
        if (deviceId.length() == 0) {
            deviceId = session.generateKey(tokenStore);
            session.tokenStore.deviceId = deviceId;
            deviceInfo.deviceId = session.tokenStore.deviceId;
            deviceId = deviceInfo.getDeviceId();
        }

        SessionRequest sessionRequest = SessionRequestFactory.create(clientId, deviceId, session.tokenStore, appInfo, platform);
        SessionResponse sessionInfo;
        try {
            final ByteArrayOutputStream outs = new ByteArrayOutputStream();
            MessageWriter.write(outs, sessionRequest);
            // The body has no session envelope, since the ids it would carry are what this call
            // returns. There is also no 403 retry, and any non-200 status throws.
            HttpResponse res = httpClient.post(baseUrl + "/session/new/" + merchantId, outs.toByteArray());
            if (res.status != 200) {
                throw new SessionExpiredException();
            }
            sessionInfo = SessionResponse.parseFrom(res.body);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        // Reply mapping: timestamp becomes userId, duration becomes sessionId, data becomes
        // cryptoKey and tag becomes sessionKey.
        session.userId = sessionInfo.getTimestamp();
        session.sessionId = sessionInfo.getDuration();
        session.cryptoKey = sessionInfo.getData().toByteArray();
        setSessionKey(sessionInfo.getTag());

        // The active flag is checked only when present. Active false raises ApiException with the
        // reply label, or with a fixed update message, and passes true as the second argument.
        if (sessionInfo.hasActive() && !sessionInfo.getActive()) {
            if (sessionInfo.hasLabel()) {
                throw new ApiException(sessionInfo.getLabel(), true);
            } else {
                throw new ApiException("Please update your application", true);
            }
        }

        // NetworkException carries the reply's title and name.
        if (!sessionInfo.getEnabled()) {
            throw new NetworkException(sessionInfo.getTitle(), sessionInfo.getName());
        }

        // An active session that still carries a label raises ApiException with false as the
        // second argument, after the enabled check.
        if (sessionInfo.hasActive() && sessionInfo.getActive() && sessionInfo.hasLabel()) {
            throw new ApiException(sessionInfo.getLabel(), false);
        }

        // The visible flag raises ServerException about the terms.
        if (sessionInfo.getVisible()) {
            throw new ServerException("You need to accept the latest Terms and Conditions");
        }

        // Checked last, after every store above, which is why httpPost and the other helpers can
        // swallow DeviceIdException and carry on.
        if (deviceInfo.outdated) {
            throw new DeviceIdException("The device id is old");
        }
    }

    public Session getAuth3dsUrl(long cardId) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        CardRef body = CardRef.newBuilder().setValue(cardId).build();
        Session response;
        try {
            response = Session.parseFrom(httpPost(baseUrl + "/card/get3dsAuthUrl/" + merchantId, body));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    /**
     * Sends only the first 9 characters. "4111111111111111" sends "411111111", and input shorter
     * than 9 characters throws StringIndexOutOfBoundsException before any request.
     */
    public Options getCardBin(String cardCode) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        StringValue body = StringValue.newBuilder().setValue(cardCode.substring(0, 9)).build();
        Options response;
        try {
            response = Options.parseFrom(httpPost(baseUrl + "/card/bin/" + merchantId, body));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    /**
     * Posts to the card image path, which has no merchantId suffix.
     */
    public BytesMessage getCardImage(long cardId) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        LongValue body = LongValue.newBuilder().setValue(cardId).build();
        BytesMessage response;
        try {
            response = BytesMessage.parseFrom(httpPost(baseUrl + "/card/cardImageNew", body));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    /**
     * Returns the tag from the last session response, or null before any refresh has completed.
     */
    public String getSessionKey() {
        return sessionKey;
    }

    public LookupResponse queryLookup(String code, String source) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        LookupRequest body = LookupRequest.newBuilder().setFirst(code).setSecond(source).build();
        LookupResponse response;
        try {
            response = LookupResponse.parseFrom(httpPost(baseUrl + "/lookup/query/" + merchantId, body));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    public ProfileDetails getProfile() throws ApiException, SessionExpiredException, NetworkException, ServerException {
        ProfileDetails response;
        try {
            response = ProfileDetails.parseFrom(httpPost(baseUrl + "/profile/getProfile/" + merchantId, null));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    public Menus getMenu() throws ApiException, SessionExpiredException, NetworkException, ServerException {
        Menus response;
        try {
            response = Menus.parseFrom(httpPost(baseUrl + "/menu/fetchAll", null));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    public PairList getMerchantLogos() throws ApiException, SessionExpiredException, NetworkException, ServerException {
        PairList response;
        try {
            response = PairList.parseFrom(httpPost(baseUrl + "/profile/getMerchantLogos/" + merchantId, null));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    /**
     * The only caller of httpGet. Every exception, including API and server errors, is turned into
     * SessionExpiredException, which keeps the throws clause this narrow.
     */
    public ItemListMessage getPaymentOptions() throws SessionExpiredException {
        ItemListMessage response;
        try {
            response = ItemListMessage.parseFrom(httpGet(baseUrl + "/voucher/paymentOptions", null));
        } catch (Exception e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    /**
     * The last receipt id is sent in the timestamp field of LastReceipt.
     */
    public Profile getProfileData(long lastReceiptId) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        Profile response;
        LastReceipt request = LastReceipt.newBuilder().setTimestamp(lastReceiptId).build();
        try {
            response = Profile.parseFrom(httpPost(baseUrl + "/profile/getProfileData/" + merchantId, request));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    /**
     * amount is optional and goes in the host field; productCode goes in path and must be
     * non-null.
     */
    public Session getScUrl(long cardId, String productCode, String amount) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        SecureCodeUrlRequest.Builder body = SecureCodeUrlRequest.newBuilder().setTimestamp(cardId);
        if(amount != null){
            body.setHost(amount);
        }
        body.setPath(productCode);

        Session response;
        try {
            response = Session.parseFrom(httpPost(baseUrl + "/card/scUrl/" + merchantId, body.build()));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    /**
     * The reply body is read as UTF-8 text instead of a protobuf message, so an empty body gives
     * an empty string.
     */
    public String getSessionMsisdn() throws ApiException, SessionExpiredException, NetworkException, ServerException {
        String response;
        try {
            byte[] responseBytes = httpPost(baseUrl + "/profile/getSessionMsisdn/" + merchantId, null);
            response = new String(responseBytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }

    /**
     * Same request as getAuth3dsUrl, sent to the validate URL path.
     */
    public Session getAuth3dsValidateUrl(long cardId) throws ApiException, SessionExpiredException, NetworkException, ServerException {
        CardRef body = CardRef.newBuilder().setValue(cardId).build();
        Session response;
        try {
            response = Session.parseFrom(httpPost(baseUrl + "/card/get3dsValidateUrl/" + merchantId, body));
        } catch (IOException e) {
            e.printStackTrace();
            throw new SessionExpiredException();
        }
        return response;
    }
}
