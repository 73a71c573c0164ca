/*
 * Wires the call, notification and store buttons found inside a given toolbar view and reacts to
 * taps on them. initToolBarButtons sets up each button in turn, and any button whose container is
 * absent from the layout is skipped. Subclasses can add buttons through
 * initNonCommonBottomBarButtons. Call and store taps first check for a preferred pharmacy and
 * offer the store locator when there is none. Otherwise a call tap leads to a dial chooser through
 * showCallAlert, and a store tap opens the store details screen. The notification button opens the
 * notifications dialog, marks everything read and keeps an unread badge current.
 */
package com.zalnolin.pharmkit.ui.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.zalnolin.fmslib.notifications.FMSNotifications;
import com.zalnolin.pharmkit.PHKTelemetryItems;
import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.bll.DialogHelper;
import com.zalnolin.pharmkit.model.PHKMyPharmacy;
import com.zalnolin.pharmkit.model.PHKStoreContact;
import com.zalnolin.pharmkit.model.PHKStoreInformation;
import com.zalnolin.pharmkit.notification.PHKNotificationsDialogViewController;
import com.zalnolin.pharmkit.ui.activities.newActivities.PHKDetailsStoreLocatorActivity;
import com.zalnolin.pharmkit.ui.activities.newActivities.PHKInitialStoreLocatorActivity;

import java.util.ArrayList;

public class BottomToolbarController {

    protected View toolBarView;
    /**
     * Used to start activities, show dialogs and load strings. It is protected so subclasses
     * adding their own buttons can use it.
     */
    protected Context context;

    private ViewGroup callContainer;
    private ViewGroup notificationContainer;
    private ViewGroup storeContainer;


    /**
     * Only stores the context and view. No listeners exist until initToolBarButtons is called.
     */
    public BottomToolbarController(Context currentContext, View currentView) {
        context = currentContext;
        toolBarView = currentView;
    }

    /**
     * updateNotificationViews reads notificationContainer, which is assigned only in
     * initNotificationButton, so that method has to run before the badge is refreshed.
     */
    public void initToolBarButtons(){
        initCallButton();
        initNotificationButton();
        initStoreButton();
        initNonCommonBottomBarButtons();
    }

    private void showCallAlert(final PHKStoreContact contact) {
        String contactPhone = contact.getContact();
        // Every run of non-digits is removed, so "(09) 123-4567" dials "091234567", while the
        // dialog title still shows the original text.
        final String phoneNumber = contactPhone.replaceAll("\\D+", "");

        final Uri callUri = Uri.fromParts("tel", phoneNumber, null);
        DialogHelper.ShowMessageWindow(context, contactPhone,
                "",
                context.getString(R.string.phk_call_button_call),
                new Runnable() {
                    public void run() {
                        // ACTION_DIAL only opens a dialer with the number filled in, and it is
                        // offered through a chooser titled with the contact name. The telemetry
                        // event is recorded once the chooser has been started.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, callUri);
                        context.startActivity(Intent.createChooser(callIntent, contact.getName()));
                        PHKTelemetryItems.TelemetryStoreInformation info = new PHKTelemetryItems.TelemetryStoreInformation();
                        info.name = PHKMyPharmacy.storeName();
                        info.identifier = String.valueOf(PHKMyPharmacy.myPharmacy());
                        PHKTelemetryItems.phonedStore(info);
                    }
                },
                context.getString(R.string.phk_call_button_cancel), null);
    }

