/*
 * Runs one snapshot-report batch for an organization as a worker, and signals a shared latch when
 * finished. From the schedule record it gathers the ids of the referenced jobs. The entry
 * collection it reads depends on reporttype: dataservice or snapschedule. It loads only the
 * enabled job definitions, builds a filter from the version record named by the batch, and hands
 * both to SnapScheduleService. Finally it stamps the version row's modify time, and it counts down
 * the latch even if any step throws.
 */
package kd.tmc.tda.mservice.snap;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.snap.SnapScheduleService;

/**
 * 报表运行类
 */
public class SnapScheduleTask implements Runnable {
    /**
     * This may be empty. In that case getFilter takes the organization from the version record.
     */
    private Long orgId;
    private String batch;
    private DynamicObject schedule;
    /**
     * The latch is supplied by the caller and is counted down exactly once per run, in the finally
     * block.
     */
    private CountDownLatch latch;
    private Long orgViewId;
    /**
     * When this is null, getFilter uses the query date stored on the version record.
     */
    private Date queryDate;
    private static final Log logger = LogFactory.getLog(SnapScheduleTask.class);
    public SnapScheduleTask(DynamicObject schedule, Long orgViewId, Long orgId, String batch, Date queryDate, CountDownLatch latch) {
        this.schedule = schedule;
        this.orgViewId = orgViewId;
        this.orgId = orgId;
        this.batch = batch;
        this.latch = latch;
        this.queryDate = queryDate;
    }

    @Override
    public void run() {
        try {
            QFilter[] filters;
            Set<Long> idSet = new HashSet<>();
            DynamicObjectCollection scheduleJobs;
            if (EmptyUtil.isNoEmpty(schedule)) {
                logger.info(batch + "线程任务开始执行，报表类型：" + schedule.getString("reporttype"));
                // A reporttype of "dataservice" reads the dataservice entries; every other value
                // reads the snapschedule entries.
                scheduleJobs = "dataservice".equals(schedule.getString("reporttype")) ?  schedule.getDynamicObjectCollection("dataservice") : schedule.getDynamicObjectCollection("snapschedule");
                for (DynamicObject scheduleJob : scheduleJobs) {
                    // The set removes duplicate ids when several entries reference the same job.
                    idSet.add(scheduleJob.getLong("fbasedataid_id"));
                }
            }
            logger.info(String.format("快照版本%s报表调度任务数量：%d,报表类型：%s", batch, idSet.size(), schedule.getString("reporttype")));
            if (idSet.size() > 0) {
                if("dataservice".equals(schedule.getString("reporttype"))){
                    QFilter fi = new QFilter("id", "in", idSet);
                    // Disabled jobs are dropped here, so the actual count logged next can be
                    // smaller than the entry count.
                    fi.and(new QFilter("enable", "=", true));
                    Map<Object, DynamicObject> snapSchedules = TmcDataServiceHelper.loadFromCache("gbs_dataservice", "id,plugin", fi.toArray());
                    logger.info(String.format("快照版本%s报表调度实际任务数量：%d,报表类型：%s", batch, snapSchedules.size(), schedule.getString("reporttype")));
                    if (snapSchedules.size() > 0) {
                        // The filter, and its version lookup, is built only when at least one
                        // enabled job exists.
                        filters = getFilter(orgId, batch, queryDate);
                        new SnapScheduleService().scheduleDataService(snapSchedules.values().stream().collect(Collectors.toList()), filters, batch);
                    }
                }else{
                    QFilter fi = new QFilter("id", "in", idSet);
                    fi.and(new QFilter("enable", "=", true));
                    Map<Object, DynamicObject> snapSchedules = TmcDataServiceHelper.loadFromCache("fcs_snapschedule", "reportform,queryitem,queryparam,queryplugin", fi.toArray());
                    logger.info(String.format("快照版本%s报表调度实际任务数量：%d,报表类型：%s", batch, snapSchedules.size(), schedule.getString("reporttype")));
                    if (snapSchedules.size() > 0) {
                        filters = getFilter(orgId, batch, queryDate);
                        new SnapScheduleService().schedule(snapSchedules.values().stream().collect(Collectors.toList()), filters, batch);
                    }
                }
            }
            String sSQL = "Update T_Tda_DecisAnlsVersion Set FModifyTime = ? Where Fnumber = ?";
            // The modify time is updated even when no job ran, so the version row records every
            // completed run of this task.
            TmcDataServiceHelper.execute(DBRouteConst.TMC, sSQL, new Object[]{new Date(), batch});
        } finally {
            // Counting down in finally keeps a thread waiting on the latch from blocking forever
            // when scheduling fails.
            latch.countDown();
        }
    }

    /**
     * 根据组织、版本批次、查询日期构造过滤条件
     */
    private QFilter[] getFilter(Long orgId, String batch, Date queryDate) {
        // The version record is looked up by its number, which is the batch string.
        QFilter fi = new QFilter("number", "=", batch);

        DynamicObject filterSet = TmcDataServiceHelper.loadSingleFromCache("tda_decisanlsversion", "org,orgview,querydate", fi.toArray());
        Object orgView = filterSet.getDynamicObject("orgview");
        // This reassigns only the parameter, so the orgId field keeps its original value.
        if (EmptyUtil.isEmpty(orgId)) {
            orgId = filterSet.getDynamicObject("org").getLong("id");
        }
        if (queryDate == null) {
            queryDate = filterSet.getDate("querydate");
        }
        // The org view always comes from the version record, unlike org and query date, which may
        // be supplied by the caller.
        QFilter orgView_Filter = new QFilter("orgview", "=", orgView);
        DynamicObject org = null;
        if (EmptyUtil.isNoEmpty(orgId)) {
            // If orgId is still empty, org stays null and the org filter compares against null.
            org = TmcDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        }
        QFilter org_Filter = new QFilter("org", "=", org);
        QFilter queryDate_Filter = new QFilter("querydate", "=", queryDate);
        // The filters are returned in a fixed order: org view, org, then query date.
        return new QFilter[]{orgView_Filter, org_Filter, queryDate_Filter};
    }
}
