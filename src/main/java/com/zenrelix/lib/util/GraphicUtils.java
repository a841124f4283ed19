/*
 * Converts dp to pixels and produces bitmaps: a circular crop of a source image, images fetched
 * from a URL, and single-line text rendered into a tightly sized bitmap. The text methods convert
 * the dp size through pxFromDip, take the width from measureText and the height from the text
 * bounds, then draw on a baseline that makes the glyphs fill the bitmap. The download methods
 * block the caller and return null on failure.
 */
package com.zenrelix.lib.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class GraphicUtils {
    public static float pxFromDip(Resources r, final int dips) {
        // applyDimension multiplies by the display density; for example, 10 dip at density 2.0
        // gives 20.0 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, r.getDisplayMetrics() );
        return px;
    }


    public static Bitmap creatRoundBitmap(Bitmap bitmap, float radiusPx, boolean strech) {
        Bitmap cImage;

        // The radius is truncated before doubling, so 10.7 px gives a 20 px square while the
        // circle is still drawn with radius 10.7.
        int bitmapSize = ((int)radiusPx) * 2;
        cImage = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);

        BitmapShader shader;
        // Stretching scales the source to fill the square exactly, ignoring its aspect ratio.
        // Without it, the shader maps the source at its own size from the top-left corner and
        // repeats the edge pixels past its bounds.
        if(strech) {
            Bitmap stretchedBmp;
            stretchedBmp = Bitmap.createScaledBitmap(bitmap, bitmapSize, bitmapSize, false);
            shader = new BitmapShader(stretchedBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        } else {
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        }


        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        Canvas c = new Canvas(cImage);
        // Both are centred at the radius, the middle of the output square.
        if(strech) {
            c.drawCircle(radiusPx, radiusPx, radiusPx, paint);
        } else {
            c.drawCircle(radiusPx, radiusPx, radiusPx, paint);
        }

        return cImage;
    }


    /**
     * Fetches and decodes a bitmap synchronously; a malformed URL, an I/O failure or data that
     * cannot be decoded each give null.
     */
    public static Bitmap downloadBitmap(String aValue) {
        URL imgValue = null;
        Bitmap result = null;

        try {
            imgValue = new URL(aValue);

            try{
                // The stream is closed once decoding ends.
                InputStream is = imgValue.openConnection().getInputStream();
                try {
                    result = BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                }
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        } catch ( MalformedURLException e ) {
            e.printStackTrace();
        }
        return result;
    }


    public static Drawable downloadDrawable(String aValue) {
        URL imgValue = null;
        Drawable result = null;

        try {
            imgValue = new URL(aValue);

            try{
                URLConnection conn = imgValue.openConnection();
                // setUseCaches lets the connection use the platform response cache when one is
                // installed.
                conn.setUseCaches(true);
                InputStream is = conn.getInputStream();
                try {
                    // The URL string is also passed as the drawable's source name.
                    result = Drawable.createFromStream(is, aValue);
                } finally {
                    is.close();
                }
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        } catch ( MalformedURLException e ) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Create bitmap from text, drawn with a font loaded from assets
     */
    public static Bitmap getFontBitmap(Context ctx,String text, int txtColor, int textSizeDPI, String fontPath, String sampleText) {

        Paint paint = new Paint();
        Bitmap bitmap;
        Typeface tf;
        Rect bounds;

        // The dp size is truncated to whole pixels before use, so 14 dp at density 1.5 gives 21
        // px.
        int textSizePx = (int)pxFromDip(ctx.getResources(), textSizeDPI);
        int xPadding = textSizePx / 9;

        tf = Typeface.createFromAsset(ctx.getAssets(), fontPath);

        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(tf);
        paint.setColor(txtColor);
        paint.setTextSize(textSizePx);

        bounds = new Rect();
        // The height comes from sampleText, not text, so different strings drawn with the same
        // font and sample share one height.
        paint.getTextBounds(sampleText, 0, sampleText.length(), bounds);

        // measureText returns the advance width as a float; adding 1 before truncation rounds it
        // up, for example 40.3 becomes 41.
        int width = (int) (paint.measureText(text) + 1.0f);
        // createBitmap rejects sizes of zero or less, so each dimension is clamped to at least 1.
        if(width <= 0) {
            width = 1;
        }

        int height = bounds.height();
        if(height <= 0) {
            height = 1;
        }

        // ARGB_4444 stores 16 bits per pixel, half the memory of ARGB_8888, at lower colour
        // precision.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(bitmap);

        float xOriginal = 0.0f;
        // Placing the baseline at height minus bounds.bottom puts the lowest glyph pixel on the
        // last row. For example, a top of -15 and a bottom of 4 give a height of 19 and a baseline
        // at 15.
        c.drawText(text, xOriginal, (height-bounds.bottom), paint);

        return bitmap;
    }


    /**
     * Create bitmap from text
     */
    public static Bitmap getBitmap(Context ctx,String text, int txtColor, int textSizeDPI) {

        Paint paint = new Paint();
        Bitmap bitmap;
        Rect bounds;

        int textSizePx = (int)pxFromDip(ctx.getResources(), textSizeDPI);


        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(txtColor);
        paint.setTextSize(textSizePx);

        bounds = new Rect();
        // Here the height is measured from the text itself, so it varies with the glyphs in the
        // string, such as descenders.
        paint.getTextBounds(text, 0, text.length(), bounds);

        int width = (int) (paint.measureText(text) + 1.0f);
        if(width <= 0) {
            width = 1;
        }

        int height = bounds.height();
        if(height <= 0) {
            height = 1;
        }

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(bitmap);

        float xOriginal = 0.0f;
        c.drawText(text, xOriginal, (height-bounds.bottom), paint);

        return bitmap;
    }


    /**
    * Create bold bitmap from text
    */
    public static Bitmap getBoldBitmap(Context ctx,String text, int txtColor, int textSizeDPI) {

        Paint paint = new Paint();
        Bitmap bitmap;
        Rect bounds;

        int textSizePx = (int)pxFromDip(ctx.getResources(), textSizeDPI);


        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(txtColor);
        paint.setTextSize(textSizePx);
        // Only the typeface differs from getBitmap; the sizing and baseline placement are the
        // same.
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        int width = (int) (paint.measureText(text) + 1.0f);
        if(width <= 0) {
            width = 1;
        }

        int height = bounds.height();
        if(height <= 0) {
            height = 1;
        }

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(bitmap);

        float xOriginal = 0.0f;
        c.drawText(text, xOriginal, (height-bounds.bottom), paint);

        return bitmap;
    }

}
