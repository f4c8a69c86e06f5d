/*
 * How a schedule evaluates banks; by head, banks are evaluated by their bank category.
 */
package kd.tmc.tmbrm.common.enums;

public enum EvalWayEnum {
    HEAD("head");

    private final String value;

    EvalWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
