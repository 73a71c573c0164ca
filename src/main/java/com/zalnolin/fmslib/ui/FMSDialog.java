/*
 * Builds modal dialogs in two ways: stock AlertDialogs wrapped in a theme the caller picks, and a
 * custom Dialog inflated from a library layout whose buttons come from a list of FMSDialogButton
 * values. The three showDialogWithCustomTheme overloads share one button rule: they add a positive
 * or negative button only for non-empty text, and fall back to a listener that cancels the dialog
 * when none is given. They then create and show the dialog at once. iOSStyledDialog fills in
 * default buttons, picks a horizontal or vertical button container by FMSDialogType, and returns
 * the dialog unshown; showIOSStyledDialog is the call that shows it.
 */
package com.zalnolin.fmslib.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;

@Deprecated
public class FMSDialog {

    /**
     * Picks the button layout in iOSStyledDialog: oneButton uses the first vertical button,
     * twoButtons the side-by-side pair, and manyButtons one vertical button per list entry, up to
     * four.
     */
    public enum FMSDialogType {
        oneButton,
        twoButtons,
        manyButtons,
    }

    /**
     * Holds the text, color resource and click handler for one button of iOSStyledDialog; the
     * values are read only while the dialog is built, so changes made after that call don't reach
     * the buttons.
     */
    @Deprecated
    public static class FMSDialogButton{
        String text;
        /**
         * A color resource id, not a color value; iOSStyledDialog resolves it with
         * Context.getColor when it styles the button.
         */
        @ColorRes
        int textColor;
        /**
         * May be null; the built dialog then uses its own listener that dismisses the dialog.
         */
        View.OnClickListener clickListener;

        public FMSDialogButton(String text, View.OnClickListener clickListener) {
            this.text = text;
            this.clickListener = clickListener;
            // Without an explicit color, the button uses the library's default button color
            // resource.
            textColor = R.color.fmsDefaultDialogBtnColor;
        }

        public FMSDialogButton(String text, @ColorRes int textColor, View.OnClickListener clickListener) {
            this.text = text;
            this.textColor = textColor;
            this.clickListener = clickListener;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getTextColor() {
            return textColor;
        }

        /**
         * The argument must still be a color resource id, because iOSStyledDialog passes it to
         * Context.getColor.
         */
        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }

        public View.OnClickListener getClickListener() {
            return clickListener;
        }

