/*
 * A Dialog that shows an optional title, message and custom view above a set of action buttons,
 * arranged as a vertical list, a two-button horizontal row, or a full-width sheet pinned to the
 * bottom of the screen. The constructors fill the text views and hide the empty ones. addAction
 * collects FMSAlertAction objects and gives each a back reference. show attaches the custom view,
 * calls updateButtonStates and then shows the window. updateButtonStates picks the arrangement
 * from preferredStyle and the number of actions, binds each button through
 * setButtonStateForAction, and runs again whenever an action's isEnabled changes, so buttons match
 * the actions list only as of the last show or state change.
 */
package com.zalnolin.fmslib.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalnolin.fmslib.FMSApplication
import com.zalnolin.fmslib.FMSDevice
import com.zalnolin.fmslib.R

class FMSAlertController :
        Dialog {
    enum class FMSAlertControllerStyle {
        FMSAlertControllerStyleActionSheet,
        FMSAlertControllerStyleBottomActionSheet,
        FMSAlertControllerStyleAlert
    }

    /**
     * Null and empty are treated alike: either one hides the title view.
     */
    internal var title: String? = null
    /**
     * An empty message hides the message view, which is why the custom-view constructor passes "".
     */
    internal var message: String
    internal var customView: View? = null
    internal var preferredStyle: FMSAlertControllerStyle

    /**
     * The list order is the button order, and actions beyond the available button slots are never
     * drawn. The constructor assigns a fresh list again after setContentView.
     */
    internal var actions: ArrayList<FMSAlertAction> = ArrayList()

    /**
     * Resolves both strings from the context's resources, so the title can't be null on this path,
     * though an empty string resource still hides it.
     */
    constructor(
            context: Context,
            @StringRes titleResource: Int,
            @StringRes messageResource: Int,
            customView: View?,
            preferredStyle: FMSAlertControllerStyle
    ) : this(context, context.resources.getString(titleResource), context.resources.getString(messageResource), customView, preferredStyle) {}

    constructor(
            context: Context,
            titleResource: Int,
            messageResource: Int,
            preferredStyle: FMSAlertControllerStyle
    ) : this(context, titleResource, messageResource, null, preferredStyle) {}

    /**
     * For a dialog built around a custom view, with no message text.
     */
    constructor(
            context: Context,
            title: String?,
            customView: View,
            preferredStyle: FMSAlertControllerStyle
    ) : this(context, title, "", customView, preferredStyle) {}

    constructor(
            context: Context,
            title: String?,
            message: String,
            preferredStyle: FMSAlertControllerStyle
    ) : this(context, title, message, null, preferredStyle) {}

    /**
     * Every other constructor ends here; this one applies the FMSDialogStyleWhite theme and fills
     * the views.
     */
    constructor(
            context: Context,
            title: String?,
            message: String,
            customView: View?,
            preferredStyle: FMSAlertControllerStyle
    ) : super(context, R.style.FMSDialogStyleWhite) {
        this.title = title
        this.message = message
        this.customView = customView
        this.preferredStyle = preferredStyle

        // requestWindowFeature has to come before setContentView, because Android throws if a
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fms_ios_styled_dialog_layout)
        actions = ArrayList()

        // Both button containers start hidden, and updateButtonStates later makes exactly one of
        // them visible.
        var linearLayout: View = findViewById(R.id.horizontalBtnContainer)
        linearLayout.visibility = View.GONE
        linearLayout = findViewById(R.id.verticalBtnContainer)
        linearLayout.visibility = View.GONE

        val titleTextView = findViewById<TextView>(R.id.tv_title)
        // A local copy lets the null check smart-cast the mutable property.
        val title = this.title
        var isTitleEmpty = false
        if (title != null) {
            if (title.isEmpty()) {
                isTitleEmpty = true
            } else {
                titleTextView.text = this.title
            }
        } else {
            isTitleEmpty = true
        }
        if (isTitleEmpty) {
            // hide title text view if there is no title text
            titleTextView.visibility = View.GONE
        }
        val messageTextView = findViewById<TextView>(R.id.tv_message)

        if (!this.message.isEmpty()) {
            messageTextView.text = this.message
            // if the title text view was hid
            // do some styling in order to view only the message centered
            if (titleTextView.visibility == View.GONE) {
                // With no title, the message takes its own left margin as margin and padding on
                // every side, plus title-sized text, so it stands alone and centered. For example,
                // a 20px left margin becomes 20px margins and 20px padding all round.
                val layoutParams = messageTextView.layoutParams as LinearLayout.LayoutParams
                val margin = layoutParams.leftMargin
                layoutParams.setMargins(margin, margin, margin, margin) //equal margins
                messageTextView.layoutParams = layoutParams
                messageTextView.setPadding(margin, margin, margin, margin)
                messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.fmsAlertControllerTitleTextSize))
            }
        } else { // if there is no message view
            messageTextView.visibility = View.GONE
        }
    }

    /**
     * Only records the action; its button is drawn on the next show or state change. Adding the
     * same action twice produces two buttons bound to it.
     */
    fun addAction(action: FMSAlertAction) {
        actions.add(action)
        action.alertController = this
    }

    /**
     * The argument is not used; every button is rebound.
     */
    fun actionDidChangeState(action: FMSAlertAction) {
        updateButtonStates()
    }

    private fun setButtonStateForAction(button: Button, action: FMSAlertAction) {
        button.text = action.title
        // The tag carries the action so the click listener can read it back from the clicked view.
        button.tag = action

        if (action.style == FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive) {
            button.setTextColor(ContextCompat.getColor(FMSApplication.appContext(), R.color.fmsDestructiveDialogBtnColor))
        } else if (action.style == FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel) {
            button.setTextColor(ContextCompat.getColor(FMSApplication.appContext(), R.color.fmsCancelDialogBtnColor))
            // Cancel actions are also drawn in bold.
            button.setTypeface(null, Typeface.BOLD)
        } else {
            button.setTextColor(ContextCompat.getColor(FMSApplication.appContext(), R.color.fmsDefaultDialogBtnColor))
        }

        if (action.isEnabled) {
            // A click runs the action's handler, if any, and then always dismisses the dialog.
            button.setOnClickListener {
                //call handler
                val theAction = it.tag as FMSAlertAction
                if (theAction.handler != null) {
                    theAction.handler.handler(theAction)
                }
                dismiss()
            }
        } else {
            // A disabled button loses its listener, and the gray set below overrides the style
            // color set above.
            button.setOnClickListener(null)
            // semi-transparent gray for disabled actions
            button.setTextColor(0x50979797)
        }
    }

    private fun updateButtonStates() {
        // Bottom-sheet arrangement: the window is pinned to the bottom and stretched to the screen
        // width, and the method returns before the other branches.
        if (preferredStyle == FMSAlertControllerStyle.FMSAlertControllerStyleBottomActionSheet) {
            val window = window
            val layoutParams = window.attributes
            layoutParams.gravity = Gravity.BOTTOM
            window.attributes = layoutParams

            // get views ready for bottom action sheet
            val verticalBtnContainer = findViewById<View>(R.id.verticalBtnContainer)
            val mainLinearLayout = findViewById<View>(R.id.main_linear_layout)
            val mainLayout = findViewById<View>(R.id.main_layout)

            // make the main layout fill the screen horizontally
            val displayMetrics = context.resources.displayMetrics
            var params = mainLayout.layoutParams
            // Uses the raw screen width in pixels, for example 1080px on a 1080px-wide display.
            params.width = displayMetrics.widthPixels
            mainLayout.layoutParams = params

            // accordingly change the main linear layout position
            // and vertical button container position
            params = mainLinearLayout.layoutParams as RelativeLayout.LayoutParams
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT
            // Keeps a 15dp gap between the sheet and each screen edge.
            params.marginEnd = FMSDevice.dpToPx(context, 15f)
            params.marginStart = FMSDevice.dpToPx(context, 15f)
            mainLinearLayout.layoutParams = params

            // get all buttons and separators
            val buttons = arrayOf<Button>(
                    findViewById(R.id.button_0), findViewById(R.id.button_1), findViewById(R.id.button_2), findViewById(R.id.button_3), findViewById(R.id.button_4)
            )
            // Indexed in step with buttons. Slots 0 and 4 have no separator, so the first button
            // and the last slot never show one.
            val separators = arrayOfNulls<View>(5)
            separators[0] = null
            separators[1] = findViewById(R.id.separator1)
            separators[2] = findViewById(R.id.separator2)
            separators[3] = findViewById(R.id.separator3)
            separators[4] = null

            // Clamped to the slot count: for example, 7 actions show only the first 5.
            var buttonsCount = actions.size
            if (buttonsCount > buttons.size) {
                buttonsCount = buttons.size
            }

            for (i in 0 until buttonsCount) {
                val lastButton = i == buttonsCount - 1 // is last button

                // A trailing Cancel action is moved into the last slot, button_4, with no
                // separator and 15dp above and below, so it sits apart from the rest. For example,
                // with three actions ending in Cancel, actions 0 and 1 use button_0 and button_1,
                // and action 2 uses button_4. The reassignment only changes this local array.
                if (lastButton && actions[i].style == FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel) {
                    // cancel button style
                    buttons[i] = buttons.last()
                    separators[i] = null

                    val lp = buttons[i].layoutParams as LinearLayout.LayoutParams
                    lp.bottomMargin = FMSDevice.dpToPx(context, 15f)
                    lp.topMargin = FMSDevice.dpToPx(context, 15f)
                    buttons[i].layoutParams = lp
                } else if (lastButton) {
                    // last button has margin on bottom
                    val lp = verticalBtnContainer.layoutParams as LinearLayout.LayoutParams
                    lp.bottomMargin = FMSDevice.dpToPx(context, 15f)
                    verticalBtnContainer.layoutParams = lp
                }

                val button = buttons[i]
                val separator = separators[i]
                val action = actions[i]

                setButtonStateForAction(button, action)

                // set buttons visible
                button.visibility = View.VISIBLE

                // set separators visible
                separator?.visibility = View.VISIBLE
            }

            // Tapping outside cancels the sheet, and the cancel listener set in show dismisses it.
            setCanceledOnTouchOutside(true)

            // set vertical buttons container visible
            verticalBtnContainer.visibility = View.VISIBLE
            // use normal background for button container
            verticalBtnContainer.background = ContextCompat.getDrawable(context, R.drawable.fms_ios_styled_dialog_bg)
            // don't use background for main linear layout
            mainLinearLayout.setBackgroundResource(android.R.color.transparent)
            return
        }

        // Vertical list for the ActionSheet style, or for any action count other than two. An
        // Alert with exactly two actions falls to the horizontal row, while an Alert with three,
        // or with none, stays here. With none, the container is shown with no buttons.
        if (preferredStyle == FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet || this.actions.size != 2) {
            // prepare buttons and separators
            val buttons = arrayOf<Button>(
                    findViewById(R.id.button_0), findViewById(R.id.button_1), findViewById(R.id.button_2), findViewById(R.id.button_3)
            )
            val separators = arrayOf<View>(
                    findViewById(R.id.separator0), findViewById(R.id.separator1), findViewById(R.id.separator2), findViewById(R.id.separator3)
            )
            var buttonsCount = actions.size
            if (buttonsCount > buttons.size) {
                buttonsCount = buttons.size
            }

            // set buttons and separators
            for (i in 0 until buttonsCount) {
                val button = buttons[i]
                val separator = separators[i]
                val action = actions[i]

                setButtonStateForAction(button, action)

                button.visibility = View.VISIBLE
                // Each shown button also shows the separator at the same index, separator0
                // included.
                separator.visibility = View.VISIBLE
            }

            setCanceledOnTouchOutside(true)

            // set vertical buttons container visible
            val verticalBtnContainer = findViewById<View>(R.id.verticalBtnContainer)
            verticalBtnContainer.visibility = View.VISIBLE
        } else {
            // prepare buttons and separators
            val buttons = arrayOf<Button>(
                    findViewById(R.id.button_0_horizontal), findViewById(R.id.button_1_horizontal)
            )
            val buttonsCount = 2

            // set buttons and separators
            for (i in 0 until buttonsCount) {
                val button = buttons[i]
                val action = actions[i]

                setButtonStateForAction(button, action)
            }

            // Unlike the list layouts, tapping outside does not cancel a two-button alert.
            setCanceledOnTouchOutside(false)

            // set horizontal buttons container visible
            val horizontalBtnContainer = findViewById<View>(R.id.horizontalBtnContainer)
            horizontalBtnContainer.visibility = View.VISIBLE

            // set separator visible
            val separator = findViewById<View>(R.id.separator0)
            separator.visibility = View.VISIBLE
        }
    }

    override fun show() {
        // if there is a custom view inside this dialog
        val view = customView
        if (view != null) {
            // The container is shown only when there is a custom view to put in it.
            val container = findViewById<View>(R.id.custom_view_container)
            container.visibility = View.VISIBLE // show the container
            val customViewContainer = findViewById<ViewGroup>(R.id.custom_view_container)
            // Shown again after a dismiss, the view is still in the container: it is detached first.
            (view.parent as? ViewGroup)?.removeView(view)
            customViewContainer.addView(view) // add the view
        }

        // Buttons are rebound on every show, so changes to the actions list since the last show
        // appear now.
        updateButtonStates()

        // Back-press or outside-tap cancellation goes straight to dismiss.
        this.setOnCancelListener { dismiss() }

        // with no custom view, message or title, hide the first separator
        if (this.customView == null && this.message.isEmpty() && title.isNullOrEmpty()) {
            findViewById<View>(R.id.separator0).visibility = View.GONE
        }

        // The base show is called last, so all view changes above are in place before the dialog
        // appears.
        super.show()
    }

}
