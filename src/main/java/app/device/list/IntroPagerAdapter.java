/*
 * Feeds a ViewPager the intro guide: one page for each entry of the parallel icons, titles and
 * messages arrays, then a blank trailing page. Each instantiated page is tagged with a fresh
 * Object, which is also returned as its key. isViewFromObject and destroyItem match pages by the
 * identity of that tag.
 */
package app.device.list;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.cynorix.isd.uno_next.R;

public class IntroPagerAdapter extends PagerAdapter {
    public View view;
    public Activity activity;
    /**
     * icons, titles and messages are indexed together and must have equal length; icons.length
     * sets the page count.
     */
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
     * One page more than the guide has: the last one is empty, and selecting it (index 5) makes
     * IntroViewPagerActivity finish the guide.
     */
    @Override
    public int getCount() {
        return icons.length + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison is enough because each key is a unique Object created in
        // instantiateItem.
        return view.getTag() == object;
    }

    /**
     * Adds the page for the position to the container, tagged with the key object it returns.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page;
        // With five guide entries, positions 0 to 4 inflate a page and position 5 gets an empty
        // View.
        if (position < icons.length) {
            page = activity.getLayoutInflater().inflate(R.layout.intro_page, container, false);
            ((ImageView) page.findViewById(R.id.intro_icon)).setImageResource(icons[position]);
            ((TextView) page.findViewById(R.id.intro_title)).setText(titles[position]);
            ((TextView) page.findViewById(R.id.intro_msg)).setText(messages[position]);
        } else {
            page = new View(activity);
        }
        // A new key on each call keeps a recreated page distinct from an earlier one at the same
        // position.
        Object key = new Object();
        page.setTag(key);
        container.addView(page);
        return key;
    }

    /**
     * Remove the given view from the page
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int count = container.getChildCount();
        // Remove the page that is being deleted
        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            if (child != null && child.getTag() == object) {
                container.removeView(child);
                // The loop stops at the first match, so removing a child and shifting the later
                // ones does not affect it.
                break;
            }
        }
    }

}
