package com.dorbefen.locationmanager.settings;

/**
 * One setting of {@link SettingsManager}: the field it fills, its type and how its value is read.
 */
public class SettingDefinition {
    /** The name of the SettingsManager field that the setting fills, and its preference key. */
    public String key;
    /** 0 string, 1 integer, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array. */
    public int type;
    /** The value when none is given. */
    public Object defaultValue;
    /** The lowest value, or null for none. */
    public Object minimum;
    /** The name of the SettingsManager method that the value is passed through, or null for none. */
    public String methodName;
    /** Whether loadFromJson leaves the setting out. */
    public boolean excludedFromJson;
    /** Whether an existing preference keeps its value when the defaults are saved. */
    public boolean preserveOnDeploy;

    /**
     * @param key the field it fills
     * @param type its type
     * @param defaultValue the value when none is given
     * @param minimum the lowest value, or null
     * @param methodName the method the value is passed through, or null
     * @param excludedFromJson whether loadFromJson leaves it out
     * @param preserveOnDeploy whether an existing preference keeps its value
     */
    public SettingDefinition(String key, int type, Object defaultValue, Object minimum, String methodName,
                             boolean excludedFromJson, boolean preserveOnDeploy) {
        // Stored as given; defaultValue and minimum are plain Objects, so nothing here ties their
        // class to type, such as a Float for type 2.
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.minimum = minimum;
        this.methodName = methodName;
        this.excludedFromJson = excludedFromJson;
        this.preserveOnDeploy = preserveOnDeploy;
    }
}
