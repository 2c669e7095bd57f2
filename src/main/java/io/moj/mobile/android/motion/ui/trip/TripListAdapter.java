/*
 * Turns a trip cursor into a flat RecyclerView list in which each calendar day's trips follow a
 * date header row. setTrips walks the cursor once and fills a SparseArray keyed by position, where
 * a null value marks a header and a Trip marks a trip row. getItemViewType, onBindViewHolder and
 * getItemCount all read that same array. A header shows the start date of the trip at the next
 * position. The trip click listener is handed to each trip row's presenter at bind time.
 */
package io.moj.mobile.android.motion.ui.trip;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.java.sdk.model.Trip;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.util.CursorUtils;

import org.joda.time.DateTime;

public class TripListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_DATE = 0;
    private static final int VIEW_TYPE_TRIP = 1;

    /**
     * setTrips fills keys 0 to size-1 with no gaps, so size() equals the item count and a null
     * from get(position) can only mean a header.
     */
    private final SparseArray<Trip> data = new SparseArray<>();

    private Context context;
    private TripLocationsPresenter.OnClickListener onTripClickListener;

    TripListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // A stored null marks a date header; any Trip marks a trip row.
        return data.get(position) == null ? VIEW_TYPE_DATE : VIEW_TYPE_TRIP;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case VIEW_TYPE_DATE:
                holder = new DateViewHolder(LayoutInflater.from(context).inflate(R.layout.item_trip_date, parent, false));
                break;
            case VIEW_TYPE_TRIP:
                holder = new TripViewHolder(LayoutInflater.from(context).inflate(R.layout.view_card_trip_history, parent, false));
                break;
            default:
                throw new IllegalStateException("Unknown viewType '" + viewType + "'");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_DATE:
                // a date header is always followed by the first trip of that day
                Trip trip = data.get(position + 1);
                // DateTime(long) uses the default time zone, matching the zone setTrips used to
                // group trips by day.
                DateTime tripDate = new DateTime(trip.getStartTimestamp());
                DateViewHolder dateViewHolder = (DateViewHolder) holder;
                dateViewHolder.getTitlePresenter().setDate(tripDate);
                break;
            case VIEW_TYPE_TRIP:
                TripViewHolder tripViewHolder = (TripViewHolder) holder;
                TripLocationsPresenter presenter = tripViewHolder.getTripPresenter();
                // Set on every bind because holders are recycled and may carry a presenter bound
                // to another trip.
                presenter.setOnClickListener(onTripClickListener);
                presenter.setTrip(data.get(position));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * For trips starting Mon 09:00, Mon 17:00 and Tue 08:00, it fills 0 header, 1 trip, 2 trip, 3
     * header, 4 trip, giving size 5. Each trip is compared only with the one before it, so one
     * header per day needs a cursor ordered by time. A null, closed or empty cursor leaves the
     * list empty.
     */
    public void setTrips(Cursor cursorTrips) {
        data.clear();
        int index = 0;
        DateTime lastDate = null;
        if (cursorTrips != null && !cursorTrips.isClosed() && cursorTrips.getCount() > 0) {
            if (cursorTrips.moveToFirst()) {
                do {
                    Trip trip = CursorUtils.tripFromCursor(cursorTrips, cursorTrips.getPosition());
                    // Rows that fail to convert are skipped without using an index or changing
                    // lastDate.
                    if (trip != null) {
                        DateTime date = new DateTime(trip.getStartTimestamp());
                        // The year is checked as well because day-of-year numbers repeat every
                        // year.
                        if (lastDate == null || date.getYear() != lastDate.getYear() || date.getDayOfYear() != lastDate.getDayOfYear()) {
                            data.put(index, null);
                            index++;
                        }
                        data.put(index, trip);
                        index++;
                        lastDate = date;
                    }
                } while (cursorTrips.moveToNext());
            }
        }
        // A full refresh: every row is rebound and no item animations run.
        notifyDataSetChanged();
    }

    void setOnTripClickClickListener(TripLocationsPresenter.OnClickListener listener) {
        this.onTripClickListener = listener;
        // Rebinds every row so visible trip rows pick up the new listener.
        notifyDataSetChanged();
    }

    /**
     * The title presenter is created once per holder and reused on every bind.
     */
    public static class DateViewHolder extends RecyclerView.ViewHolder {
        private TripTitlePresenter titlePresenter;

        DateViewHolder(View itemView) {
            super(itemView);
            titlePresenter = new TripTitlePresenter((TextView) itemView.findViewById(R.id.txt_date));
        }

        TripTitlePresenter getTitlePresenter() {
            return titlePresenter;
        }
    }

    /**
     * The locations presenter is created once per holder; the adapter sets its trip and listener
     * on each bind.
     */
    public static class TripViewHolder extends RecyclerView.ViewHolder {
        private TripLocationsPresenter tripPresenter;

        TripViewHolder(View itemView) {
            super(itemView);
            tripPresenter = new TripLocationsPresenter(itemView.findViewById(R.id.container_trip_locations));
        }

        TripLocationsPresenter getTripPresenter() {
            return tripPresenter;
        }
    }
}
