package com.zalnolin.pharmkit.ui.controls;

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

import com.zalnolin.pharmkit.R;

public class ImageViewCustomDrawable extends ImageView {


    public ImageViewCustomDrawable(Context context) {
        super(context);
    }


    public ImageViewCustomDrawable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }


    public ImageViewCustomDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The android:src id is read again so that it goes through the overridden setImageResource
        // and gets the state list. setClickable lets the view reach the pressed state.
        int attribute = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        setClickable(true);
        if (attribute != 0) {
            this.setImageResource(attribute);
        }
    }


    @Override
    public void setImageResource(int resId) {

        StateListDrawable drawable = new StateListDrawable();

        // A zero id leaves the current image as it is; the empty state list is dropped.
        if (resId != 0) {

            // In order to create two drawables, one for regular state and another for pressed, we need to do it manually

            // First, let's decode the resource into a bitmap
            Bitmap normalBitmap = BitmapFactory.decodeResource(this.getResources(), resId);


            // Second, let's copy the decoded bitmap twice
            Bitmap grayBitmap = normalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap pressedBitmap = normalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            normalBitmap.recycle();


            // Third, let's set the corresponding color to the pressed and gray bitmaps
            ImageViewCustomDrawable.setColorFilter(pressedBitmap, this.getResources().getColor(R.color.btnLight));
            ImageViewCustomDrawable.setColorFilter(grayBitmap, this.getResources().getColor(R.color.btnDark));


            // Fourth, let's create the BitmapDrawables for each state
            Drawable pressedDrawable = new BitmapDrawable(this.getResources(), pressedBitmap);
            Drawable grayDrawable = new BitmapDrawable(this.getResources(), grayBitmap);


            // Fifth, let's build the StateListDrawable
            drawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
            drawable.addState(new int[] { android.R.attr.state_focused }, pressedDrawable);
            drawable.addState(new int[] { -android.R.attr.state_enabled }, grayDrawable);

            Drawable defaultDrawable = this.getResources().getDrawable(resId);
            drawable.addState(StateSet.WILD_CARD, defaultDrawable);


            // Sixth, let's set the StateListDrawable
            this.setImageDrawable(drawable);
        }

    }


    public static void setColorFilter(Bitmap bmp, int color) {

        // Insert the filter directly into the bitmap, NOT the drawable - this is the key.

        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();

        paint.setColor(color);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

        // The bitmap is drawn onto itself through a MULTIPLY filter, so each pixel is tinted in
        // place. The bitmap passed in must be mutable.
        canvas.drawBitmap(bmp, 0, 0, paint);
    }


}
