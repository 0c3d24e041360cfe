/*
 * Plain stand-in for the treasury base module's org helper: the root of every org view is the
 * bos_org record of the stand-in's store that has no parent.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcOrgDataHelper {
    public static String getOrgRootId(long viewType) {
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,parent", new QFilter[0])) {
            if (EmptyUtil.isEmpty(org.get("parent"))) {
                return org.getString("id");
            }
        }
        return null;
    }
}
