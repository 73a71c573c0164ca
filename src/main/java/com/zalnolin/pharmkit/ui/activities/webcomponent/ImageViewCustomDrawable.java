/*
 * Builds a state-aware image for a clickable ImageView from one drawable resource. The decoded
 * bitmap is copied twice, each copy is tinted in place by multiplying it with a colour, and the
 * copies plus the untouched resource are gathered into a StateListDrawable. The two-argument
 * constructor reads android:src itself, so images set in XML also take this path.
 */
package com.zalnolin.pharmkit.ui.activities.webcomponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

public class ImageViewCustomDrawable extends ImageView {

    public ImageViewCustomDrawable(Context context, AttributeSet attrs,
                                   int defStyle) {

        super(context, attrs, defStyle);
    }

    public ImageViewCustomDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A result of 0 means the layout gave no android:src, and then no image is set.
        int drawable = attrs.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android", "src", 0);
        // Making the view clickable lets it enter the pressed state, which is what selects the
        // tinted bitmap.
        setClickable(true);
        if (drawable != 0)
            setImageResource(drawable);
    }

    public ImageViewCustomDrawable(Context context) {
        super(context);
    }

    @Override
    public void setImageResource(int resId) {
        StateListDrawable states = new StateListDrawable();

        if (resId != 0) {
            Bitmap b = BitmapFactory.decodeResource(getResources(), resId);
            // Both copies are mutable ARGB_8888 bitmaps so a Canvas can draw into them, and the
            // decoded source is recycled straight away because only the copies are kept.
            Bitmap bblue = b.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap bsteel = b.copy(Bitmap.Config.ARGB_8888, true);
            b.recycle();
            // 2585B3 = pressed/focused tint, 909090 = disabled tint
            setColorFilter(bblue, 0xFF2585B3);
            setColorFilter(bsteel, 0xFF909090);
            BitmapDrawable blue = new BitmapDrawable(getResources(), bblue);
            BitmapDrawable steel = new BitmapDrawable(getResources(), bsteel);

            // A StateListDrawable uses the first entry that matches, so pressed beats focused,
            // both beat disabled, and the wildcard entry with the original drawable covers every
            // other state.
            states.addState(new int[]{android.R.attr.state_pressed}, blue);
            states.addState(new int[]{android.R.attr.state_focused}, blue);
            states.addState(new int[]{-android.R.attr.state_enabled}, steel);

            Drawable d = getResources().getDrawable(resId);
            states.addState(StateSet.WILD_CARD, d);
            setImageDrawable(states);
        }
    }

    private void setColorFilter(Bitmap b, int color) {
        // Draws the bitmap onto its own canvas through a MULTIPLY filter, which multiplies each
        // channel by the colour's. A white pixel becomes exactly the tint colour, and a black
        // pixel stays black.
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(color);
        p.setColorFilter(new PorterDuffColorFilter(color,
                PorterDuff.Mode.MULTIPLY));
        c.drawBitmap(b, 0, 0, p);
    }

}
