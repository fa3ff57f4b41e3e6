/*
 * Shows a first-run intro as a swipeable pager, with a row of five dot indicators and a next
 * button below it. Apart from its start value of 0, currentPage is set only in onPageSelected; the
 * next button, dot taps and the dot binder all read it, and the dots are rebound after each
 * selection so the highlighted dot follows the page. When the selected index reaches 5, a
 * preference flag is saved and the activity closes. Back presses do nothing, system font scaling
 * is pinned to 1 and the pause transition is suppressed.
 */
package com.cynorix.isd.uno_next;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.device.list.IntroPagerAdapter;

public class IntroViewPagerActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    public ViewPager viewPager;
    public RecyclerView dotList;
    public RecyclerItemTouchListener touchListener;
    /**
     * Index of the selected page. The next button and dot taps move relative to it, so each move
     * covers exactly one page.
     */
    public int currentPage;
    public TextView nextButtonText;
    public View nextButton;

    // Back navigation is disabled while the intro is shown
    @Override
    public void onBackPressed() {

    }

    /**
     * Multiplies by the display density: 6 dp at density 2.0 gives 12 px. If no metrics come back,
     * the dp value is returned unchanged.
     */
    public static float dpToPx(IntroViewPagerActivity activity, float valueInDp){
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        if (metrics != null)
            return valueInDp * metrics.density;
        return valueInDp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro_view_pager);

        viewPager = findViewById(R.id.viewPager);
        View nextGroup = findViewById(R.id.next_group);
        // The adapter is also given the next_group view.
        viewPager.setAdapter(new IntroPagerAdapter(this, nextGroup));
        currentPage = 0;
        // The listener is added only after this call, so selecting page 0 here does not reach
        // onPageSelected.
        viewPager.setCurrentItem(currentPage, false);
        viewPager.addOnPageChangeListener(this);

        dotList = findViewById(R.id.dot_list);
        nextButtonText = findViewById(R.id.next_button_text);
        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On page 4 this asks for index 5, the value onPageSelected treats as the end of
                // the intro.
                viewPager.setCurrentItem(currentPage + 1, true);
            }
        });
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
        nextGroup.getHeight();
        dotList.setLayoutManager(layoutManager);
        dotList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                // The highlight is read from currentPage at bind time, so it moves only when
                // onPageSelected calls notifyDataSetChanged.
                final int selected = currentPage;
                final DotViewHolder dotViewHolder = (DotViewHolder) holder;
                if (position == selected) {
                    dotViewHolder.dotImage.setImageResource(R.drawable.dot_select);
                } else {
                    dotViewHolder.dotImage.setImageResource(R.drawable.dot_unselect);
                }
            }

            @Override
            public int getItemCount() {
                // Fixed at five dots, which matches the thresholds of 4 and 5 in onPageSelected.
                return 5;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                int padding = (int) dpToPx(IntroViewPagerActivity.this, 6);
                ImageView imageView = new ImageView(IntroViewPagerActivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setPadding(0, padding, 0, padding);
                // Each dot sits in a 25 by 20 dp cell. The 6 dp top and bottom padding leaves 8 dp
                // of height for the centred image.
                imageView.setLayoutParams(new RecyclerView.LayoutParams((int) dpToPx(IntroViewPagerActivity.this, (float) 25), (int) dpToPx(IntroViewPagerActivity.this, (float) 20)));
                return new DotViewHolder(imageView);
            }
        });
        touchListener = new RecyclerItemTouchListener(this, dotList, new RecyclerItemTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Tapping a dot moves one page towards it
                if (position > currentPage)
                    viewPager.setCurrentItem(currentPage + 1, true);
                else if (position < currentPage)
                    viewPager.setCurrentItem(currentPage - 1, true);
            }
        });
        dotList.addOnItemTouchListener(touchListener);
    }

    @Override
    public void onDestroy() {
        viewPager.removeOnPageChangeListener(this);
        dotList.removeOnItemTouchListener(touchListener);
        // Clearing the callback means a tap handled after destruction fails the null check in
        // onSingleTapUp and is ignored.
        touchListener.listener = null;
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        // Index 4 is the fifth and last dot, so the label changes from next to finish there.
        nextButtonText.setText(position >= 4 ? R.string.finish : R.string.next);
        if (currentPage >= 5) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(IntroViewPagerActivity.this);
            // commit writes synchronously, so the flag is stored before finish runs.
            prefs.edit().putBoolean("UNOnext_intro", true).commit();
            finish();
        }
        dotList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    /**
     * Turns single taps on a RecyclerView into adapter positions. Touch events reach the gesture
     * detector through onInterceptTouchEvent. On tap-up, the child under the finger is looked up
     * and its adapter position, or -1 if it has no holder, is passed to the listener.
     */
    public static class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

        public OnItemClickListener listener;
        public GestureDetector gestureDetector;

        public interface OnItemClickListener {
            void onItemClick(int position);
        }

        public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    OnItemClickListener clickListener = RecyclerItemTouchListener.this.listener;
                    if (view != null && clickListener != null) {
                        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                        int position = holder != null ? holder.getAdapterPosition() : -1;
                        clickListener.onItemClick(position);
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent motionEvent) {
            View childView = view.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            // Both branches return false, so the RecyclerView never takes over the gesture. The
            // call exists only to feed the detector, which is fed only while a child is under the
            // finger and a listener is set.
            if (childView != null && listener != null && gestureDetector.onTouchEvent(motionEvent))
                return false;
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    public final class DotViewHolder extends RecyclerView.ViewHolder {
        public ImageView dotImage;

        public DotViewHolder(View view) {
            super(view);
            // The cast holds because onCreateViewHolder passes in a bare ImageView as the item
            // view.
            dotImage = (ImageView) view;
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // A copied configuration with fontScale 1 is applied, so the system font-size setting does
        // not resize this screen's text.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale = 1;
        applyOverrideConfiguration(configuration);
    }

    @Override
    public void onPause() {

        super.onPause();
        // Zero animation resources disable the transition when this activity pauses.
        overridePendingTransition(0, 0);
    }
}
