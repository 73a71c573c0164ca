package com.zalnolin.pharmkit.ui.controllers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSFeedbackPromptTracker;
import com.zalnolin.fmslib.ui.FMSPromptForFeedbackActivity;
import com.zalnolin.pharmkit.PHKTelemetryItems;
import com.zalnolin.pharmkit.R;
import com.zalnolin.pharmkit.model.PHKMyPharmacy;
import com.zalnolin.pharmkit.model.PHKStoreCity;
import com.zalnolin.pharmkit.model.PHKStoreInformation;
import com.zalnolin.pharmkit.model.PHKStoreSearchResult;
import com.zalnolin.pharmkit.model.PHKStoreTerritory;
import com.zalnolin.pharmkit.model.PharmKit;
import com.zalnolin.pharmkit.model.PharmKitModule;

/**
 * Class that will initialize and manage the content of the two main containers that will appear in all the Home Screen
 * layouts that we have
 * <p/>
 * - header_container : the top container where the logo should appear
 * -  main_container : the big container where all the main icons for refill/transfer/new/etc. are
 */
public class HomeScreenMainLayoutController {

    /**
     * Reference to the activity that has been inflated and that contain the two containers
     */
    protected Activity activity;

    /**
     * The main Container
     */
    protected ViewGroup mainContainer;

    /**
     * All the rows
     */
    private ViewGroup row01;
    private ViewGroup row02;

    /**
     * The header container that contain the logo
     */
    protected ViewGroup headerContainer;

    /**
     * Will hold all the measurements that will be used to resize the rows
     */
    private int rowHeight;
    private int rowWidth;

    /**
     * Constructor. It only keeps the activity and the two containers
     */
    public HomeScreenMainLayoutController(Activity activity, View mainC, View headerC) {
        this.activity = activity;
        mainContainer = (ViewGroup) mainC;
        headerContainer = (ViewGroup) headerC;
    }


    /**
     * Init the Main and Header layouts
     */
    public void initLayouts() {

        // 1 - Init the main layout in all the specific cases
        //--------------------------------------------------
        initMainContainer();
        // Order matters. initMainContainer fills row01 and row02, subclasses build on it, and
        // editContainersAccordingToConfiguration then resizes those rows.
        initNonCommonContainers();
        editContainersAccordingToConfiguration();

        // 2 - The header layout is the same in all cases ...
        // that is why it is here and not in the subclasses
        //--------------------------------------------------

        initHeaderContainer();
    }


