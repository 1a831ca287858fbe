/*
 * Stand-in for pl.droidsonroids.gif.GifDrawable: the served library's native decoder can't load on
 * the JVM, so this drawable shows the GIF resource's (first) image, without animation.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(Resources res, int id) {
        super(res, BitmapFactory.decodeResource(res, id));
    }
}
