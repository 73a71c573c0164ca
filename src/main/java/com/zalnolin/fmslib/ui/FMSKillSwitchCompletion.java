package com.zalnolin.fmslib.ui;

/**
 * Receives the kill-switch answer, or why the query failed, with the caller's data.
 */
public interface FMSKillSwitchCompletion {

    void result(Object searchData, FMSKillSwitchResponse response);

    void error(Object searchData, FMSKillSwitchClient.Errors error);
}
