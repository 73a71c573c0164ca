/*
 * Shows the stored notifications in one static Dialog: full screen on phones, and on tablets a
 * fixed-size popup with a pointer triangle placed above an anchor view. showDlg builds the dialog,
 * fills its list from FMSNotifications.getNotificationsList and sizes it. updateList swaps in a
 * fresh adapter while the dialog is showing. The Done button or closeDlg dismisses the dialog and
 * clears the static field that dialogIsShown and updateList check.
 */
package com.zalnolin.fmslib.notifications;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.R;

public class FMSNotificationsDialog {

    /**
     * Holds the dialog last built by showDlg. Only Done and closeDlg set it back to null; a
     * back-press cancel leaves the reference set.
     */
    public static Dialog dialog;

    public static void showDlg(final Context context, final View anchor) {

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.notifications_dialog_view);
        // Back press may close the dialog, but touches outside it do not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        RelativeLayout mainLayout = dialog.findViewById(R.id.mainLayout);
        RelativeLayout titleLayout = null;

        // Tablets get the tablet title bar and triangle on rounded backgrounds; other devices get
        // the phone title bar on white.
        if (FMSDevice.isTablet()) {

            titleLayout = mainLayout.findViewById(R.id.titleLayoutTablet);
            dialog.findViewById(R.id.triangle).setVisibility(View.VISIBLE);
            titleLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.title_rounded_bg_primary_color));
            mainLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.dialogs_rounded_corner_background));
            dialog.findViewById(R.id.titleLayoutPhone).setVisibility(View.GONE);
        } else {

            titleLayout = mainLayout.findViewById(R.id.titleLayoutPhone);
            dialog.findViewById(R.id.triangle).setVisibility(View.GONE);
            mainLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
            dialog.findViewById(R.id.titleLayoutTablet).setVisibility(View.GONE);
        }

        Button btnDone = titleLayout.findViewById(R.id.ImageButtonDone);
        btnDone.setVisibility(View.VISIBLE);
        btnDone.requestFocus();
        btnDone.setText(context.getResources().getText(R.string.notifications_done));

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog = null;
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        ListView listView = dialog.findViewById(R.id.ListView);
        // The list is read once here; later changes appear only through updateList.
        FMSNotificationsDialogListAdapter adapter = new FMSNotificationsDialogListAdapter(context, FMSNotifications.getNotificationsList());
        listView.setAdapter(adapter);
        setDialogSizeAndPosition(context, anchor , dialog);

        dialog.show();
    }

    public static void updateList(final Context context) {

        // Does nothing unless a dialog built by showDlg is still on screen.
        if(dialog != null && dialog.isShowing()) {

            FMSNotificationsDialogListAdapter adapter = new FMSNotificationsDialogListAdapter(context, FMSNotifications.getNotificationsList());
            ListView listView = dialog.findViewById(R.id.ListView);
            listView.setAdapter(adapter);
        }
    }

    public static void closeDlg() {

        if(dialog != null) {

            dialog.dismiss();
            dialog = null;
        }
    }

    public static boolean dialogIsShown() {

        return dialog != null && dialog.isShowing();
    }

    /**
     * Phones get a full-screen white window. Otherwise the window is 300×480 dp, or 300×380 dp on
     * small screens, and is centred or placed above the anchor.
     */
    private static void setDialogSizeAndPosition(Context context, View anchorView, Dialog dialog) {

        Window window = dialog.getWindow();

        if (FMSDevice.isPhone()) {

            dialog.findViewById(R.id.triangle).setVisibility(View.GONE);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.white);
            window.setGravity(Gravity.CENTER);
        } else {

            int dpWidth = 300;
            int dpHeight = 480;

            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int screenWidthPadding = context.getResources().getDisplayMetrics().widthPixels - 100;
            int screenHeightPadding = context.getResources().getDisplayMetrics().heightPixels - 100;
            // Each screen side loses 100 px before conversion. For example, 1280×800 px at density
            // 2 gives 590 and 350 dp; 350 is at most 400, so the 380 dp height is used.
            if(pxToDp(context, screenWidthPadding) <= 400 || pxToDp(context, screenHeightPadding) <= 400) {

                dpWidth = 300;
                dpHeight = 380;
            }

            int intWidth = dpToPx(context, dpWidth);
            int intHeight = dpToPx(context, dpHeight);

            window.setLayout(intWidth, intHeight);

            // With no anchor, the popup is simply centred, and the triangle keeps its layout
            // position.
            if(anchorView == null) {

                window.setGravity(Gravity.CENTER);
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                return;
            }

            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);

            int parentX = location[0];
            int parentY = location[1];

            window.setGravity(Gravity.LEFT | Gravity.TOP);

            // Place the dialog centered above the anchor view
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.dimAmount = 0.4f;
            // Example: a 600 px wide dialog and an anchor at x 1150 that is 100 px wide give x =
            // 1150 - 300 + 50 = 900. The y value puts the dialog's bottom 15 dp above the anchor's
            // top.
            layoutParams.x = parentX - intWidth / 2 + anchorView.getWidth() / 2;
            layoutParams.y = parentY - intHeight - dpToPx(context, 15);

            // Dialog runs off the right edge: move the triangle so it still points at the anchor
            if(layoutParams.x + intWidth > screenWidth) {
                View triangle = dialog.findViewById(R.id.triangle);
                int marginCorrection = dpToPx(context, 15);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)triangle.getLayoutParams();
                lp.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                // Continuing the example at density 2: the anchor centre is 1200, so lp.leftMargin
                // = 600 - (1280 - 1200) - 30 = 490 px.
                lp.leftMargin = intWidth - (screenWidth - (parentX + anchorView.getWidth() / 2)) - marginCorrection;
                triangle.setLayoutParams(lp);
            }

            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    private static int dpToPx(Context context, int dp) {
        // Multiplies by the display density and truncates; 15 dp at density 2.625 gives 39 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    private static int pxToDp(Context context, int px) {
        // Divides in floating point and rounds up, so 701 px at density 2 gives 351 dp.
        return (int) Math.ceil(px / context.getResources().getDisplayMetrics().density);
    }
}
