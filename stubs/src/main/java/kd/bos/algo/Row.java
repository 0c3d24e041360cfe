/*
 * Stand-in for the platform's query row: one record or SQL row, read by field name or by a dotted
 * path such as orgview.id through nested objects.
 */
package kd.bos.algo;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public Object get(String path) {
        Object value = values;
        for (String name : path.split("\\.")) {
            value = value instanceof Map ? ((Map<String, Object>) value).get(name) : null;
        }
        return value;
    }

    public Long getLong(String path) {
        return TypeUtils.castToLong(get(path));
    }

    public Integer getInteger(String path) {
        return TypeUtils.castToInt(get(path));
    }

    public String getString(String path) {
        return TypeUtils.castToString(get(path));
    }

    public Date getDate(String path) {
        return TypeUtils.castToDate(get(path));
    }
}
