/*
 * Stand-in for the platform's request context, which a scheduled task is handed and these jobs do
 * not read.
 */
package kd.bos.context;

public class RequestContext {
}
