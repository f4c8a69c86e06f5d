/*
 * How an evaluation item is scored; items that are not automatic are scored by hand.
 */
package kd.tmc.tmbrm.common.enums;

public enum EvalMethodEnum {
    AUTO("auto");

    private final String value;

    EvalMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
