/*
 * Static helpers for Android views: they convert dp and sp to pixels, hide and show the soft
 * keyboard, resolve a size against a MeasureSpec and measure a view's unconstrained height. Two
 * global layout listeners each remove themselves from the view tree observer on their first useful
 * callback. One asks again for the keyboard once the focused view has been laid out. The other
 * notifies a ListLayoutListener that a list has laid out.
 */
package io.moj.mobile.android.motion.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import java.lang.ref.WeakReference;

public class ViewUtils
{

    private ViewUtils()
    {
        // static utility class, not instantiable
    }

    public static float dpToPx(@NonNull Resources resources, float dip)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics());
    }

    public static float spToPx(@NonNull Resources resources, float sp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }

    /**
     * The view only supplies its context and window token, so any view attached to the target
     * window works; no hide flags are passed.
     */
    public static void closeSoftKeyboard(@NonNull View inputView)
    {
        InputMethodManager imm = (InputMethodManager) inputView.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(@NonNull View inputView)
    {
        inputView.requestFocus();
        InputMethodManager imm = (InputMethodManager) inputView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(inputView, 0);

        // Show it again once the view has been laid out
        KeyboardViewLayoutListener keyboardViewLayoutListener = new KeyboardViewLayoutListener(inputView);
        // The listener holds the view strongly and unregisters on its first callback, so each call
        // adds exactly one extra show request.
        inputView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardViewLayoutListener);
    }

    /**
     * EXACTLY forces the spec size, AT_MOST takes the smaller of spec and desired size, and
     * UNSPECIFIED or an unknown mode keeps the desired size. Example: desired 200 with AT_MOST 150
     * gives 150, with AT_MOST 300 gives 200, and with EXACTLY 300 gives 300.
     */
    public static int calcMeasureSize(int desiredSize, int measureSpec)
    {
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);

        int size;

        switch (specMode)
        {
            case View.MeasureSpec.UNSPECIFIED:
                /* Parent says we can be as big as we want. Just don't be larger
                   than max size imposed on ourselves.
                 */
                size = desiredSize;
                break;

            case View.MeasureSpec.AT_MOST:
                if (specSize > desiredSize)
                {
                    size = desiredSize;
                }
                else
                {
                    size = specSize;
                }
                break;

            case View.MeasureSpec.EXACTLY:
                size = specSize;
                break;

            default:
                size = desiredSize;
                break;
        }

        return size;
    }

    public static int getMeasuredHeight(View view)
    {
        // Both specs are UNSPECIFIED with size 0, so the height is the view's natural one with no
        // width limit; this overwrites the view's previous measured size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    @SuppressWarnings("deprecation")
    public static class ListViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        /**
         * Weak references stop this registration from keeping the list or callback alive; once
         * either is collected, the callback does nothing, removal included.
         */
        private final WeakReference<ListView> listViewWeakReference;
        private WeakReference<ViewUtils.ListLayoutListener> listLayoutListener;

        public ListViewLayoutListener(ListView listView, ListLayoutListener callbackListener)
        {
            listViewWeakReference = new WeakReference<>(listView);
            listLayoutListener = new WeakReference<>(callbackListener);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout()
        {
            ViewUtils.ListLayoutListener listener = listLayoutListener.get();
            ListView mapView = listViewWeakReference.get();
            if (mapView != null && listener != null)
            {
                // removeOnGlobalLayoutListener exists from API 16; older releases only have the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= 16)
                {
                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                else
                {
                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Removal comes first, so the callback fires once even if it triggers another
                // layout pass.
                listener.onListViewLayout();
            }
        }
    }


    public interface ListLayoutListener
    {
        void onListViewLayout();
    }

    static class KeyboardViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private final View view;

        private KeyboardViewLayoutListener(View view)
        {this.view = view;}

        @Override
        public void onGlobalLayout()
        {
            if (Build.VERSION.SDK_INT >= 16)
            {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            else
            {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            // Runs after self-removal, so the second show request happens once, on the laid-out
            // view.
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }
}
