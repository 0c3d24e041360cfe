/*
 * Stand-in for the platform's data entity: a record of the stand-in's store, held as a fastjson
 * JSONObject whose typed getters do the conversions, with the name of its entity. A reference
 * field is a nested object and an entry collection an array of objects.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class DynamicObject extends JSONObject {
    private final String entityName;

    public DynamicObject(String entityName, Map<String, Object> values) {
        super(values);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void set(String name, Object value) {
        put(name, value);
    }

    public DynamicObject getDynamicObject(String name) {
        JSONObject value = getJSONObject(name);
        return value == null ? null : new DynamicObject(name, value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        JSONArray values = getJSONArray(name);
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                entries.add(new DynamicObject(name, values.getJSONObject(i)));
            }
        }
        return entries;
    }
}
