/*
 * Stand-in for the platform's business data service. Its store is the JSON file named by the
 * system property stub.data, {"entity": [record, ...]}, read anew on each call. Loaded records
 * are whole: the field list is not applied.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity, new LinkedHashMap<>());
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] found = load(entity, fields, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        JSONArray records = readStore().getJSONArray(entity);
        if (records == null) {
            return new DynamicObject[0];
        }
        return records.stream().map(record -> new DynamicObject(entity, (JSONObject) record))
                .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)))
                .toArray(DynamicObject[]::new);
    }

    /**
     * The whole store; empty while its file does not exist yet.
     */
    public static JSONObject readStore() {
        Path file = Path.of(System.getProperty("stub.data"));
        try {
            return Files.exists(file) ? JSON.parseObject(Files.readString(file), Feature.OrderedField) : new JSONObject(true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
