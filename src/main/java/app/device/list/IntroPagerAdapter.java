package app.device.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import c.a0.a.a;

import com.cynorix.isd.uno_next.R;

/**
 * Intro pages are built from three parallel arrays of icon, title and message, which must stay the
 * same length.
 */
public class IntroPagerAdapter extends a {
    public View view;
    public Activity activity;
    public int icons[] = {
            R.drawable.intro_wifi,
            R.drawable.intro_erv,
            R.drawable.intro_rename,
            R.drawable.intro_unbind,
            R.drawable.intro_reload
    };
    public int titles[] = {
            R.string.intro_wifi_title,
            R.string.intro_erv_title,
            R.string.intro_rename_title,
            R.string.intro_unbind_title,
            R.string.intro_reload_title
    };
    public int messages[] = {
            R.string.intro_wifi_msg,
            R.string.intro_erv_msg,
            R.string.intro_rename_msg,
            R.string.intro_unbind_msg,
            R.string.intro_reload_msg
    };

    public IntroPagerAdapter(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    /**
     * Remove the given view from the page
     */
    @Override
    public void a(ViewGroup container, int position, Object object) {
        // Pages are matched by tag identity against the given object, so each page view must carry
        // it as its tag.
        int count = container.getChildCount();
        // Remove the page that is being deleted
        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            if (child != null && child.getTag() == object) {
                container.removeView(child);
                // Only the first match is removed.
                break;
            }
        }
    }

}
