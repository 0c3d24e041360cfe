/*
 * Stand-in for the platform's upgrade result: the level, every log line, the error info and
 * whether the step succeeded, which it does until set otherwise.
 */
package kd.bos.service.upgrade;

import java.util.ArrayList;
import java.util.List;

public class UpgradeResult {
    private String el;
    private final List<String> log = new ArrayList<>();
    private String errorInfo;
    private boolean success = true;

    public void setEl(String el) {
        this.el = el;
    }

    public void setLog(String line) {
        log.add(line);
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "success=" + success + "\nel=" + el + "\nlog=" + String.join("\n    ", log) + "\nerrorInfo=" + errorInfo;
    }
}
