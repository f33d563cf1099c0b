package payment;

/**
 * The backend the app talks to: its base URL and environment (0 live, 1 test).
 */
public class PaymentGateway {
    private final String baseUrl;
    private final long environment;

    /**
     * Neither value is checked; getEnvironment returns exactly what was passed.
     */
    public PaymentGateway(String baseUrl, long environment) {
        this.baseUrl = baseUrl;
        this.environment = environment;
    }

    public long getEnvironment() {
        return environment;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
