package storeroom.util;

/**
 * Measurement functions, each printing through toString as its short label rather than its
 * constant name.
 */
public enum FuncUnit {                                // function unit
    DC("DC"),
    AC("AC"),
    OHM("RES"),
    F("CAP"),
    Hz("Hz"),
    Percent("DUTY"),
    /**
     * Centigrade and Fahrenheit print the same label, so compare constants or name() to tell them
     * apart.
     */
    Centigrade("TEMP"),
    Fahrenheit("TEMP"),
    Diode("DIODE"),
    Continuity("CONT"),
    HFEC("hFE"),
    ADP("ADP"),
    NCV("NCV"),
    ;

    private String text;
    FuncUnit(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
