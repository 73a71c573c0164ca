package com.zalnolin.fmslib.ui;

/**
 * Runs after a kill-switch alert button was handled.
 */
public interface FMSKillSwitchAlertCompletion {

    void completion();
}
