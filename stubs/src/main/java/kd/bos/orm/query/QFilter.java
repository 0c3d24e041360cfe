/*
 * Stand-in for the platform's query filter, matched in Java against the stand-in's records.
 * A dotted property goes through nested objects, a nested object compares by its id, and the
 * stored value is cast to the filter value's type before comparing. A property that is a number
 * stands for itself. and / or change this filter and return it, so a chain reads left to right.
 */
package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.Row;

public class QFilter {
    private Predicate<Map<String, Object>> condition;
    private String text;

    public QFilter(String property, String cp, Object value) {
        this.text = property + " " + cp + " " + value;
        this.condition = record -> matches(property.matches("\\d+") ? property : new Row(record).get(property), cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        condition = condition.and(filter::test);
        text = "(" + text + ") and (" + filter + ")";
        return this;
    }

    public QFilter or(QFilter filter) {
        condition = condition.or(filter::test);
        text = "(" + text + ") or (" + filter + ")";
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(Map<String, Object> record) {
        return condition.test(record);
    }

    @Override
    public String toString() {
        return text;
    }

    private static boolean matches(Object stored, String cp, Object value) {
        switch (cp) {
            case "=":
                return same(stored, value);
            case "!=":
                return !same(stored, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(v -> same(stored, v));
            case "like":
                String regex = "(?s)\\Q" + value.toString().replace("%", "\\E.*\\Q") + "\\E";
                return stored != null && stored.toString().matches(regex);
            default:
                throw new IllegalArgumentException("unknown comparison " + cp);
        }
    }

    private static boolean same(Object stored, Object value) {
        if (stored instanceof Map) {
            stored = ((Map<?, ?>) stored).get("id");
        }
        if (stored == null || value == null) {
            return stored == value;
        }
        return value.equals(TypeUtils.cast(stored, value.getClass(), ParserConfig.getGlobalInstance()));
    }
}
