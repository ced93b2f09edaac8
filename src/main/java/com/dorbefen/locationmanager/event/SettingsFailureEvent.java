package com.dorbefen.locationmanager.event;

/**
 * Posted on EventBus when the settings' package check fails.
 */
public class SettingsFailureEvent {
    /**
     * Both values are held as passed, with no check.
     */
    private final String code;
    private final String appPackage;

    /**
     * @param code what failed
     * @param appPackage the app's package
     */
    public SettingsFailureEvent(String code, String appPackage) {
        this.code = code;
        this.appPackage = appPackage;
    }

    /** @return what failed */
    public String getCode() {
        return code;
    }

    /** @return the app's package */
    public String getAppPackage() {
        return appPackage;
    }
}
