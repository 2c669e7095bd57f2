/*
 * A URLSpan that draws its text without an underline, optionally in a given color, and runs a
 * click listener instead of opening its placeholder URL. The static link helpers find the first
 * occurrence of a phrase in a Spannable, attach a new span over it and return that span, or log an
 * error and return null when the phrase is absent.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.annotation.SuppressLint;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import io.moj.java.sdk.logging.Log;

@SuppressLint("ParcelCreator")
public class NoUnderlineURLSpan extends URLSpan {
    private static final String TAG = NoUnderlineURLSpan.class.getSimpleName();

    private View.OnClickListener clickListener;
    private int color;

    protected NoUnderlineURLSpan(View.OnClickListener clickListener, int color) {
        super("#");
        this.clickListener = clickListener;
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        // A color of -1 keeps the color set by URLSpan's default drawing.
        if (color != -1) {
            ds.setColor(color);
        }
    }

    @Override
    public void onClick(View widget) {
        if (clickListener != null) {
            clickListener.onClick(widget);
        } else {
            super.onClick(widget);
        }
    }

    public static NoUnderlineURLSpan link(Spannable span, String linkedText, View.OnClickListener clickListener) {
        // Passes -1 so the link keeps the default link color.
        return link(span, linkedText, -1, clickListener);
    }

    public static NoUnderlineURLSpan link(Spannable span,
                                          String linkedText, int color,
                                          View.OnClickListener clickListener) {
        // Plain left-to-right search. On a mismatch, i steps back so the scan restarts one
        // character after the failed start, for example "aab" with "ab" matches at [1, 3).
        int matchCount = 0;
        for (int i = 0; i < span.length(); i++) {
            char c1 = span.charAt(i);
            char c2 = linkedText.charAt(matchCount);
            if (c1 == c2) {
                matchCount++;
                if (matchCount == linkedText.length()) {
                    NoUnderlineURLSpan urlSpan = new NoUnderlineURLSpan(clickListener, color);
                    // The range ends after the last matched character; EXCLUSIVE_INCLUSIVE makes
                    // text inserted at the end join the link.
                    span.setSpan(urlSpan, (i + 1) - matchCount, i + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    return urlSpan;
                }
            } else {
                i -= matchCount;
                matchCount = 0;
            }
        }

        Log.e(TAG, "Could not find any instances of '" + linkedText + "' to link");
        return null;
    }
}
