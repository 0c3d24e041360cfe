/*
 * Stand-in for the platform's upgrade service, called around the upgrade SQL. Each step does
 * nothing and succeeds unless a service overrides it.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return new UpgradeResult();
    }
}
