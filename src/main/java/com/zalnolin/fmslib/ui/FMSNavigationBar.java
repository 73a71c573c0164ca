package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a simple navigation bar with a simple title section. The navigation
 * bar can be customized by adding any number of buttons to the left or right
 * sides as well as by providing your own view for the title section in the middle.
 */
public class FMSNavigationBar extends ConstraintLayout
{
    private LinearLayout leftLayout;
    private LinearLayout rightLayout;
    private LinearLayout titleViewContainer;

    private FMSTextView defaultTitleView;

    private ArrayList<FMSBarButtonItem> leftItems;
    private ArrayList<FMSBarButtonItem> rightItems;

    // region Constructors

    /**
     * Class constructor taking only a context. Use this constructor to create
     * {@link com.zalnolin.fmslib.ui.FMSNavigationBar} instances programmatically.
     *
     * @param context The context associated with the view.
     */
    public FMSNavigationBar(Context context)
    {
        this(context, null);
    }

    /**
     * Class constructor taking a context and an attribute set. This constructor is used
     * by the layout engine to construct a {@link com.zalnolin.fmslib.ui.FMSNavigationBar}
     * from a set of XML attributes.
     *
     * @param context The context associated with the view.
     * @param attrs An attribute set associated with the view.
     */
    public FMSNavigationBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Class constructor taking a context, an attribute set, and a base set of style
     * attributes as an integer. This constructor is used by the layout engine to
     * construct a {@link com.zalnolin.fmslib.ui.FMSNavigationBar} from a set of
     * XML attributes.
     *
     * @param context The context associated with the view.
     * @param attrs An attribute set associated with the view.
     * @param defStyleAttr A set of base default style attributes, specified as an integer identifier.
     */
    public FMSNavigationBar(Context  context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        // init() must run first; it inflates the layout and binds defaultTitleView and the
        // containers used below.
        init();

        defaultTitleView.setTextColor(ContextCompat.getColor(context, R.color.fmsTintColor));
        setBackgroundColor(context.getResources().getColor(R.color.fmsBarColor));

        // Layout params are usually null during construction, so defaults are generated.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) getLayoutParams();

        if (lp == null)
        {
            lp = generateDefaultLayoutParams();
        }

        // Layout sizes are in pixels, so the 44dp bar height is scaled by density. When inflated
        // from XML, the inflater's own params replace these after construction.
        lp.height = (int) context.getResources().getDimension(R.dimen.fmsNavigationBarHeight);
        lp.width = LayoutParams.MATCH_PARENT;

        setLayoutParams(lp);
        defaultTitleView.setEllipsize(TextUtils.TruncateAt.END);
        defaultTitleView.setLines(2);
        defaultTitleView.setTypeface(null, Typeface.BOLD);
    }

    // endregion

    // region Utility Methods

    /**
     * Internal utility method used to inflate the view hierarchy from XML
     * and otherwise initialize the instance's state into a reasonable default.
     */
    private void init()
    {
        // Inflates into this view, so the containers are children of the bar itself.
        inflate(getContext(), R.layout.fms_navigationbar_view, this);

        leftLayout = findViewById(R.id.leftContainer);
        rightLayout = findViewById(R.id.rightContainer);
        titleViewContainer = findViewById(R.id.titleViewContainer);
        defaultTitleView = findViewById(R.id.defaultTitleView);
    }

    // endregion

    // region Public Methods

    /**
     * Sets the list of bar buttons to display on the left side of the navigation bar.
     *
     * @param items A list of FMSBarButtonItem objects to display in the left side of the navigation bar
     */
    public void setLeftItems(List<FMSBarButtonItem> items)
    {
        // Old views are cleared first. The list is copied, so later changes to the caller's list
        // do not alter the stored items.
        leftLayout.removeAllViews();
        leftItems = new ArrayList<>();
        leftItems.addAll(items);

        for(FMSBarButtonItem button : leftItems)
        {
            // addView throws if the child already has a parent, so each button is detached first.
            // A button passed to both sides ends up on the last side set.
            if (button.getParent() instanceof ViewGroup)
            {
                ViewGroup vg = (ViewGroup) button.getParent();
                vg.removeView(button);
            }

            leftLayout.addView(button);
        }
    }

    /**
     * Sets the list of bar buttons to display on the right side of the navigation bar.
     *
     * @param items A list of FMSBarButtonItem objects to display in the right side of the navigation bar
     */
    public void setRightItems(List<FMSBarButtonItem> items)
    {
        // Same rules as setLeftItems: clear, copy the list, and detach each button before adding.
        rightLayout.removeAllViews();
        rightItems = new ArrayList<>();
        rightItems.addAll(items);

        for(FMSBarButtonItem button : rightItems)
        {
            if (button.getParent() instanceof ViewGroup)
            {
                ViewGroup vg = (ViewGroup) button.getParent();
                vg.removeView(button);
            }

            rightLayout.addView(button);
        }
    }

    /**
     * Sets the title of the navigation bar to be displayed in the middle. This
     * replaces any custom title view set with
     * {@link com.zalnolin.fmslib.ui.FMSNavigationBar#setCustomTitleView(View view)}
     * by the default title view.
     *
     * @param title The string to display in the navigation bar's title section.
     */
    public void setTitle(String title)
    {
        defaultTitleView.setText(title);

        // The container is emptied so that only the default title view remains, replacing any
        // custom view.
        titleViewContainer.removeAllViews();
        titleViewContainer.addView(defaultTitleView);
    }

    /**
     * Sets a custom view to display in the title section of the navigation bar. This
     * allows for some added flexibility in implementing the navigation bar's title
     * section but should only be used when specifying a simple title isn't sufficient.
     *
     * @param view The view to display in the navigation bar's middle section in place of the default title.
     */
    public void setCustomTitleView(View view)
    {
        // A null view leaves the title section empty.
        titleViewContainer.removeAllViews();

        if (view != null)
        {
            if (view.getParent() instanceof ViewGroup)
            {
                ViewGroup vg = (ViewGroup) view.getParent();
                vg.removeView(view);
            }

            titleViewContainer.addView(view);
        }
    }

    // endregion
}