    protected void initCallButton() {
        callContainer = (ViewGroup) toolBarView.findViewById(R.id.menu_call_container);
        // Layouts without a call container simply get no call button.
        if (callContainer == null)
            return;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no preferred pharmacy stored, the user is asked whether to open the initial
                // store locator, and cancelling does nothing.
                if (PHKMyPharmacy.myPharmacy() == null) {
                    DialogHelper.ShowMessageWindow(
                            context,
                            context.getString(R.string.phk_no_preferred_store_title),
                            context.getString(R.string.phk_no_preferred_store_message),
                            context.getString(R.string.phk_no_preferred_store_button_yes),
                            new Runnable() {
                                @Override
                                public void run() {
                                    Intent initialStoreLocatorIntent = new Intent(context, PHKInitialStoreLocatorActivity.class);
                                    context.startActivity(initialStoreLocatorIntent);
                                }
                            },
                            context.getString(R.string.phk_no_preferred_store_button_cancel),
                            null);

                } else {
                    PHKStoreInformation info = PHKMyPharmacy.storeSearchResult().getStoreInformation();
                    // With exactly one callable contact the dial alert opens directly. With two or
                    // more, a dialog offers the first contacts as buttons, and anything past the
                    // third contact is never offered.
                    if (info != null && info.getCallableContacts().size() != 0) {
                        final ArrayList<PHKStoreContact> contacts = info.getCallableContacts();
                        if (contacts.size() == 1) {
                            showCallAlert(contacts.get(0));
                        } else {
                            Runnable byResource1 = new Runnable() {
                                @Override
                                public void run() {
                                    showCallAlert(contacts.get(0));
                                }
                            };
                            Runnable byResource2 = new Runnable() {
                                @Override
                                public void run() {
                                    showCallAlert(contacts.get(1));
                                }
                            };
                            Runnable byResource3 = new Runnable() {
                                @Override
                                public void run() {
                                    showCallAlert(contacts.get(2));
                                }
                            };
                            // For example, with contacts A and B the buttons read A, B and the
                            // cancel label. With A, B, C and D they read A, B and C.
                            String resourceString1 = contacts.get(0).getName();
                            String resourceString2 = contacts.get(1).getName();
                            String resourceString3 = context.getString(R.string.phk_call_button_cancel);
                            // With two contacts the third button becomes a plain cancel
                            if (contacts.size() == 2) {
                                byResource3 = null;
                            } else {
                                resourceString3 = contacts.get(2).getName();
                            }

                            DialogHelper.ShowMessageWindow(context,
                                    context.getString(R.string.phk_call_title_call),
                                    "",
                                    resourceString1,
                                        byResource1,
                                    resourceString2,
                                        byResource2,
                                    resourceString3,
                                        byResource3);
                        }
                    } else {
                        // This covers a store with no information and a store whose callable
                        // contact list is empty.
                        DialogHelper.ShowMessageWindow(context,
                                context.getString(R.string.phk_no_callable_contacts_title),
                                context.getString(R.string.phk_no_callable_contacts_message),
                                context.getString(R.string.phk_no_callable_contacts_button),
                                null);
                    }
                }

            }
        };
        // The same listener goes on both the container and its icon, so a tap on either starts the
        // same flow.
        callContainer.setOnClickListener(listener);
        callContainer.findViewById(R.id.menu_call_icon).setOnClickListener(listener);
    }

    protected void initNotificationButton() {
        notificationContainer = (ViewGroup) toolBarView.findViewById(R.id.menu_notification_container);
        if (notificationContainer == null)
            return;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is opened before the notifications are marked read, followed by a
                // telemetry event.
                PHKNotificationsDialogViewController.showDlg(context, notificationContainer);
                FMSNotifications.setAllNotificationsAsRead();
                PHKTelemetryItems.openedNotifications();
            }
        };
        notificationContainer.setOnClickListener(listener);
        notificationContainer.findViewById(R.id.menu_notification_icon).setOnClickListener(listener);
        // The badge gets the listener too, so tapping the count behaves like tapping the button.
        notificationContainer.findViewById(R.id.menu_notification_badge).setOnClickListener(listener);

        // Sets the badge for the current unread count as soon as the button is wired.
        updateNotificationViews();
    }

    protected void initStoreButton() {
        storeContainer = (ViewGroup) toolBarView.findViewById(R.id.menu_store_container);
        if (storeContainer == null)
            return;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored pharmacy id is passed to the details screen as the "storeId" extra,
                // and the visit is recorded in telemetry.
                String storeId = PHKMyPharmacy.myPharmacy();
                if (storeId == null) {
                    DialogHelper.ShowMessageWindow(
                            context,
                            context.getString(R.string.phk_no_preferred_store_title),
                            context.getString(R.string.phk_no_preferred_store_message),
                            context.getString(R.string.phk_no_preferred_store_button_yes),
                            new Runnable() {
                                @Override
                                public void run() {
                                    Intent initialStoreLocatorIntent = new Intent(context, PHKInitialStoreLocatorActivity.class);
                                    context.startActivity(initialStoreLocatorIntent);
                                }
                            },
                            context.getString(R.string.phk_no_preferred_store_button_cancel),
                            null);
                } else {
                    Intent detailsIntent = new Intent(context, PHKDetailsStoreLocatorActivity.class);
                    detailsIntent.putExtra("storeId", storeId);
                    context.startActivity(detailsIntent);
                    PHKTelemetryItems.openedMyStore();
                }

            }
        };
        storeContainer.setOnClickListener(listener);
        storeContainer.findViewById(R.id.menu_store_icon).setOnClickListener(listener);
    }

    /**
     * This is an empty hook, called last by initToolBarButtons, for subclasses that add more
     * buttons.
     */
    protected void initNonCommonBottomBarButtons() {}

    /**
     * Caps the badge text at 99, so 150 unread shows "99", and hides the badge when the count is
     * zero or less. An open notifications dialog is refreshed only when something is unread.
     */
    public void updateNotificationViews(){
        Button notificationBadge = (Button) notificationContainer.findViewById(R.id.menu_notification_badge);

        int notificationsUnread = FMSNotifications.getNewNotificationsCount();

        if (notificationsUnread > 0) {
            notificationBadge.setText(notificationsUnread > 99 ? "99" : String.valueOf(notificationsUnread));
            notificationBadge.setVisibility(View.VISIBLE);
            if(PHKNotificationsDialogViewController.dialogIsShown()){
                PHKNotificationsDialogViewController.updateList(context);
            }
        } else {
            notificationBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the notifications dialog if it is still showing, so it does not outlive the toolbar's
     * host.
     */
    public void destroy(){
        if(PHKNotificationsDialogViewController.dialogIsShown()){
            PHKNotificationsDialogViewController.closeDlg();
        }
    }

    /**
     * Shows a long-duration toast centred on the screen. It is static and needs no toolbar
     * instance.
     */
    public static void showToast(Context context, String aMsg){
        Toast toast = Toast.makeText(context, aMsg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
