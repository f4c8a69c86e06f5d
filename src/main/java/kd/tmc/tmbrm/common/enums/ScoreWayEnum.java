/*
 * How an automatic scoring scheme scores; any other way than by condition means a scoring plug-in.
 */
package kd.tmc.tmbrm.common.enums;

public enum ScoreWayEnum {
    CONDITION("condition");

    private final String value;

    ScoreWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
