/*
 * Stand-in for the treasury base module's data service, handing on to the platform stand-ins:
 * records from the stand-in's store (nothing is cached), SQL on its database.
 */
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {
    public static void save(DynamicObject[] objects) {
        SaveServiceHelper.update(objects);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(entity, fields, filters)) {
            records.put(record.get("id"), record);
        }
        return records;
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, fields, filters);
    }

    public static DynamicObject loadSingleFromCache(Object id, String entity) {
        return BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter("id", "=", id).toArray());
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        DB.execute(route, sql, params);
    }
}
