/*
 * Shows the notifications list in a dialog held in one static field, so only the latest dialog is
 * reachable by the other methods. showDlg builds the dialog, picks a tablet or phone title bar,
 * wires the done button and a dismiss listener, fills the list from FMSNotifications and sizes the
 * window before showing it. Dismissing in any way, whether by the done button, the back key or
 * closeDlg, marks every notification read and tells a HomeScreenActivity to refresh. updateList
 * reloads the list only while the dialog is showing, and dialogIsShown reports that same state.
 */
package com.zalnolin.pharmkit.notification;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.notifications.FMSNotifications;
import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.model.PharmKit;
import com.zalnolin.pharmkit.ui.activities.newActivities.HomeScreenActivity;

public class PHKNotificationsDialogViewController {


    /**
     * Shared by all the static methods and set back to null when the dialog is closed through this
     * class.
     */
    public static Dialog dialog;

    /**
     * The view v is the anchor used on tablets; passing null centers the dialog instead.
     */
    public static void showDlg(final Context mContext, View v) {

        dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.notifications_dialog_view);
        dialog.setCancelable(true);
        // Back still cancels the dialog, but a tap outside does not.
        dialog.setCanceledOnTouchOutside(false);

        // Customize the Title bar for desired appearance
        final RelativeLayout mainLayout = (RelativeLayout) dialog.findViewById(R.id.mainLayout);
        RelativeLayout titleLayout;

        // Tablets get the rounded title bar and background with the triangle view; phones get a
        // plain white layout, and the other title bar is hidden in each case.
        if (PharmKit.deviceClass() == PharmKit.DeviceClass.DeviceClassTablet) {
            titleLayout = (RelativeLayout) mainLayout.findViewById(R.id.titleLayoutTablet);

            dialog.findViewById(R.id.triangle).setVisibility(View.VISIBLE);
            titleLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.title_rounded_bg_primary_color));
            mainLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.dialogs_rounded_corner_background));
            dialog.findViewById(R.id.titleLayoutPhone).setVisibility(View.GONE);
        } else {
            titleLayout = (RelativeLayout) mainLayout.findViewById(R.id.titleLayoutPhone);
            dialog.findViewById(R.id.triangle).setVisibility(View.GONE);
            mainLayout.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
            dialog.findViewById(R.id.titleLayoutTablet).setVisibility(View.GONE);
        }

        // Ensure the done button is visible
        final Button doneButton = (Button) titleLayout
                .findViewById(R.id.ImageButtonDone);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.requestFocus();

        doneButton.setText(mContext.getResources().getText(R.string.notifications_done));

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing here also fires the dismiss listener below before the field is
                // cleared.
                dialog.dismiss();
                dialog = null;
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogue) {

                // Only a HomeScreenActivity context marks notifications read and is refreshed; for
                // other contexts dismissing changes nothing.
                if (mContext instanceof HomeScreenActivity) {
                    FMSNotifications.setAllNotificationsAsRead();
                    ((HomeScreenActivity) mContext).onChange(null);
                }
            }
        });

        ListView lv = (ListView) dialog.findViewById(R.id.ListView);
        // The adapter is built on the list FMSNotifications returns at this moment.
        PHKNotificationsDialogListAdapter listAdapter = new PHKNotificationsDialogListAdapter(mContext, FMSNotifications.getNotificationsList());
        lv.setAdapter(listAdapter);

        // Set size and position of dialog
        setDialogSizeAndPosition(mContext, v, dialog);
        dialog.show();
    }

    public static void  updateList(Context context){
        // Does nothing unless a dialog is on screen; a fresh adapter replaces the old one instead
        // of notifying it.
        if(dialog != null && dialog.isShowing()){

            PHKNotificationsDialogListAdapter listAdapter = new PHKNotificationsDialogListAdapter(context, FMSNotifications.getNotificationsList());

            ListView lv = (ListView) dialog.findViewById(R.id.ListView);
            lv.setAdapter(listAdapter);
        }
    }

    public static void closeDlg() {
        // Safe to call repeatedly; the dismiss listener still runs, so notifications are marked
        // read.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    } //end closeDlg


    public static boolean dialogIsShown() {
        return dialog != null && dialog.isShowing();
    }

    private static void setDialogSizeAndPosition(Context context, View v, Dialog dialog) {

        Window window = dialog.getWindow();

        if (PharmKit.deviceClass() == PharmKit.DeviceClass.DeviceClassPhone) {
            dialog.findViewById(R.id.triangle).setVisibility(View.GONE);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.white);
            window.setGravity(Gravity.CENTER);
        } else { //Tablet

            // 100 px are taken off each side before converting; e.g. density 2.0 and 1600x900 px
            // give 1500x800 px, which is 750x400 dp.
            int deviceWidth = context.getResources().getDisplayMetrics().widthPixels - 100;
            int deviceHeight = context.getResources().getDisplayMetrics().heightPixels - 100;

            int width, height;

            int deviceWidthInDp = pxToDp(context, deviceWidth);
            int deviceHeightInDp = pxToDp(context, deviceHeight);

            // Both sides must exceed 400 dp, so the 750x400 dp case above falls to the 300x380 dp
            // size, which is 600x760 px at density 2.0.
            if (deviceWidthInDp > 400 && deviceHeightInDp > 400) { // Large Tablet

                width = dpToPx(context, 300);
                height = dpToPx(context, 480);

            } else {

                width = dpToPx(context, 300);
                height = dpToPx(context, 380);

            }

            window.setLayout(width, height);


            // Without an anchor the dialog is centered, and its window keeps no dim setting of its
            // own.
            if (v == null) { //Show in center
                window.setGravity(Gravity.CENTER);
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                return;
            }


            // Show dialog aligned with button
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            int x = location[0], y = location[1];

            // Gravity TOP|LEFT makes params.x and params.y absolute offsets from the top-left of
            // the screen.
            window.setGravity(Gravity.TOP | Gravity.LEFT);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = .4f;
            // Centers the dialog over the anchor; e.g. anchor at x 1000 and 100 px wide with a 600
            // px dialog gives 1000 - 300 + 50 = 750.
            params.x = x - width / 2 + v.getWidth() / 2; //Center
            // Places the dialog's bottom 15 dp above the anchor's top; e.g. y 1200, height 760 and
            // 30 px give 410.
            params.y = y - height - dpToPx(context, 15);
            window.setAttributes(params);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        }
    }


    // Convert to pixels from dps
    private static int dpToPx(Context context, int dp) {
        // The cast truncates, so fractional pixel results round down.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    } //end dpToPx

    // Convert to dps from pixels
    private static int pxToDp(Context context, int pixels) {
        // The division is done in float and rounded up, so a partial dp counts as a whole one.
        return (int) Math.ceil(pixels / context.getResources().getDisplayMetrics().density);
    } //end pxToDp
}
