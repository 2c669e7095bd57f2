/*
 * Runs the landing screen's carousel and buttons. It binds a pager of layout-backed pages to a
 * page indicator and advances one page every five seconds on the main thread once startCarousel is
 * called. Paging stops at the last page or after the user moves the pager by hand. Each tick
 * reschedules itself through nextPage, and stopCarousel cancels the pending tick. Page changes,
 * sign-in and sign-up taps, and repeated logo taps are forwarded to the OnLandingClickListener set
 * by the host.
 */
package io.moj.mobile.android.motion.ui.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.ui.splash.SplashPresenter;
import io.moj.mobile.android.motion.ui.widget.PageIndicator;

import java.lang.ref.WeakReference;

public class LandingPresenter implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final String TAG = SplashPresenter.class.getSimpleName();

    /**
     * Delay before the first tick queued by startCarousel and between each tick that nextPage
     * requeues.
     */
    private static final long PAGER_INTERVAL_MS = 5000L;
    /**
     * Number of logo taps that opens the environment switcher. The counter resets when it is
     * reached, so taps 7, 14 and 21 each open it.
     */
    private static final int SWITCHER_CLICK_THRESHOLD = 7;

    protected View root;

    /**
     * Bound to the main looper, so every posted tick runs on the UI thread, where the ViewPager
     * may be changed.
     */
    private Handler handler;
    private Runnable pagerRunnable;
    private PagerAdapter adapter;
    private ViewPager pager;
    private int lastPagerPosition;
    private int logoClickCount = 0;
    /**
     * Scroll state from the previous onPageScrollStateChanged call, needed to detect a drag
     * followed by settling.
     */
    private int previousState;
    private OnLandingClickListener listener;

/*
    Public methods
    ---------------------------------------------------------------------------------------------
*/

    public LandingPresenter(View root, FragmentManager fragmentManager) {
        this.root = root;
        handler = new Handler(Looper.getMainLooper());
        pagerRunnable = new LandingPresenter.PagerRunnable(this);
        adapter = new LandingPagerAdapter(getContext(), fragmentManager);
        // The root layout must contain pager, page_indicator, img_logo, txt_sign_up and
        // txt_sign_in, because the results are used without null checks.
        pager = (ViewPager) root.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
        PageIndicator pageIndicator = (PageIndicator) root.findViewById(R.id.page_indicator);
        pageIndicator.setViewPager(pager);
        // Seeded with the initial item so the first onPageSelected has something to compare
        // against; for example, starting at 0 and selecting 1 reports forward.
        lastPagerPosition = pager.getCurrentItem();
        // Without this resource flag the logo gets no listener, so onClick never sees img_logo.
        if (getContext().getResources().getBoolean(R.bool.environment_switch_enabled)) {
            root.findViewById(R.id.img_logo).setOnClickListener(this);
        }

        root.findViewById(R.id.txt_sign_up).setOnClickListener(this);
        root.findViewById(R.id.txt_sign_in).setOnClickListener(this);
    }

    /*
        Internel methods
        ---------------------------------------------------------------------------------------------
    */
    private Context getContext() {
        return root.getContext();
    }

    protected void stopPaging() {
        // Unlike stopCarousel, which only cancels the queued tick, this also clears the runnable
        // reference used by later posts.
        handler.removeCallbacks(pagerRunnable);
        pagerRunnable = null;
    }

    /**
     * Called by each PagerRunnable tick. It advances one page and then queues the next tick, which
     * makes paging a self-rescheduling loop.
     */
    protected void nextPage() {
        moveToNextPage();
        handler.postDelayed(pagerRunnable, PAGER_INTERVAL_MS);
    }

    public void moveToNextPage() {
        int pageCount = adapter.getCount();
        int currentPage = pager.getCurrentItem();
        // Paging stops on the last index instead of wrapping. With 5 pages, index 4 stops, while
        // index 2 moves to 3 with a smooth scroll.
        if (currentPage >= pageCount - 1) {
            stopPaging();
        } else {
            pager.setCurrentItem(++currentPage, true);
        }
    }

    public int getLandingScreensCount() {
        return pager.getAdapter().getCount();
    }

    public void stopCarousel() {
        // Keeps the runnable, so a later startCarousel can resume paging.
        handler.removeCallbacks(pagerRunnable);
    }

    public void startCarousel() {
        // Each call queues one more tick. Two calls without a stopCarousel in between leave two
        // self-rescheduling loops running.
        handler.postDelayed(pagerRunnable, PAGER_INTERVAL_MS);
    }

    public void setListener(OnLandingClickListener listener) {
        this.listener = listener;
    }
    /*
        onPageChangeListener overrides
        ---------------------------------------------------------------------------------------------
    */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (listener != null) {
            // Moving from 2 to 1 reports false. The stored position only changes inside this
            // branch, that is, while a listener is set.
            listener.pageSelected(position > lastPagerPosition);
            lastPagerPosition = position;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // setCurrentItem goes straight to settling without a drag, so the carousel's own moves
        // never trigger this; only a hand-moved pager stops paging.
        if (previousState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
            // the user flinged the page.
            stopPaging();
        }

        // Stored after the check so the next call compares against this state.
        previousState = state;
    }

    /*
        onClickListener overrides
        ---------------------------------------------------------------------------------------------
    */

    @Override
    public void onClick(View v) {
        if (listener != null) {
            switch (v.getId()) {
                case R.id.img_logo:
                    logoClickCount++;
                    // The seventh tap reaches the threshold, resets the count to zero and opens
                    // the dialog; the eighth tap counts as one again.
                    if (logoClickCount >= SWITCHER_CLICK_THRESHOLD) {
                        logoClickCount = 0;
                        listener.showEnvironmentSwitcherDialogue();
                    }
                    break;
                case R.id.txt_sign_in:
                    listener.signIn();
                    break;
                case R.id.txt_sign_up:
                    listener.signUp();
                    break;
            }
        }
    }

    /*
        Inner classes
        ---------------------------------------------------------------------------------------------
    */
    private static class LandingPagerAdapter extends FragmentPagerAdapter {
        /**
         * Layout for each page index, passed together with that index to
         * LandingPagerFragment.newInstance.
         */
        private static final int[] LANDING_PAGES = {
                R.layout.fragment_landing_page_1,
                R.layout.fragment_landing_page_2,
                R.layout.fragment_landing_page_3,
                R.layout.fragment_landing_page_4,
                R.layout.fragment_landing_page_5
        };

        private Context context;

        LandingPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            return LandingPagerFragment.newInstance(LANDING_PAGES[position], position);
        }

        @Override
        public int getCount() {
            // The count comes from the landing_carousel_pages integer resource, not from the
            // length of LANDING_PAGES.
            return context.getResources().getInteger(R.integer.landing_carousel_pages);
        }
    }

    private static class PagerRunnable implements Runnable {
        /**
         * Held weakly so a queued tick does not keep the presenter and its views reachable. Once
         * the presenter is collected, run does nothing and the loop ends.
         */
        private WeakReference<LandingPresenter> parentRef;

        PagerRunnable(LandingPresenter parent) {
            this.parentRef = new WeakReference<>(parent);
        }

        @Override
        public void run() {
            LandingPresenter parent = parentRef.get();
            if (parent != null) {
                parent.nextPage();
            }
        }
    }

    public interface OnLandingClickListener {
        void showEnvironmentSwitcherDialogue();
        void signUp();
        void signIn();
        void pageSelected(boolean forward);
    }
}
