/*
 * Plays the platform's part, and no more, so that each job runs from the command line:
 *   CLASS before | CLASS after         an upgrade service's step, printing its result
 *   CLASS METHOD                       any other public no-argument method
 *   CLASS                              a scheduled task's execute
 *   kd.tmc.tda.mservice.snap.SnapScheduleTask ENTITY ID BATCH [ORG_ID [yyyy-MM-dd]]
 *                                      a snapshot worker on the schedule record ENTITY/ID
 */
package stub;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.tda.mservice.snap.SnapScheduleTask;

public class Launcher {
    public static void main(String[] args) throws Exception {
        Class<?> type = Class.forName(args[0]);
        if (type == SnapScheduleTask.class) {
            CountDownLatch latch = new CountDownLatch(1);
            new Thread(new SnapScheduleTask(
                    BusinessDataServiceHelper.loadSingle(args[1], "id", new QFilter("id", "=", Long.valueOf(args[2])).toArray()),
                    null, args.length > 4 ? Long.valueOf(args[4]) : null, args[3],
                    args.length > 5 ? new SimpleDateFormat("yyyy-MM-dd").parse(args[5]) : null, latch)).start();
            latch.await();
            return;
        }
        Object target = type.getDeclaredConstructor().newInstance();
        if (args.length == 1) {
            ((AbstractTask) target).execute(new RequestContext(), new HashMap<>());
        } else if (args[1].equals("before")) {
            System.out.println(((IUpgradeService) target).beforeExecuteSqlWithResult(null, null, null, null));
        } else if (args[1].equals("after")) {
            System.out.println(((IUpgradeService) target).afterExecuteSqlWithResult(null, null, null, null));
        } else {
            type.getMethod(args[1]).invoke(target);
        }
    }
}
