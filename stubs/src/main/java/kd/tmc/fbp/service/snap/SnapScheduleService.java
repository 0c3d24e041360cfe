/*
 * Plain stand-in for the treasury base module's snapshot report engine, which is not rebuilt:
 * it prints each job it is handed, with the batch and the filters.
 */
package kd.tmc.fbp.service.snap;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SnapScheduleService {
    public void schedule(List<DynamicObject> jobs, QFilter[] filters, String batch) {
        jobs.forEach(job -> System.out.println("snapshot batch " + batch + " job " + job + " filters " + Arrays.toString(filters)));
    }

    public void scheduleDataService(List<DynamicObject> jobs, QFilter[] filters, String batch) {
        jobs.forEach(job -> System.out.println("data service batch " + batch + " job " + job + " filters " + Arrays.toString(filters)));
    }
}
