/*
 * Stand-in for the platform's entity serializer: the record's fields as JSON text, leaving out
 * nested objects and entry collections where the option says so.
 */
package kd.bos.dataentity.serialization;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class DataEntitySerializer {
    public static String serializerToString(DynamicObject object, DataEntitySerializerOption option) {
        Map<String, Object> fields = new LinkedHashMap<>(object);
        fields.values().removeIf(value -> value instanceof Map && !option.includeComplexProperty
                || value instanceof Collection && !option.includeCollectionProperty);
        return JSON.toJSONString(fields);
    }
}