        public void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }
    }

    /**
     * Shows an untitled, themed alert with a plain-text message, which stays cancelable by back
     * press.
     */
    @Deprecated
    public static void showDialogWithCustomTheme(Context context, int styleId, String message, String positiveBtnText,
                                                 DialogInterface.OnClickListener positiveOnClickListener, String negativeBtnText,
                                                 DialogInterface.OnClickListener negativeOnClickListener) {
        // Wrapping the context makes the builder inflate the alert with styleId instead of the
        // caller's theme.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, styleId);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setMessage(message)
                .setCancelable(true);
        // A null or empty label leaves that button out, so passing both labels as null gives a
        // dialog with only the message.
        if (positiveBtnText != null && !positiveBtnText.isEmpty()) {
            if (positiveOnClickListener != null) {
                builder.setPositiveButton(positiveBtnText, positiveOnClickListener);
            } else {
                // Without a listener the button still closes the dialog, by cancelling it.
                builder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
        }
        if (negativeBtnText != null && !negativeBtnText.isEmpty()) {
            if (negativeOnClickListener != null) {
                builder.setNegativeButton(negativeBtnText, negativeOnClickListener);
            } else {
                builder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
        }
        // Builds and shows the dialog in one step, so the caller gets no reference and cannot
        // dismiss it in code.
        builder.create().show();
    }

    /**
     * Unlike the deprecated String overload below, this one takes the title before the message;
     * the Spanned message is what selects it, and passing a String as the fourth argument calls
     * the other overload, where that position is the message.
     */
    public static void showDialogWithCustomTheme(Context context, int styleId, String title, Spanned message, String positiveBtnText,
                                                 DialogInterface.OnClickListener positiveOnClickListener, String negativeBtnText,
                                                 DialogInterface.OnClickListener negativeOnClickListener) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, styleId);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(true);
        if (positiveBtnText != null && !positiveBtnText.isEmpty()) {
            if (positiveOnClickListener != null) {
                builder.setPositiveButton(positiveBtnText, positiveOnClickListener);
            } else {
                builder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
        }
        if (negativeBtnText != null && !negativeBtnText.isEmpty()) {
            if (negativeOnClickListener != null) {
                builder.setNegativeButton(negativeBtnText, negativeOnClickListener);
            } else {
                builder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
        }
        AlertDialog dialog = builder.create();
        // The message view is looked up only after show(), when the AlertDialog has installed its
        // views; LinkMovementMethod makes link spans in the Spanned message respond to taps.
        dialog.show();

        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     *
     * @param context activity context has dialog shown in
     * @param styleId theme style
     * @param message message to be shown
     * @param title title
     * @param positiveBtnText Okay button title
     * @param positiveOnClickListener Okay button click handler
     * @param negativeBtnText cancel button title
     * @param negativeOnClickListener cancel button click handler
     */
    @Deprecated
    public static void showDialogWithCustomTheme(Context context, int styleId, String message, String title, String positiveBtnText,
                                          DialogInterface.OnClickListener positiveOnClickListener, String negativeBtnText,
                                          DialogInterface.OnClickListener negativeOnClickListener) {
        // Here the message comes before the title, the reverse of the Spanned overload's order.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, styleId);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(true);
        if (positiveBtnText != null && !positiveBtnText.isEmpty()) {
            if (positiveOnClickListener != null) {
                builder.setPositiveButton(positiveBtnText, positiveOnClickListener);
            } else {
                builder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
        }
        if (negativeBtnText != null && !negativeBtnText.isEmpty()) {
            if (negativeOnClickListener != null) {
                builder.setNegativeButton(negativeBtnText, negativeOnClickListener);
            } else {
                builder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        // Any failure while restyling is swallowed, for example a title view that doesn't exist,
        // so the dialog stays shown with the theme's own title styling.
        try {
            changeHoloTitleStyle(dialog);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Restyles the title area of a shown AlertDialog through platform ids looked up by name at run
     * time; getIdentifier returns 0 for an unknown id, and the matching block is then skipped.
     */
    private static void changeHoloTitleStyle(AlertDialog alertDialog) {
        int titledividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        if(titledividerId != 0) {
            View titleDivider = alertDialog.findViewById(titledividerId);
            titleDivider.setBackgroundColor(Color.parseColor("#20FFFFFF"));
        }

        int textViewId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        if(textViewId != 0) {
            TextView tv = (TextView)alertDialog.findViewById(textViewId);
            // A null typeface with BOLD makes setTypeface derive a bold face from the default one.
            tv.setTextColor(Color.BLACK);
            tv.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * iOS themed dialog
     * @param context context
     * @param title string
     * @param message string
     * @param dialogType see FMSDialogType
     * @param fmsDialogButtons if null, default "ok" & "cancel" buttons
     * @param cancelableOnTouchOutside if true, dialog can be canceled when touch outside
     */
    @Deprecated
    public static Dialog iOSStyledDialog(@NonNull final Context context,
                                         final String title,
                                         final @NonNull String message,
                                         final @NonNull FMSDialogType dialogType,
                                         ArrayList<FMSDialogButton> fmsDialogButtons,
                                         boolean cancelableOnTouchOutside) {
        final Dialog dialog = new Dialog(context, R.style.FMSDialogStyleWhite);
        // The title bar is removed before setContentView, since window features must be requested
        // before content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fms_ios_styled_dialog_layout);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
        // A null or empty title hides the title view entirely, so no blank space is left for it.
        if (null == title || title.isEmpty()) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
        }

        TextView tvMessage = (TextView) dialog.findViewById(R.id.tv_message);
        tvMessage.setText(message);

        // Shared fallback for buttons without a handler; the isShowing check makes a repeat click
        // after dismissal do nothing.
        View.OnClickListener defaultOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        };

        // With no buttons given, OK and Cancel from the platform strings are used; for oneButton
        // only the first one, OK, appears.
        if (null == fmsDialogButtons || fmsDialogButtons.isEmpty()) {
            fmsDialogButtons = new ArrayList<>();
            fmsDialogButtons.add(new FMSDialogButton(context.getString(android.R.string.ok), defaultOnClickListener));
            fmsDialogButtons.add(new FMSDialogButton(context.getString(android.R.string.cancel), defaultOnClickListener));
        } else {
            // A twoButtons call with one button gets Cancel appended to the caller's own list. For
            // example, [Save] becomes [Save, Cancel], which fills button_0_horizontal and
            // button_1_horizontal.
            if (dialogType.equals(FMSDialogType.twoButtons) && fmsDialogButtons.size() == 1) {
                fmsDialogButtons.add(new FMSDialogButton(context.getString(android.R.string.cancel), defaultOnClickListener));
            }
        }

        // The first separator is shown for every dialog type.
        View separator0 = dialog.findViewById(R.id.separator0);
        separator0.setVisibility(View.VISIBLE);

        if (dialogType.equals(FMSDialogType.manyButtons)) {
            dialog.findViewById(R.id.horizontalBtnContainer).setVisibility(View.GONE);
            View vContainer = dialog.findViewById(R.id.verticalBtnContainer);
            vContainer.setVisibility(View.VISIBLE);

            // The layout has only four vertical buttons and four separators, so a manyButtons list
            // must hold at most four entries; entry i fills button_i and reveals separator i.
            ArrayList<Button> vButtons = new ArrayList<>();
            vButtons.add((Button) dialog.findViewById(R.id.button_0));
            vButtons.add((Button) dialog.findViewById(R.id.button_1));
            vButtons.add((Button) dialog.findViewById(R.id.button_2));
            vButtons.add((Button) dialog.findViewById(R.id.button_3));

            ArrayList<View> separators = new ArrayList<>();
            separators.add(dialog.findViewById(R.id.separator0));
            separators.add(dialog.findViewById(R.id.separator1));
            separators.add(dialog.findViewById(R.id.separator2));
            separators.add(dialog.findViewById(R.id.separator3));

            int index = 0;
            for (FMSDialogButton fmsDialogButton : fmsDialogButtons) {
                Button button = vButtons.get(index);
                button.setText(fmsDialogButton.getText());
                button.setTextColor(context.getColor(fmsDialogButton.getTextColor()));
                button.setOnClickListener(fmsDialogButton.getClickListener() != null ? fmsDialogButton.getClickListener() : defaultOnClickListener);
                button.setVisibility(View.VISIBLE);
                // Tagging the button with the dialog lets a caller's View.OnClickListener reach
                // the dialog through v.getTag(), since that listener receives only the view.
                button.setTag(dialog);
                separators.get(index).setVisibility(View.VISIBLE);
                index++;
            }
        } else if (dialogType.equals(FMSDialogType.twoButtons)) {
            dialog.findViewById(R.id.horizontalBtnContainer).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.verticalBtnContainer).setVisibility(View.GONE);
            Button button0 = (Button) dialog.findViewById(R.id.button_0_horizontal);
            button0.setText(fmsDialogButtons.get(0).getText());
            button0.setTextColor(context.getColor(fmsDialogButtons.get(0).getTextColor()));
            button0.setOnClickListener(fmsDialogButtons.get(0).getClickListener() != null ?
                    fmsDialogButtons.get(0).getClickListener() : defaultOnClickListener);
            button0.setTag(dialog);
            button0.setVisibility(View.VISIBLE);

            Button button1 = (Button) dialog.findViewById(R.id.button_1_horizontal);
            button1.setText(fmsDialogButtons.get(1).getText());
            button1.setTextColor(context.getColor(fmsDialogButtons.get(1).getTextColor()));
            button1.setOnClickListener(fmsDialogButtons.get(1).getClickListener() != null ?
                    fmsDialogButtons.get(1).getClickListener() : defaultOnClickListener);
            button1.setTag(dialog);
            button1.setVisibility(View.VISIBLE);
        } else if (dialogType.equals(FMSDialogType.oneButton)) {
            dialog.findViewById(R.id.horizontalBtnContainer).setVisibility(View.GONE);
            dialog.findViewById(R.id.verticalBtnContainer).setVisibility(View.VISIBLE);
            Button button0 = (Button) dialog.findViewById(R.id.button_0);
            button0.setText(fmsDialogButtons.get(0).getText());
            button0.setTextColor(context.getColor(fmsDialogButtons.get(0).getTextColor()));
            button0.setOnClickListener(fmsDialogButtons.get(0).getClickListener() != null ?
                    fmsDialogButtons.get(0).getClickListener() : defaultOnClickListener);
            button0.setTag(dialog);
            button0.setVisibility(View.VISIBLE);
        }

        // Outside touches cancel the dialog only when the flag is true; back press still cancels
        // it, because the dialog stays cancelable.
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        // Cancelling by back press or by outside touch ends in dismiss() on the captured dialog;
        // the parameter's different name keeps it from shadowing that variable.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog1) {
                dialog.dismiss();
            }
        });
        // Returns the dialog unshown, so the caller can keep or adjust it before calling show();
        // showIOSStyledDialog does both in one step.
        return dialog;
    }

    @Deprecated
    public static void showIOSStyledDialog(@NonNull final Context context,
                                         final String title,
                                         final @NonNull String message,
                                         final @NonNull FMSDialogType dialogType,
                                         ArrayList<FMSDialogButton> fmsDialogButtons,
                                         boolean cancelableOnTouchOutside) {
        iOSStyledDialog(context, title, message, dialogType, fmsDialogButtons, cancelableOnTouchOutside).show();
    }
}
