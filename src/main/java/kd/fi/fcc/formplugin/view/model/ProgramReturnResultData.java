/*
 * The result of a program task run as the job hands it back: its error, the grid rows that
 * passed, failed or warned, and each row's start and end time.
 */
package kd.fi.fcc.formplugin.view.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 程序任务执行结果：出错信息，执行成功、失败、提示的表格行号，及各行的开始、完成时间（startTime、endTime）
 */
public class ProgramReturnResultData {
    private String errorMessage;
    private List<Integer> successRows = new ArrayList<>();
    private List<Integer> failedRows = new ArrayList<>();
    private List<Integer> warnRows = new ArrayList<>();
    private Map<Integer, Map<String, Object>> dateMap = new HashMap<>();

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public List<Integer> getSuccessRows() {
        return successRows;
    }

    public void setSuccessRows(List<Integer> successRows) {
        this.successRows = successRows;
    }

    public List<Integer> getFailedRows() {
        return failedRows;
    }

    public void setFailedRows(List<Integer> failedRows) {
        this.failedRows = failedRows;
    }

    public List<Integer> getWarnRows() {
        return warnRows;
    }

    public void setWarnRows(List<Integer> warnRows) {
        this.warnRows = warnRows;
    }

    public Map<Integer, Map<String, Object>> getDateMap() {
        return dateMap;
    }

    public void setDateMap(Map<Integer, Map<String, Object>> dateMap) {
        this.dateMap = dateMap;
    }
}
