/*
 * Turns one image resource into a StateListDrawable: a lighter copy for pressed or focused, a
 * darker copy for disabled, and for other states the image itself, tinted when a color applies.
 * The XML constructor reads the android:src resource id and routes it through setImageResource,
 * which decodes the image, makes bitmap copies and tints them with the static setColorFilter. The
 * normal-state tint comes from a tag such as "0x8699ff" or "#8699ff", read when setImageResource
 * runs, and otherwise from tintColor.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

import com.zalnolin.fmslib.R;

/**
 * Image view that builds pressed, focused and disabled states from its image
 * and optionally tints it with the color given in its tag.
 *
 * e.g. android:tag="0x8699ff"
 *      android:src="@ic_delete_circle_48dp"
 *
 */

public class FMSImageView extends ImageView {

    /**
     * Shared by all instances and read each time setImageResource runs. Color.WHITE is 0xFFFFFFFF,
     * which as an int is -1, the value setImageResource takes as no tint, so by default the normal
     * state stays untinted.
     */
    public static int tintColor = Color.WHITE;

    // region Constructors

    public FMSImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        if (attrs != null) {

            String androidNamespace = "http://schemas.android.com/apk/res/android";
            String myAttr = "src";
            // Gives 0 when android:src is absent or is not a resource reference, and then the
            // image that super set is kept.
            int resource = attrs.getAttributeResourceValue(androidNamespace, myAttr,0);
            this.setClickable(true);

            if (resource != 0) {
                setImageResource(resource);
            }
        }
    }

    public FMSImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FMSImageView(Context context) {
        super(context);
    }

    // endregion

    @Override
    public void setImageResource(int resId) {
        setImageResource(resId, PorterDuff.Mode.MULTIPLY);
    }

    public void setImageResource(int resId, PorterDuff.Mode tintMode) {

        StateListDrawable stateListDrawable = new StateListDrawable();

        // A zero id adds nothing and leaves the current drawable in place.
        if (resId != 0) {

            Bitmap b = BitmapFactory.decodeResource(getResources(), resId);

            // A vector or other XML drawable decodes to null, so it is drawn into a bitmap instead.
            if (b == null) {
                Drawable drawable = getResources().getDrawable(resId);
                b = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, b.getWidth(), b.getHeight());
                drawable.draw(new Canvas(b));
            }

            // A Canvas can only draw into mutable bitmaps, and each state needs its own pixels, so
            // three separate mutable ARGB_8888 copies are made.
            Bitmap pressedBitmap = b.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap disabledBitmap = b.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap normalBitmap = b.copy(Bitmap.Config.ARGB_8888, true);

            // prevent memory leaks
            b.recycle();

            setColorFilter(pressedBitmap, getResources().getColor(R.color.btnLight), tintMode);
            setColorFilter(disabledBitmap, getResources().getColor(R.color.btnDark), tintMode);

            Drawable pressedDrawable = new BitmapDrawable(getResources(), pressedBitmap);
            Drawable disabledDrawable = new BitmapDrawable(getResources(), disabledBitmap);

            // A StateListDrawable shows the first entry whose states match, so pressed and focused
            // win over disabled, and the wildcard must be added last because it matches every
            // state.
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, pressedDrawable);
            stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, disabledDrawable);

            Drawable normalDrawable = getResources().getDrawable(resId);

            int c = -1;

            if (this.getTag() != null && (this.getTag().toString().startsWith("0x") || this.getTag().toString().startsWith("#"))) {
                c = parseColor(this.getTag().toString());
            } else if (FMSImageView.tintColor != -1) {
                c = tintColor;
            }

            // Example: tag "0x8699ff" parses to 0xFF8699FF, which is not -1, so under multiply
            // white pixels become that blue and black pixels stay black.
            if (c != -1) {

                setColorFilter(normalBitmap, c, tintMode);
                normalDrawable = new BitmapDrawable(getResources(), normalBitmap);
            }

            stateListDrawable.addState(StateSet.WILD_CARD, normalDrawable);

            this.setImageDrawable(stateListDrawable);
        }
    }

    public static void setColorFilter(Bitmap b, int color) {
        setColorFilter(b, color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Draws the bitmap onto itself through a PorterDuff filter of the given color, which changes
     * its pixels in place; the bitmap must be mutable or the Canvas constructor throws.
     */
    public static void setColorFilter(Bitmap b, int color, PorterDuff.Mode tintMode) {

        Canvas canvas = new Canvas(b);

        Paint paint = new Paint();

        paint.setColor(color);
        paint.setColorFilter(new PorterDuffColorFilter(color, tintMode));

        canvas.drawBitmap(b, 0, 0, paint);
    }

    public static int parseColor(String colorString) throws NumberFormatException  {
        // "0x8699ff" becomes "#8699ff", the form that Color.parseColor accepts.
        return Color.parseColor(colorString.startsWith("0x") ? colorString.replace("0x", "#") : colorString);
    }
}
