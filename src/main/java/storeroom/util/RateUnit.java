package storeroom.util;

/**
 * Metric scale prefixes ordered from G down to p, each printing as its prefix letter.
 */
public enum RateUnit {
    G("G"),
    M("M"),
    K("K"),
    /**
     * None adds no prefix.
     */
    None(""),
    m("m"),
    u("u"),
    n("n"),
    p("p"),
    ;
    private String rateValue;

    RateUnit(String rateValue) {
        this.rateValue = rateValue;
    }

    @Override
    public String toString() {
        return rateValue;
    }
}
