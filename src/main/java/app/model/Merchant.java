package app.model;

/**
 * A merchant logo shown on the home screen.
 */
public class Merchant {
    public String name;
    /**
     * Mutable public fields. The constructor sets both and checks neither.
     */
    public String imageUrl;

    public Merchant(String name, String imageUrl) {
        this.name = name;
        this.imageUrl = imageUrl;
    }
}
