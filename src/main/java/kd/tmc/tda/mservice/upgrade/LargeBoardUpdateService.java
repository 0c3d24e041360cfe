/*
 * Copies board, diagram and data-service rows from the tda tables on the TMC route into the
 * matching gbs tables on the basedata route. It copies only rows whose key the target table lacks,
 * so a rerun skips rows already copied. For each table it reads the target keys and the source
 * keys, takes the difference, and fetches the missing rows in batches of 1000. Each fetched row is
 * then inserted on its own. Each table runs in its own new transaction, and errors are recorded in
 * the UpgradeResult.
 */
package kd.tmc.tda.mservice.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>题目：大屏搬迁数据升级</p>
 */
public class LargeBoardUpdateService implements IUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(LargeBoardUpdateService.class);

    /**
     * 手动执行
     *
     */
    public void executeForHandUpdate() {

        // The version arguments are not used by the migration, so nulls are enough. A fresh
        // non-null result is created inside, so errors are recorded rather than thrown.
        this.afterExecuteSqlWithResult(null, null, null, null);
    }

    /**
     * 执行SQL脚本后执行此方法
     */

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        //旧-》新
        Map<String, String> table = new HashMap<>(4);
        table.put("t_tda_largeboard", "fid, fbillno, fbillstatus, fcreatorid, fmodifierid, fauditorid, fauditdate, fmodifytime, fcreatetime, fname, fconfigtext, fconfigtext_tag, fversion, fversiondescribe, fthemename, fenable, fispublish, fisinitial, fparentversion, fversionidentifier, ftenantid, fdiffconfig, fdiffconfig_tag, fparentbillno, fprefabricate, fthemecode, fbiztheme");
        table.put("t_tda_largeboard_l", "fpkid, fid, flocaleid, fname, fversiondescribe, fthemename");
        table.put("t_tda_diagram", "fid, fbillno, fbillstatus, fcreatorid, fmodifierid, fauditorid, fauditdate, fmodifytime, fcreatetime, fconfigtext, fconfigtext_tag, fchartcontrol, fchartcontrol_tag, fposition, fposition_tag, ftitle, fhigh, fwidth, fxaxis, fyaxis, fchartid, flargeboardname, fcategory, fzindex, ftype, fuserxindex, fuseryindex, fpluginname, fpluginkey, fispublish, fisinitial, fdiagramnumber, fenable, fthemecode, fthemename, fversion, fversiondescribe, fsortfield, fsortfield_tag, fdatafilter, fdatafilter_tag, fuseryindex1, fuserseries, fname, fnumberformat, fnumberformat_tag, flegendother, ftablecolumns, fdefaultoption, fdefaultoption_tag, fmapdata, fversionidentifier, fparentversion, ftenantid, fdiffconfig, fdiffconfig_tag, fparentbillno, foriginname,fpid,fdataserviceid");
        table.put("t_tda_diagram_l", "fpkid, fid, flocaleid, ftitle, fuserxindex, fuseryindex, fthemename, fversiondescribe, fuseryindex1, fuserseries, fname, flegendother, ftablecolumns, fmapdata");
        table.put("t_tda_dataservice","fid, fnumber, fname, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, fmodifytime, fmasterid, fbiztheme, fplugin, fservicetype, fispreset,fservice,fmethod,fbizappid,fqingmodel,fcomment");
        table.put("t_tda_dataservice_l", "fpkid, fid, flocaleid, fname, fcomment");

        query(result, table);

        return result;
    }

    /**
     * 将旧表中新表尚不存在的数据迁移到新表
     */
    public static void query(UpgradeResult result, Map<String, String> tables) {

        // HashMap iteration order is unspecified, so the tables are not migrated in a fixed order.
        // Each table gets its own transaction.
        tables.forEach((oldTable, columns) -> {
            //判断tda的是否存在gbs中
            try (TXHandle handle = TX.requiresNew("tdaLargeBoardDataUpdate")) {
                try {
                    // The target name is derived by text substitution. For example,
                    // t_tda_diagram_l becomes t_gbs_diagram_l.
                    String newTable = oldTable.replaceAll("tda", "gbs");
                    String selectPKIDSql = "";
                    String selectOldPKIDSql = "";
                    Set<Object> pkIds = new HashSet<>();
                    Set<Object> oldPkIds = new HashSet<>();
                    boolean isFid = false;
                    // Main tables are keyed by fid; the localized _l tables are keyed by fpkid.
                    if (oldTable.equals("t_tda_largeboard") || oldTable.equals("t_tda_diagram") || oldTable.equals("t_tda_dataservice") ) {
                        selectPKIDSql = "select fid from " + newTable ;
                        selectOldPKIDSql = "select fid from " + oldTable;
                        isFid = true;
                    }
                    if (oldTable.equals("t_tda_largeboard_l") || oldTable.equals("t_tda_diagram_l")  || oldTable.equals("t_tda_dataservice_l")) {
                        selectPKIDSql = "select fpkid from " + newTable;
                        // Only zh_CN source rows are candidates, while the target side collects
                        // fpkids of every locale.
                        selectOldPKIDSql = "select fpkid from " + oldTable + " where flocaleid='zh_CN'";
                        isFid = false;
                    }

                    try (DataSet newPkIdDataSet = DB.queryDataSet("newlargeBoard", new DBRoute("basedata"), selectPKIDSql)) {
                        for (Row row : newPkIdDataSet) {
                            Object pkid = isFid ? row.get("fid") : row.get("fpkid");
                            pkIds.add(pkid);
                        }
                    }
                    try (DataSet oldPkIdDataSet = DB.queryDataSet("oldlargeBoard", new DBRoute("TMC"), selectOldPKIDSql)) {
                        for (Row row : oldPkIdDataSet) {
                            Object pkid = isFid ? row.get("fid") : row.get("fpkid");
                            oldPkIds.add(pkid);
                        }
                    }
                    //获取tda中在gbs中不存在的数据的id集合
                    //将集合中的id一千条一批处理
                    oldPkIds.removeAll(pkIds);
                    List<Object> batch = new ArrayList<>(1000);
                    int count = 0;
                    for (Object item : oldPkIds) {
                        batch.add(item);
                        count++;
                        // A full batch is flushed every 1000 ids. For example, 2500 ids give two
                        // batches of 1000 here and a final 500 below.
                        if (count % 1000 == 0) {
                            processBatch(oldTable, columns, batch, isFid,newTable);
                            batch.clear();
                        }
                    }
                    if (!batch.isEmpty()) {
                        processBatch(oldTable, columns, batch, isFid,newTable);
                    }
                } catch (Exception ex) {
                    LOGGER.error("tdaLargeBoardDataUpdate===============" + ex);
                    if (result == null) {
                        // With no result to record into, the exception leaves the forEach and
                        // skips the remaining tables.
                        throw ex;
                    }
                    // Otherwise the error is recorded and later tables are still processed. A
                    // later failure overwrites this error info.
                    result.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(ex));
                    result.setSuccess(false);
                }
            }
        });
    }

    /**
     * 处理一批旧数据
     * @param oldTable 旧表
     * @param columns 字段
     * @param oldPkIds 旧数据id集合
     * @param isFid ids是否是fid，否则是fpkid
     * @param newTable 新表
     */
    private static void processBatch(String oldTable, String columns, List<Object> oldPkIds,boolean isFid,String newTable) {

        if(EmptyUtil.isEmpty(oldPkIds)){
            return;
        }
        String sql;
        // There is one "?" per id, so 3 ids give "?,?,?" and the ids bind as parameters.
        String placeholders = String.join(",", Collections.nCopies(oldPkIds.size(), "?"));
        if(isFid){
            // The positional specifiers insert the columns, the table and the placeholders in that
            // order.
            sql = String.format("SELECT %1$s FROM %2$s WHERE fid IN (%3$s)", columns, oldTable,placeholders);
        }else{
            sql = String.format("SELECT %1$s FROM %2$s WHERE fpkid IN (%3$s)", columns, oldTable,placeholders);
        }

        // 执行批量查询
        try (DataSet dataSet = DB.queryDataSet("processlargeBoard", new DBRoute("TMC"), sql,oldPkIds.toArray())) {
            if (!dataSet.isEmpty()) {
                for (Row row : dataSet) {
                    //将新增数据放到gbs的对应表中
                    execute(row, columns,newTable);
                }
            }
        }
    }

    private static void execute(Row row, String columns,String newTable) {
        StringBuilder buf = new StringBuilder();

        // One INSERT is built and run per row, with columns in the same order as the SELECT.
        buf.append("insert into " + newTable + " ( " + columns + " ) values( ");
        String[] properties = columns.split(",");
        for (int i = 0; i < properties.length; i++) {
            // There is one placeholder per listed column, so the count matches the params array
            // below.
            buf.append("?,");
        }
        String insertSql = buf.toString();
        // This drops the trailing comma. For example, three columns give "values( ?,?,?)".
        insertSql = insertSql.substring(0, insertSql.length() - 1) + ")";
        Object[] params = new Object[properties.length];
        for (int i = 0; i < properties.length; i++) {
            // Trimming strips the spaces that follow commas in the column list, so the names match
            // the row fields.
            params[i] = row.get(properties[i].trim());
        }
        // Each insert runs on the basedata route, which is the same route that was read for the
        // target keys.
        DB.execute(new DBRoute("basedata"), insertSql, params);
    }

}