    /**
     * Set the header content
     */
    protected void initHeaderContainer() {
        // The header must sit in a RelativeLayout; any cast or lookup failure is printed and the
        // header keeps the sizes from its XML.
        try {
            // Size comes from dimension resources, so it can differ per screen qualifier without
            // code changes.
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) headerContainer.getLayoutParams();
            p.height = (int) activity.getResources().getDimension(R.dimen.header_container_height);
            headerContainer.setLayoutParams(p);

            ImageView headerImage = (ImageView) headerContainer.findViewById(R.id.header_image);
            p = (RelativeLayout.LayoutParams) headerImage.getLayoutParams();
            p.height = (int) activity.getResources().getDimension(R.dimen.header_image_height);
            p.width = (int) activity.getResources().getDimension(R.dimen.header_image_width);
            headerImage.setLayoutParams(p);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Initialize the main container with all the components (buttons) that we should have in all the cases
     */
    protected void initMainContainer() {

        try {
            // Each lookup is guarded on its own, so a layout without one of the rows still gets
            // the other row and the items.
            row01 = (ViewGroup) mainContainer.findViewById(R.id.row01);
        } catch (Throwable ex) {
        }
        try {
            row02 = (ViewGroup) mainContainer.findViewById(R.id.row02);
        } catch (Throwable ex) {
        }


        //Refill
        try {
            // Each item is guarded separately: a layout that lacks an item, or whose item lacks
            // the tagged children, just skips that item.
            initItem(mainContainer, R.id.refill_item, R.string.refill_item_title, R.drawable.ic_refill, refillItemClick);
        } catch (Throwable ex) {
        }

        //New rx
        try {
            initItem(mainContainer, R.id.new_item, R.string.new_item_title, R.drawable.ic_new, newItemClick);
        } catch (Throwable ex) {
        }

        //Transfer New rx
        try {
            initItem(mainContainer, R.id.transfer_item, R.string.transfer_item_title, R.drawable.ic_transfer, transferItemClick);
        } catch (Throwable ex) {
        }

        //Weekly Flyers
        try {
            initItem(mainContainer, R.id.weekly_flyers_item, R.string.weekly_flyers_item_title, R.drawable.ic_weekly_flyers, weeklyFlyersItemClick);
        } catch (Throwable ex) {
        }

        //Locations
        try {
            initItem(mainContainer, R.id.locations_item, R.string.locations_item_title, R.drawable.ic_locations, locationsItemClick);
        } catch (Throwable ex) {
        }

    }


    /**
     * Helper method to initialize the item in the container
     */
    protected void initItem(ViewGroup container, int containerID, int viewResourceText, int viewResourceImage,
                            View.OnClickListener onClick) {

        ViewGroup layout = (ViewGroup) container.findViewById(containerID);
        layout.setOnClickListener(onClick);
        ImageView image = (ImageView) layout.findViewWithTag("image");
        image.setImageResource(viewResourceImage);
        TextView text = (TextView) layout.findViewWithTag("title");
        text.setText(viewResourceText);
    }


    /**
     * Method that should be overloaded in th subclasses in order to initialize the non common
     * subcontainers ... initMainContainer should be executed before
     */
    protected void initNonCommonContainers() {
    }


    /**
     * Method that should analyse the size of the screen and adapt the
     * layout in order to remove/add spaces if it is too big or too small
     */
    protected void editContainersAccordingToConfiguration() {

        // Real metrics cover the full display, including the system bars, so rows are sized
        // against the whole screen.
        DisplayMetrics m = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(m);

        int height = m.heightPixels;
        int width = m.widthPixels;

        //The rowHeight should be 1/5 of the height
        rowHeight = height / 5;

        //The rowWidth should be 3*rowHeight but if it is greater than the width
        //it should be adjusted to that width
        rowWidth = rowHeight * 3;
        // For example, a 1080x1920 portrait screen gives 3*384 = 1152, which is clamped to 1080. A
        // 1920x1080 landscape screen gives 3*216 = 648, which is under 960 and becomes 1280.
        if (rowWidth > width) {
            rowWidth = width;
        } else if (rowWidth < width / 2) {
            rowWidth = (int) (width / 1.5);
        }

        //Resize the two rows
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(rowWidth, rowHeight);
        // -1 is RelativeLayout.TRUE, which switches the rule on.
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        if (row01 != null) row01.setLayoutParams(p);

        p = new RelativeLayout.LayoutParams(rowWidth, rowHeight);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // Row 2 is placed below a view with id separator, so that view must be a sibling in the
        // same RelativeLayout.
        p.addRule(RelativeLayout.BELOW, R.id.separator);
        if (row02 != null) row02.setLayoutParams(p);

        //Resize the items on each row
        if (row01 != null) resizeItems(row01);
        if (row02 != null) resizeItems(row02);
    }


    /**
     * Resize the item, sizing the container and the image inside
     *
     * @param v         the item container
     * @param imageSize the width and height of the item image
     */
    protected void resizeItem(ViewGroup v, int imageSize) {

        // Only the height is forced to the row height; the width keeps what the layout gave it.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) v.getLayoutParams();
        p.height = rowHeight;
        v.setLayoutParams(p);

        ImageView image = (ImageView) v.findViewWithTag("image");
        p = (LinearLayout.LayoutParams) image.getLayoutParams();
        p.height = imageSize;
        p.width = imageSize;
        image.setLayoutParams(p);
    }


    /**
     * Resize all the items on the row depending on the proportion for each
     * type and sizing the container and the internals
     *
     * @param row the row whose children are resized
     */
    protected void resizeItems(ViewGroup row) {

        // With rowHeight 384, phones get 384/2 = 192 px images and other devices get
        // (int)(384/1.7) = 225 px.
        double factor = PharmKit.deviceClass() == PharmKit.DeviceClass.DeviceClassPhone ? 2 : 1.7;
        int imageSize = (int) (rowHeight / factor);

        // Every child must be a ViewGroup with LinearLayout params and an "image"-tagged
        // ImageView, or resizeItem throws.
        for (int i = 0; i < row.getChildCount(); i++) {
            ViewGroup v = (ViewGroup) row.getChildAt(i);
            resizeItem(v, imageSize);
        }
    }


    /**
     * This method converts dp
     * unit to equivalent device specific value in pixels.
     *
     * @param resources Resources to get device specific display metrics
     * @param dp        A value in dp (Device independent pixels) unit. Which we need to convert into pixels
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int dp2px(Resources resources, float dp) {

        // The result is truncated, not rounded: 10 dp at density 2.625 gives 26 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                 dp,
                                                 resources.getDisplayMetrics());

        return px;
    }


    private void presentPromptForFeedbackIfNecessary() {
        FMSFeedbackPromptTracker tracker = FMSFeedbackPromptTracker.feedbackPromptTrackerWithURL(FMSFeedbackPromptTracker.getUri());
        if (tracker.incrementTrackingCount()) {
            launchFeedbackPrompt(tracker.uri());
        }
    }

    private void launchFeedbackPrompt(final Uri promptServerURI) {
        final Intent i = new Intent(activity, FMSPromptForFeedbackActivity.class);
        i.putExtra("uri", promptServerURI.toString());
        activity.startActivity(i);
    }


    /********************************************************************************
     *
     * Click listeners
     *
     */
    View.OnClickListener refillItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String cn = PharmKitModule.kComponentNameRefillPrescription;
            PharmKitModule.startComponent(activity, PharmKitModule.getIntentByComponentName(activity, cn), cn);

            presentPromptForFeedbackIfNecessary();
        }
    };

    View.OnClickListener newItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            //First, we check if we are in a territory that is blocked for new Rx (banned)
            PHKStoreSearchResult msr = PHKMyPharmacy.storeSearchResult();
            if (msr != null) {
                PHKStoreInformation si = msr.getStoreInformation();
                if (si != null) {
                    PHKStoreCity sc = si.getCity();
                    if (sc != null) {
                        PHKStoreTerritory st = sc.getTerritory();
                        if (st != null) {
                            String territory = st.getCode();

                            boolean territoryIsBanned = PharmKit.isTerritoryBannedForNewPrescriptions(territory);
                            // A banned territory records telemetry, shows the ban, and returns
                            // before the screen is started or the feedback prompt is reached.
                            if (territoryIsBanned) {
                                PHKTelemetryItems.TelemetryStoreInformation ti = new PHKTelemetryItems.TelemetryStoreInformation();
                                ti.name = msr.getName();
                                ti.identifier = msr.getStoreId().toString();
                                PHKTelemetryItems.newRxAlertMyStore(territory, ti);

                                PharmKit.showNewPrescriptionBanForTerritory(territory);
                                return;
                            }
                        }
                    }
                }
            }

            String cn = PharmKitModule.kComponentNameNewPrescription;
            PharmKitModule.startComponent(activity, PharmKitModule.getIntentByComponentName(activity, cn), cn);

            presentPromptForFeedbackIfNecessary();
        }
    };

    View.OnClickListener transferItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String cn = PharmKitModule.kComponentNameTransferPrescription;
            PharmKitModule.startComponent(activity, PharmKitModule.getIntentByComponentName(activity, cn), cn);

            presentPromptForFeedbackIfNecessary();
        }
    };

    View.OnClickListener weeklyFlyersItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String cn = PharmKitModule.kComponentNameFlyer;
            PharmKitModule.startComponent(activity, PharmKitModule.getIntentByComponentName(activity, cn), cn);
        }
    };

    View.OnClickListener locationsItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String cn = PharmKitModule.kComponentNameFind;
            PharmKitModule.startComponent(activity, PharmKitModule.getIntentByComponentName(activity, cn), cn);
        }
    };

    View.OnClickListener scheduleItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String cn = PharmKitModule.kComponentNameSchedule;
            PharmKitModule.startComponent(activity, PharmKitModule.getIntentByComponentName(activity, cn), cn);

        }
    };

}
