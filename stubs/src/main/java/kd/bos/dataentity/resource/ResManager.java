/*
 * Stand-in for the host platform's resource manager: returns the text itself, formatted with its
 * args when there are any.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
