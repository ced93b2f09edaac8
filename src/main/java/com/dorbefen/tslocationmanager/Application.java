package com.dorbefen.tslocationmanager;

/**
 * Holds the library's hidden strings. Each method hands its argument back unchanged.
 */
public class Application {
    /**
     * @param value a hidden string
     * @return the same string
     */
    public static String decodeString(String value) {
        // The argument comes back as it was, and decode and tdyHqIpain do the same, so callers get
        // exactly the string they passed.
        return value;
    }

    /**
     * @param value a hidden string
     * @return the same string
     */
    public static String decode(String value) {
        return value;
    }

    /**
     * @param value a hidden string
     * @return the same string
     */
    public static String tdyHqIpain(String value) {
        return value;
    }
}
