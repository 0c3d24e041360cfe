/*
 * Stand-in for the platform's query service, over the stand-in's store. The field list and the
 * order are not applied: rows and records are whole, in the store's order.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return new DataSet(Arrays.stream(BusinessDataServiceHelper.load(entity, fields, filters)).map(Row::new)
                .collect(Collectors.toList()));
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection records = new DynamicObjectCollection();
        records.addAll(Arrays.asList(BusinessDataServiceHelper.load(entity, fields, filters)));
        return records;
    }
}
