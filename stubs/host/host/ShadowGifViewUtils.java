// Stand-in for the native GIF decoder of pl.droidsonroids.gif, which cannot load on the JVM under
// Robolectric: GifImageView.setImageResource then shows the resource as a plain ImageView would.
package host;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {

    /** No GIF is decoded: returning false makes GifImageView fall back to ImageView. */
    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        return false;
    }
}
