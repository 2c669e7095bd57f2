/*
 * Shows SOS contacts in a RecyclerView, one row per contact with its name and phone number, plus a
 * checkmark icon that appears only while a non-empty selection list is set. The adapter itself
 * handles every click. A row tap passes the contact to the listener's onSosContactClicked. An icon
 * tap or a long press asks the listener's onDeleteSelected for a new selection, which the adapter
 * stores and redraws. Each row's position is stored as a view tag during binding and read back in
 * the click handlers. The listener must be set before any click, since both handlers call it
 * directly.
 */
package io.moj.mobile.android.motion.ui.settings.sos;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.model.SosContact;

import java.util.ArrayList;
import java.util.List;

class SettingsSosListAdapter extends RecyclerView.Adapter<SettingsSosListAdapter.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {

    private List<SosContact> sosContactList = new ArrayList<>();
    private OnSosContactClickedListener listener;
    /**
     * When this is null or empty, every row hides its icon. When it is non-empty, each row shows a
     * checked or empty mark, decided by contains(), so SosContact equality decides membership.
     */
    private List<SosContact> listOfSelectedContacts = null;
    /**
     * Holds only the most recently inflated row and is overwritten each time a holder is created.
     */
    private View root;
    /**
     * Resolved from the theme's colorPrimary again each time a view holder is created.
     */
    private int primaryColorResourceId;

    interface OnSosContactClickedListener {

        void onSosContactClicked(SosContact sosContact);
        /**
         * Returns the complete new selection, which the adapter stores as given rather than
         * merging it.
         */
        List<SosContact> onDeleteSelected(SosContact sosContact);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        root = LayoutInflater.from(
                parent.getContext()).inflate(R.layout.item_setting_sos, parent, false);
        // All rows share this adapter as their listener; onClick tells the targets apart by view
        // id.
        root.findViewById(R.id.container_sos).setOnClickListener(this);
        root.findViewById(R.id.container_sos).setOnLongClickListener(this);
        root.findViewById(R.id.img_icon).setOnClickListener(this);
        TypedValue primaryColorValue = new TypedValue();
        // Passing true resolves references, so resourceId names the colour resource rather than
        // staying 0 for a referenced value.
        parent.getContext().getTheme().resolveAttribute(
                R.attr.colorPrimary, primaryColorValue, true);
        primaryColorResourceId = primaryColorValue.resourceId;
        return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        if (sosContactList != null) {
            Context context = holder.itemView.getContext();
            // The click handlers read this position to find the contact; a full rebind after
            // notifyDataSetChanged keeps it current.
            holder.itemView.setTag(R.id.tag_index, position);
            SosContact sosContact = sosContactList.get(position);
            holder.titleTextView.setText(sosContact.getName());
            holder.subtitleTextView.setVisibility(View.VISIBLE);
            holder.subtitleTextView.setText(sosContact.getPhoneNumber());
            // Example: with selection [A], row A shows a red connecting checkmark and row B a grey
            // empty one; with an empty selection neither row shows an icon.
            if (listOfSelectedContacts == null || listOfSelectedContacts.isEmpty()) {
                holder.imageView.setVisibility(View.GONE);
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                if (listOfSelectedContacts.contains(sosContact)) {
                    holder.imageView.setImageResource(R.drawable.ic_connecting_checkmark);
                    holder.imageView.setColorFilter(
                            ContextCompat.getColor(context, R.color.red));
                } else {
                    holder.imageView.setImageResource(R.drawable.ic_empty_checkmark);
                    holder.imageView.setColorFilter(
                            ContextCompat.getColor(context, R.color.cool_grey));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return sosContactList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView titleTextView;
        private TextView subtitleTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView) itemView.findViewById(R.id.img_icon);
            this.titleTextView = (TextView) itemView.findViewById(R.id.txt_title);
            this.subtitleTextView = (TextView) itemView.findViewById(R.id.txt_subtitle);
        }

    }

    @Override
    public void onClick(View v) {
        SosContact sosContact;
        // This depends on the clicked view's parent carrying the tag_index that onBindViewHolder
        // sets on the item view.
        int index = (Integer) ((View) v.getParent()).getTag(R.id.tag_index);
        sosContact = sosContactList.get(index);
        // Clicks on any other id fall through and do nothing.
        switch (v.getId()) {
            case R.id.img_icon:
                // The listener decides the new selection; the adapter only redraws with what comes
                // back.
                setupSelectedContacts(listener.onDeleteSelected(sosContact));
                break;
            case R.id.container_sos:
                listener.onSosContactClicked(sosContact);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        SosContact sosContact;
        int index = (Integer) ((View)v.getParent()).getTag(R.id.tag_index);
        sosContact  = sosContactList.get(index);
        // A long press has the same effect as tapping the icon.
        setupSelectedContacts(listener.onDeleteSelected(sosContact));
        // Returning true consumes the long press so no click follows.
        return true;
    }

    void populateContactList(List<SosContact> data) {
        // Stores the caller's list reference, so later changes to it show only after another
        // notify.
        sosContactList = data;
        this.notifyDataSetChanged();
    }

    void setupSelectedContacts(List<SosContact> listOfSelectedContacts) {
        // A full rebind makes every row's icon appear or disappear together when the selection
        // becomes empty or non-empty.
        this.listOfSelectedContacts = listOfSelectedContacts;
        this.notifyDataSetChanged();
    }

    public void setOnItemSelectedListener(OnSosContactClickedListener listener) {
        this.listener = listener;
    }
}
