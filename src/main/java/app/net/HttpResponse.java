package app.net;

/**
 * An HTTP answer: the status code and the body (an empty array when there is no content).
 */
public class HttpResponse {
    public final int status;
    public final byte[] body;

    public HttpResponse(int status, byte[] body) {
        this.status = status;
        // A null body becomes an empty array, so callers never need a null check.
        this.body = body != null ? body : new byte[0];
    }
}
