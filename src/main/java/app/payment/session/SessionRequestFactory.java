package app.payment.session;

import app.crypto.SessionCrypto;
import app.payment.model.AppInfo;
import app.proto.CacheProto.SessionRequest;

/**
 * Builds the /session/new request from the client's settings and the stored device state.
 */
public class SessionRequestFactory {
    /**
     * Protobuf builder setters throw NullPointerException on null, so every string goes through
     * orEmpty. Null tokens send an empty token.
     */
    public static SessionRequest create(String clientId, String deviceId, SessionCrypto.Tokens tokens,
                                        AppInfo appInfo, String platform) {
        SessionRequest.Builder request = SessionRequest.newBuilder()
                .setClientId(orEmpty(clientId))
                .setDeviceId(orEmpty(deviceId))
                .setToken(tokens != null ? orEmpty(tokens.token) : "")
                .setPlatform(orEmpty(platform));
        // Without appInfo, the app package, version and version code are left unset.
        if (appInfo != null) {
            request.setAppPackage(orEmpty(appInfo.packageName))
                    .setAppVersion(orEmpty(appInfo.versionName))
                    .setAppVersionCode(appInfo.versionCode);
        }
        return request.build();
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }
}
