package app.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The range a variable amount must fall in.
 */
public class AmountOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    private final BigDecimal minimum;
    private final BigDecimal maximum;

    /**
     * There is no check that minimum <= maximum. Compare the bounds with compareTo, because
     * BigDecimal.equals also compares scale (2.0 vs 2.00).
     */
    public AmountOptions(BigDecimal minimum, BigDecimal maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public BigDecimal getMinimum() {
        return minimum;
    }

    public BigDecimal getMaximum() {
        return maximum;
    }
}
