// Stand-in for the android-wheel library's WheelView (kankan.wheel), which is not served: a plain
// column of three rows showing the items before, at and after the current one. Tapping the upper
// half moves to the previous item, the lower half to the next one.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {
    private final TextView previousView;
    private final TextView currentView;
    private final TextView nextView;
    private AbstractWheelTextAdapter adapter;
    private int currentItem;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        previousView = addRow();
        currentView = addRow();
        currentView.setTypeface(Typeface.DEFAULT_BOLD);
        nextView = addRow();
    }

    private TextView addRow() {
        TextView row = new TextView(getContext());
        row.setGravity(Gravity.CENTER);
        row.setSingleLine();
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        setCurrentItem(currentItem);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Out-of-range indexes are clamped to the adapter's items. */
    public void setCurrentItem(int index) {
        if (adapter != null && adapter.getItemsCount() > 0) {
            index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
        }
        currentItem = index;
        showItems();
    }

    /** A drawable resource behind the whole wheel; 0 for none. */
    public void setWheelBackground(int resource) {
        setBackgroundResource(resource);
    }

    /** A drawable resource behind the current item; 0 for none. */
    public void setWheelForeground(int resource) {
        currentView.setBackgroundResource(resource);
    }

    /** Gradient colours (ARGB) over the upper and lower rows, from the wheel's edge inwards. */
    public void setShadowColor(int start, int middle, int end) {
        int[] colors = {start, middle, end};
        previousView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
        nextView.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors));
    }

    private void showItems() {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        TextView[] rows = {previousView, currentView, nextView};
        for (int i = 0; i < rows.length; i++) {
            int index = currentItem - 1 + i;
            rows[i].setText(index >= 0 && index < count ? adapter.getItemText(index) : "");
            if (adapter != null) {
                rows[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, adapter.getTextSize());
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            setCurrentItem(event.getY() < getHeight() / 2f ? currentItem - 1 : currentItem + 1);
            performClick();
        }
        return true;
    }
}
