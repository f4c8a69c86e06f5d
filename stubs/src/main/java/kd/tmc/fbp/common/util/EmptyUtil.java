/*
 * Stand-in for the base library's emptiness checks: null, empty text or an empty collection.
 */
package kd.tmc.fbp.common.util;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class EmptyUtil {
    public static boolean isEmpty(Object value) {
        return value == null
                || value instanceof CharSequence && ((CharSequence) value).length() == 0
                || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return StringUtils.isBlank(value);
    }
}
