/*
 * Stand-in for the platform's resource manager: returns the given text, formatted with the args.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return String.format(text, args);
    }
}
