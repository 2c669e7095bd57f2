/*
 * Shows a vehicle's full service schedule as one block of HTML text, looked up by VIN.
 * onActivityCreated starts a loader that selects the stored LocalServiceSchedule with a VIN equal
 * to the argument. setServiceSchedule then picks a heading by the schedule's default flag and
 * wraps the schedule in a FullServiceSchedule for buildContentData. That method renders each
 * schedule type's name, description and interval groups. Tasks from groups without an interval
 * title are gathered separately and appended last under an "other" heading.
 */
package io.moj.mobile.android.motion.ui.car_status.detail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.data.Selection;
import io.moj.mobile.android.motion.data.loader.EntityLoader;
import io.moj.mobile.android.motion.data.model.FullServiceSchedule;
import io.moj.mobile.android.motion.data.model.LocalServiceSchedule;
import io.moj.mobile.android.motion.ui.car_status.CarStatusBaseFragment;
import io.moj.mobile.android.motion.util.SanityUtils;
import io.moj.mobile.android.motion.util.ServiceScheduleUtils;

public class FullServiceScheduleFragment extends CarStatusBaseFragment {
    private static final String TAG = FullServiceScheduleFragment.class.getSimpleName();

    private static final String ARG_VEHICLE_ID = "ARG_VEHICLE_ID";
    private static final String ARG_VIN = "ARG_VIN";

    private static final int LOADER_ID_SERVICE_SCHEDULE = 0;

    private TextView contentTextView;

    private TextView serviceScheduleTitleTextView;

    /**
     * VIN read from the arguments in onCreate; it is the only value the loader selects on.
     */
    private String vin;

    public static Bundle newArguments(String vehicleId, String vin) {
        Bundle args = new Bundle();
        args.putString(ARG_VEHICLE_ID, vehicleId);
        args.putString(ARG_VIN, vin);
        return args;
    }

    public static FullServiceScheduleFragment newInstance(String vehicleId, String vin) {
        Bundle args = newArguments(vehicleId, vin);

        FullServiceScheduleFragment fragment = new FullServiceScheduleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vin = getArguments().getString(ARG_VIN);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_full_service_schedule, container, false);

