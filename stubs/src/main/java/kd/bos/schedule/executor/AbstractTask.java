/*
 * Stand-in for the platform's scheduled task, whose execute the scheduler calls.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    public abstract void execute(RequestContext context, Map<String, Object> params) throws KDException;
}
