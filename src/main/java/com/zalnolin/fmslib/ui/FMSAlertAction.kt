/*
 * Describes one button of an FMSAlertController: its label, style, optional callback and an
 * enabled flag. Once added to a controller, each change to isEnabled makes that controller rebind
 * all its buttons.
 */
package com.zalnolin.fmslib.ui

import com.zalnolin.fmslib.FMSApplication

class FMSAlertAction(val title: String, val style: FMSAlertActionStyle, val handler: FMSAlertActionHandler?) {
    enum class FMSAlertActionStyle {
        FMSAlertActionStyleDefault,
        FMSAlertActionStyleCancel,
        FMSAlertActionStyleDestructive
    }

    /**
     * Set by FMSAlertController.addAction and null until then, so toggling isEnabled before the
     * action is added only stores the flag.
     */
    var alertController: FMSAlertController? = null

    constructor(
            titleResource: Int,
            style: FMSAlertActionStyle,
            handler: FMSAlertActionHandler?
    ) : this(FMSApplication.appContext().getString(titleResource), style, handler)

    var isEnabled: Boolean = true
        set(enabled) {
            field = enabled
            alertController?.actionDidChangeState(this)
        }

    interface FMSAlertActionHandler {
        fun handler(action: FMSAlertAction)
    }
}
