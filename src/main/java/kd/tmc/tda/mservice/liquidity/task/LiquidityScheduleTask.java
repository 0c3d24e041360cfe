/*
 * Refreshes liquidity bills for the three months before today as a scheduled job. It reads
 * tda_liquiditybill rows for those periods and maps each bill id to a key made of orgview id, org
 * id, year and period. It also collects the orgviews, the orgs and the first day of the month
 * after each period. It then loads tda_synthesissumdata rows on those dates and keeps one row per
 * orgview, org, date and currency. Each kept row is keyed by the month before its bizdate, and
 * both maps go to LiquidityUpdateService.batchUpdateData under a task number built from the start
 * time.
 */
package kd.tmc.tda.mservice.liquidity.task;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.mservice.liquidity.service.LiquidityUpdateService;

import org.apache.commons.lang3.tuple.Pair;

public class LiquidityScheduleTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(LiquidityScheduleTask.class);

	@Override
	public void execute(RequestContext context, Map<String, Object> params) throws KDException {
		Date beginTime = DateUtils.getCurrentTime();
		// The same beginTime is passed on to batchUpdateData, so the task number and the recorded
		// start time agree to the second.
		String taskNum = "LSupdate-" + DateUtils.formatString(beginTime, "yyyy-MM-dd HH:mm:ss");

		// 获取当前日期
		Date today = DateUtils.getCurrentDate();

		// 获取当前月前 一到三 月的日期，用于取年+月
		Date lastMonth = DateUtils.getLastDateOfAnyMonth(today, -1);
		// Only the year and month of these dates are used. If today is in month 5, the three dates
		// fall in months 4, 3 and 2. If today is in January, the first one falls in December of
		// the previous year.
		Date lastTwoMonth = DateUtils.getLastDateOfAnyMonth(today, -2);
		Date lastThreeMonth = DateUtils.getLastDateOfAnyMonth(today, -3);

		QFilter lastFilter = getYearAndMonthFilter(lastMonth);
		QFilter lastTwoFilter = getYearAndMonthFilter(lastTwoMonth);
		QFilter lastThreeFilter = getYearAndMonthFilter(lastThreeMonth);
		// Each part is a year AND period match, so OR-ing them selects bills lying in any of the
		// three periods.
		QFilter queryFilter = lastFilter.or(lastTwoFilter).or(lastThreeFilter);

		DataSet liquidities = QueryServiceHelper.queryDataSet("liquidityscheduletask", "tda_liquiditybill",
				"id,orgview.id,org.id,accountyear,accountperiod", queryFilter.toArray(),
				"accountyear asc ,accountperiod asc");
		// With no bills, the job stops before querying synthesis data or calling the update
		// service.
		if (liquidities.isEmpty()) {
			logger.error("流动性更新数据为空，不更新数据");
			liquidities.close();
			return;
		}

		Set<Long> orgViewIds = new HashSet<>(16);
		Set<Long> orgIds = new HashSet<>(16);
		Set<Date> synthesisLoadDates = new HashSet<>(16);
		Map<Long, String> liquiditys = new HashMap<>(16);

		try (liquidities) {
			for (Row liquidity : liquidities) {
				Long liquidityId = liquidity.getLong("id");
				Long orgViewId = liquidity.getLong("orgview.id");
				Long orgId = liquidity.getLong("org.id");
				int accountYear = liquidity.getInteger("accountyear");
				int accountPeriod = liquidity.getInteger("accountperiod");
				// The first of the period's month, moved to its last day and then one day on, gives
				// the first day of the following month. For period 12 that is January 1 of the next
				// year.
				Date synthesisQueryDate = DateUtils
						.getNextDay(DateUtils.getLastDayOfMonth(DateUtils.getAppointDay(accountYear, accountPeriod, 1)), 1);
				orgViewIds.add(orgViewId);
				orgIds.add(orgId);
				synthesisLoadDates.add(synthesisQueryDate);
				String key = "" + orgViewId + orgId + accountYear + accountPeriod;
				liquiditys.put(liquidityId, key);
			}
		}
		logger.info("流动性数据调度更新总条数：" + liquiditys.size());

		// These are three independent IN conditions, so rows pairing an orgview, org and date that
		// never occur together in one bill can also match.
		QFilter synthesisFilter = new QFilter("bizdate", "in", synthesisLoadDates);
		synthesisFilter.and("orgview", "in", orgViewIds);
		synthesisFilter.and("org", "in", orgIds);

		DataSet syntheses = QueryServiceHelper.queryDataSet("liquidityscheduletask", "tda_synthesissumdata",
				"id,orgview.id,orgview.number,org.id,org.number,bizdate,currency.number", synthesisFilter.toArray(),
				null);

		// 将相同日期  的同一组织条件的数据剔除
		Set<String> reloadData = new HashSet<>(16);
		HashMap<String, Long> reloadIds = new HashMap<>(16);
		try (syntheses) {
			for (Row synthesis : syntheses) {
				try {
					Date bizdate = synthesis.getDate("bizdate");
					// Stepping bizdate back one month recovers the bill's year and period. For
					// example, a bizdate in January yields period 12 of the previous year.
					Date lastMonthDate = DateUtils.getLastDateOfAnyMonth(bizdate, -1);
					Pair<Integer, Integer> yearAndMonth = getYearAndMonth(lastMonthDate);
					int year = yearAndMonth.getLeft();
					int period = yearAndMonth.getRight();
					String synString = synthesis.getString("orgview.number") + synthesis.getString("org.number")
							+ DateUtils.formatString(synthesis.getDate("bizdate"), "yyyy-MM-dd")
							+ synthesis.getString("currency.number");
					// Set.add returns false for a string already seen, so only the first row per
					// orgview number, org number, date and currency is used. Rows with different
					// currencies share a key, and the last one put wins.
					if (reloadData.add(synString)) {
						String key = "" + synthesis.getLong("orgview.id") + synthesis.getLong("org.id") + year + period;
						reloadIds.put(key, synthesis.getLong("id"));
					}
				} catch (Exception e) {
					logger.info("综合分析数据去重报错" + e.getMessage());
				}
			}
		}
		logger.info("综合分析数据调度更新总条数去重：" + reloadIds.size());
		logger.info("综合分析数据调度更新数据：" + String.join(",", reloadData));
		LiquidityUpdateService.batchUpdateData(taskNum, beginTime, liquiditys, reloadIds);

	}

	/**
	 * 获取年 月
	 */
	public static Pair<Integer, Integer> getYearAndMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, which is the range used for
		// accountperiod.
		return Pair.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
	}

	/**
	 * 设置查询年 月的过滤条件
	 */
	public static QFilter getYearAndMonthFilter(Date date) {
		// The filter matches only bills whose accountyear and accountperiod both equal the date's
		// year and month.
		Pair<Integer, Integer> yearAndMonth = getYearAndMonth(date);
		return new QFilter("accountyear", "=", yearAndMonth.getLeft()).and("accountperiod", "=",
				yearAndMonth.getRight());
	}
	
	
}
