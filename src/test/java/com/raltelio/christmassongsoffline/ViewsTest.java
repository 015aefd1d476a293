/*
 * Robolectric tests check that TintableImageView picks up its tint attribute from a layout or
 * attribute set, follows view state, and can be retinted or cleared through setTint. They also
 * check that Glide finds GlideConfiguration in the manifest and decodes bitmaps as ARGB_8888.
 */
package com.raltelio.christmassongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** The custom views from the layouts, and the Glide module. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void viewsInflateWithTheirAttributesAndSetTintTintsAndClears() {
        LayoutInflater inflater = LayoutInflater.from(app);
        // a tint colour from audio_track_info.xml
        View info = inflater.inflate(R.layout.audio_track_info, null);
        TintableImageView line = (TintableImageView) info.findViewById(R.id.artist_line);
        // The layout's tint must arrive as an SRC_IN colour filter built from the resolved colour
        // resource.
        assertEquals(new PorterDuffColorFilter(app.getResources().getColor(R.color.track_info_line), PorterDuff.Mode.SRC_IN),
                line.getColorFilter());

        // a colour state list: the tint follows the view's state
        TintableImageView listed = new TintableImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "@android:color/primary_text_dark").build());
        ColorStateList list = app.getResources().getColorStateList(android.R.color.primary_text_dark);
        // Disabling the view changes its drawable state, so the filter must switch to the list's
        // colour for that state; 0 is only the fallback when no state matches.
        listed.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(list.getColorForState(listed.getDrawableState(), 0), PorterDuff.Mode.SRC_IN),
                listed.getColorFilter());

        line.setTint(ColorStateList.valueOf(Color.RED), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY), line.getColorFilter());
        // A null tint removes the filter entirely rather than leaving the last colour.
        line.setTint(null, PorterDuff.Mode.MULTIPLY);
        assertNull(line.getColorFilter());
    }

    /**
     * Native graphics are needed so compress and decode work on real pixel data.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws InterruptedException {
        // ManifestParser reads the Glide module entries declared in the app manifest; exactly one
        // must be found.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        // an opaque JPEG, which Glide's own default (PREFER_RGB_565) would decode as RGB_565
        Bitmap source = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.GREEN);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A one-element array lets the anonymous target hand its result back, since the callback
        // can only capture final locals.
        final Bitmap[] decoded = new Bitmap[1];
        Glide.with(app).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(16, 16) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = bitmap;
            }
        });
        // Glide decodes off the main thread but delivers on the main looper, so the loop idles it
        // and polls for at most 500 × 10 ms, about five seconds.
        for (int i = 0; i < 500 && decoded[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If no bitmap arrived, decoded[0] is null here and the test fails with a
        // NullPointerException.
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }
}
