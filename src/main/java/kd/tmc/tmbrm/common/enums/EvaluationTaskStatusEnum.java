/*
 * Evaluation task statuses; an unsettled task is scored again on open.
 */
package kd.tmc.tmbrm.common.enums;

public enum EvaluationTaskStatusEnum {
    UNSETTLE("unsettle");

    private final String value;

    EvaluationTaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
