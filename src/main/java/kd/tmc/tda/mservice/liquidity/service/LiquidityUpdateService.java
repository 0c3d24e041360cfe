/*
 * Refreshes the liquidity bills handed on by LiquidityScheduleTask. Each bill whose key of orgview
 * id, org id, year and period has a synthesis row gets that row as its synthesissumdata and a new
 * modify time; the refreshed bills are saved in one call, and a bill with no row is left as it is.
 */
package kd.tmc.tda.mservice.liquidity.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 流动性数据更新
 */
public class LiquidityUpdateService {

	private static final Log logger = LogFactory.getLog(LiquidityUpdateService.class);

	public static void batchUpdateData(String taskNum, Date beginTime, Map<Long, String> liquiditys,
			Map<String, Long> reloadIds) {
		QFilter filter = new QFilter("id", "in", liquiditys.keySet());
		DynamicObject[] bills = BusinessDataServiceHelper.load("tda_liquiditybill", "id,synthesissumdata,modifytime",
				filter.toArray());
		List<DynamicObject> updateBills = new ArrayList<>(bills.length);
		for (DynamicObject bill : bills) {
			Long synthesisId = reloadIds.get(liquiditys.get(bill.getLong("id")));
			// 没有对应综合分析数据的流动性单据保持不变
			if (synthesisId != null) {
				bill.set("synthesissumdata", synthesisId);
				bill.set("modifytime", DateUtils.getCurrentTime());
				updateBills.add(bill);
			}
		}
		TmcDataServiceHelper.save(updateBills.toArray(new DynamicObject[0]));
		logger.info(String.format("流动性数据更新任务%s，开始时间：%s，更新条数：%d，未更新条数：%d，结束时间：%s", taskNum,
				DateUtils.formatString(beginTime, "yyyy-MM-dd HH:mm:ss"), updateBills.size(),
				bills.length - updateBills.size(),
				DateUtils.formatString(DateUtils.getCurrentTime(), "yyyy-MM-dd HH:mm:ss")));
	}
}
