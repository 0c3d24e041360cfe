/*
 * Stand-in for the platform's save service: each record replaces the record of the same id in
 * the stand-in's store, else is added, and the store is written back to its file.
 */
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {
    public static void update(DynamicObject[] objects) {
        JSONObject store = BusinessDataServiceHelper.readStore();
        for (DynamicObject object : objects) {
            JSONArray records = (JSONArray) store.computeIfAbsent(object.getEntityName(), name -> new JSONArray());
            String id = String.valueOf(object.get("id"));
            int at = 0;
            while (at < records.size() && !id.equals(String.valueOf(records.getJSONObject(at).get("id")))) {
                at++;
            }
            if (at < records.size()) {
                records.set(at, object);
            } else {
                records.add(object);
            }
        }
        try {
            Files.writeString(Path.of(System.getProperty("stub.data")),
                    JSON.toJSONString(store, SerializerFeature.PrettyFormat, SerializerFeature.WriteDateUseDateFormat));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
