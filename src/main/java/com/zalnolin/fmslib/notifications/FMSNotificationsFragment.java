/*
 * Shows the notification list inside an FMSFragment, with the same title-bar and triangle choices
 * as the dialog. The tablet style is used only when the useTabletStyle argument asks for it. The
 * list is filled when the view is created and rebuilt by updateList. onChange calls updateList
 * when a Realm result set that this fragment listens to changes; this class does not register
 * itself as that listener.
 */
package com.zalnolin.fmslib.notifications;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.ui.FMSFragment;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class FMSNotificationsFragment extends FMSFragment implements RealmChangeListener<RealmResults<FMSNotificationMessage>> {

    private View rootView;
    private ListView listView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.notifications_fragment_view, container, false);

        RelativeLayout mainLayout = rootView.findViewById(R.id.mainLayout);
        RelativeLayout titleLayout = null;

        // getArguments() is used without a null check, so arguments must be supplied. A missing
        // key reads as false and selects the phone layout.
        boolean useTabletStyle = getArguments().getBoolean("useTabletStyle", false);

        // Tablet style needs both a tablet device and the argument; any other combination gets the
        // phone title bar on white.
        if (FMSDevice.isTablet() && useTabletStyle) {

            titleLayout = mainLayout.findViewById(R.id.titleLayoutTablet);
            rootView.findViewById(R.id.triangle).setVisibility(View.VISIBLE);
            titleLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.title_rounded_bg_primary_color));
            mainLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dialogs_rounded_corner_background));
            rootView.findViewById(R.id.titleLayoutPhone).setVisibility(View.GONE);
        } else {

            titleLayout = mainLayout.findViewById(R.id.titleLayoutPhone);
            rootView.findViewById(R.id.triangle).setVisibility(View.GONE);
            mainLayout.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
            rootView.findViewById(R.id.titleLayoutTablet).setVisibility(View.GONE);
        }

        Button btnDone = titleLayout.findViewById(R.id.ImageButtonDone);
        btnDone.setVisibility(View.VISIBLE);
        btnDone.requestFocus();
        btnDone.setText(getContext().getResources().getText(R.string.notifications_done));

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Done closes the fragment through FMSFragment.dismiss instead of dismissing a
                // dialog.
                dismiss(true, null);
            }
        });

        listView = rootView.findViewById(R.id.ListView);
        FMSNotificationsDialogListAdapter adapter = new FMSNotificationsDialogListAdapter(getContext(), FMSNotifications.getNotificationsList());
        listView.setAdapter(adapter);

        return rootView;
    }

    /**
     * listView is assigned in onCreateView, so this must not run before the view exists. It
     * rereads every stored message and replaces the adapter rather than updating the old one.
     */
    public void updateList(final Context context) {

        FMSNotificationsDialogListAdapter adapter = new FMSNotificationsDialogListAdapter(context, FMSNotifications.getNotificationsList());
        listView.setAdapter(adapter);
    }

    @Override
    public void onChange(RealmResults<FMSNotificationMessage> element) {

        // The changed results passed in are not used; the list is reloaded from the store, with
        // the fragment's activity as context.
        updateList(getFragmentActivity());
    }
}
