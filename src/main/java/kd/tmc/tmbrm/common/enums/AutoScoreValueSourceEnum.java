/*
 * Where a condition-scored automatic item takes its value from: a field of a bill record, or a quota.
 */
package kd.tmc.tmbrm.common.enums;

public enum AutoScoreValueSourceEnum {
    BILL("bill"),
    QUOTA("quota");

    private final String value;

    AutoScoreValueSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
