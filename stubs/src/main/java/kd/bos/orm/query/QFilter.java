/*
 * Stand-in for the host platform's query filter: a property path, an operator ("=", "!=", "in",
 * "not in") and a value, narrowed by and(). It tests a record; QFilter.of takes a constant
 * expression such as "1=1".
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter of(String expression) {
        String[] sides = expression.split("=");
        return new QFilter(null, "=", sides[0].trim().equals(sides[1].trim()));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public boolean test(DynamicObject record) {
        boolean match;
        if (property == null) {
            match = (Boolean) value;
        } else {
            String actual = text(record.get(property));
            // "in" takes a collection, or one value.
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
            boolean contained = values.stream().map(QFilter::text).collect(Collectors.toSet()).contains(actual);
            match = "!=".equals(cp) || "not in".equals(cp) ? !contained : contained;
        }
        return match && ands.stream().allMatch(f -> f.test(record));
    }

    private static String text(Object value) {
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : String.valueOf(value);
    }
}
