/*
 * Plain stand-in for the platform's parameter cache: nothing is cached, so nothing is removed.
 */
package kd.bos.param;

public class ParameterCache {
    public static void removeParameter(String appId, String subAppId) {
    }

    public static void removeBatchParameter(String appId, String subAppId) {
    }
}
