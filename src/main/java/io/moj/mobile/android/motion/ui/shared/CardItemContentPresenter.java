/*
 * Drives a card item view made of an icon, a value text and a label text, found once under the
 * given root. Setters that take resource IDs resolve them through the root's context. A click on
 * the root is passed to the listener with a caller-chosen index, so one listener can serve several
 * presenters.
 */
package io.moj.mobile.android.motion.ui.shared;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;

public class CardItemContentPresenter implements View.OnClickListener {

    private View root;
    private ImageView iconImageView;
    private TextView valueTextView;
    private TextView labelTextView;
    private OnClickListener listener;
    private int clickIndex;

    public CardItemContentPresenter(View root) {
        this.root = root;
        iconImageView = (ImageView) root.findViewById(R.id.img_icon);
        valueTextView = (TextView) root.findViewById(R.id.txt_value);
        labelTextView = (TextView) root.findViewById(R.id.txt_label);
    }

    @Override
    public void onClick(View v) {
        if(listener != null) {
            listener.onClick(clickIndex);
        }
    }

    /**
     * The root becomes clickable only through this call; the index is stored and passed back on
     * each click. A null listener still takes the click but does nothing.
     */
    public void setOnClickListener(OnClickListener listener, int index) {
        clickIndex = index;
        this.listener = listener;
        root.setOnClickListener(this);
    }

    public void setValue(@StringRes int valueId) {
        setValue(getContext().getString(valueId));
    }

    public void setValue(String value) {
        valueTextView.setText(value);
    }

    /**
     * Takes a color resource ID and resolves it; setIconColor, by contrast, takes a ready color
     * value.
     */
    public void setValueColor(@ColorRes int colorId) {
        valueTextView.setTextColor(ContextCompat.getColor(getContext(), colorId));
    }

    public void setLabel(@StringRes int labelId) {
        setLabel(getContext().getString(labelId));
    }

    public void setLabel(String label) {
        labelTextView.setText(label);
    }

    public void setLabelColor(@ColorRes int colorId) {
        labelTextView.setTextColor(ContextCompat.getColor(getContext(), colorId));
    }

    public void setIcon(@DrawableRes int iconId) {
        iconImageView.setImageResource(iconId);
    }

    /**
     * Expects an actual color int, not a resource ID, and tints the icon with it.
     */
    public void setIconColor(int color) {
        iconImageView.setColorFilter(color);
    }

    public void setVisibility(int visibility) {
        root.setVisibility(visibility);
    }

    public Context getContext() {
        return root.getContext();
    }

    public interface OnClickListener {
        void onClick(int index);
    }
}