        contentTextView = (TextView) view.findViewById(R.id.txt_content);
        serviceScheduleTitleTextView = (TextView) view.findViewById(R.id.txt_title);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader, so a configuration change reuses the existing loader and its last result
        // instead of querying again.
        getLoaderManager().initLoader(LOADER_ID_SERVICE_SCHEDULE, null, serviceScheduleLoaderCallbacks);
    }

    private LoaderManager.LoaderCallbacks<LocalServiceSchedule> serviceScheduleLoaderCallbacks = new LoaderManager.LoaderCallbacks<LocalServiceSchedule>() {
        @Override
        public Loader<LocalServiceSchedule> onCreateLoader(int id, Bundle args) {
            String vinOrEmpty = vin == null ? "" : vin;
            // The VIN is matched through a single equality selection, with the VIN string as its
            // one argument.
            return new EntityLoader<>(getContext(), LocalServiceSchedule.class, Selection.equals("VIN"), vinOrEmpty);
        }

        @Override
        public void onLoadFinished(Loader<LocalServiceSchedule> loader, LocalServiceSchedule serviceSchedule) {
            setServiceSchedule(serviceSchedule);
        }

        @Override
        public void onLoaderReset(Loader<LocalServiceSchedule> loader) {

        }
    };

    @Override
    public String getTitle() {
        return getString(R.string.car_status_title_service_schedule);
    }

    @Override
    public Screen getScreen() {
        return null;
    }

    /**
     * With a null schedule nothing is changed, so the title and content keep whatever text they
     * already held.
     */
    private void setServiceSchedule(LocalServiceSchedule serviceSchedule) {
        if (serviceSchedule != null) {
            String title;
            // The default flag chooses between two headings; any value that SanityUtils.isTrue
            // does not accept takes the non-default heading.
            if (SanityUtils.isTrue(serviceSchedule.getIsDefault())) {
                title = getContext().getString(R.string.car_status_view_service_schedule_default_title);
            } else {
                title = getContext().getString(R.string.car_status_view_service_schedule_title);
            }
            serviceScheduleTitleTextView.setText(title);

            FullServiceSchedule friendlySchedule = new FullServiceSchedule(serviceSchedule);
            // The built string is HTML, so its strong and br tags become bold text and line breaks
            // in the TextView.
            contentTextView.setText(Html.fromHtml(buildContentData(friendlySchedule)));
        }
    }

    /**
     * Bold line followed by a line break; the title is inserted as is, so any markup inside it is
     * interpreted too.
     */
    private String createTitleHtml(String title) {
        return "<strong>" + title + "</strong><br/>";
    }

    /**
     * Renders one task as a line prefixed with a bullet entity.
     */
    private String createTaskHtml(String data) {
        return "&#8226; " + data + "<br/>";
    }

    /**
     * Returns an empty string when the schedule or its type list is null. Example: a type "Engine"
     * with no description, a group titled "Every 5000" with tasks A and B, and a group with no
     * title holding task C. That gives bold Engine, two breaks, the bold interval title, bullet
     * lines A and B, one break, then the bold "other" heading and a bullet line for C.
     */
    private String buildContentData(FullServiceSchedule serviceSchedule) {
        StringBuilder taskBuilder = new StringBuilder();
        StringBuilder otherIntervalBuilder = new StringBuilder();

        if (serviceSchedule != null && serviceSchedule.getScheduleTypes() != null) {
            for (FullServiceSchedule.Type scheduleType : serviceSchedule.getScheduleTypes()) {
                // A type without a name adds no heading or description, but its interval groups
                // are still rendered below.
                if (scheduleType.getName() != null) {
                    taskBuilder.append(createTitleHtml(scheduleType.getName()));

                    if (scheduleType.getDescription() != null) {
                        taskBuilder.append(scheduleType.getDescription());

                        // Double line break
                        taskBuilder.append("<br/><br/>");
                    } else {
                        taskBuilder.append("<br/>");
                    }
                }

                if (scheduleType.getIntervalGroups() != null) {
                    for (FullServiceSchedule.IntervalGroup intervalGroup:  scheduleType.getIntervalGroups()) {
                        if (intervalGroup != null) {
                            // The title is derived from the group's intervals and events; a null
                            // title is what routes the group's tasks to the "other" section.
                            String title = ServiceScheduleUtils.getIntervalTitle(getContext(), App.getUnitConversionManager(), intervalGroup.getIntervals(), intervalGroup.getEvents());
                            if (title != null) {
                                taskBuilder.append(createTitleHtml(title));

                                // A non-null group's task list must itself be non-null.
                                for (int i = 0; i < intervalGroup.getTasks().size(); i++) {
                                    taskBuilder.append(createTaskHtml(intervalGroup.getTasks().get(i)));
                                }

                                // Line break
                                taskBuilder.append("<br/>");
                            } else {
                                // Tasks without intervals go to the end
                                for (int i = 0; i < intervalGroup.getTasks().size(); i++) {
                                    otherIntervalBuilder.append(createTaskHtml(intervalGroup.getTasks().get(i)));
                                }
                            }
                        }
                    }
                }
            }

            // The heading is added only when at least one untitled group had tasks. It is inserted
            // at the front so it comes before those tasks.
            if (otherIntervalBuilder.length() > 0) {
                String otherIntervalTitle = getContext().getString(R.string.car_status_interval_other);
                otherIntervalBuilder.insert(0, createTitleHtml(otherIntervalTitle));

                // Appended once after all types, so untitled tasks from every type end up together
                // at the very end.
                taskBuilder.append(otherIntervalBuilder);
            }
        }

        return taskBuilder.toString();
    }
}
