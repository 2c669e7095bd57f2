/*
 * Shows the details of a service bulletin. The bulletin travels in the arguments as Gson JSON, is
 * parsed back in onCreate, and onCreateView fills the header date and four fields once per view.
 * Fields with empty text are hidden, and the others are rendered as HTML.
 */
package io.moj.mobile.android.motion.ui.notification.detail;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.moj.java.sdk.model.values.ServiceBulletin;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.analytics.Screen;
import io.moj.mobile.android.motion.ui.shared.BaseToolbarFragment;
import io.moj.mobile.android.motion.util.ServiceBulletinUtils;

public class ServiceBulletinDetailFragment extends BaseToolbarFragment {

    private static final String BUNDLE_KEY_SERVICE_BULLETIN = "BUNDLE_KEY_SERVICE_BULLETIN";

    private ServiceBulletin bulletin;

    public static Bundle newArguments(ServiceBulletin bulletin) {

        Bundle bundle = new Bundle();
        // Serialised with Gson so the bulletin fits in the arguments bundle; fromBundle reverses
        // this with the same key.
        bundle.putString(BUNDLE_KEY_SERVICE_BULLETIN, App.getGson().toJson(bulletin, ServiceBulletin.class));
        return bundle;
    }

    public static ServiceBulletinDetailFragment newInstance(ServiceBulletin bulletin) {
        ServiceBulletinDetailFragment frag = new ServiceBulletinDetailFragment();

        Bundle data = newArguments(bulletin);
        frag.setArguments(data);

        return frag;
    }

    /**
     * The bundle must be non-null here, because getString is called on it directly.
     */
    public static ServiceBulletin fromBundle(Bundle bundle) {
        return App.getGson().fromJson(bundle.getString(BUNDLE_KEY_SERVICE_BULLETIN), ServiceBulletin.class);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView reads the bulletin without a null check, so the arguments must come from
        // newArguments.
        bulletin = fromBundle(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_detail_service_bulletin, container, false);

        // set title in header
        View titleContainer = root.findViewById(R.id.container_title);
        ((TextView) titleContainer.findViewById(R.id.txt_title)).setText(R.string.detail_service_bulletin_title);

        // set time/date header
        TextView dateTextView = (TextView) titleContainer.findViewById(R.id.txt_date);
        String notificationDate = ServiceBulletinUtils.getFormattedNotificationDate(getContext(), bulletin);

        // The header date is hidden when the utility returns nothing, instead of showing an empty
        // line.
        if (TextUtils.isEmpty(notificationDate)) {
            dateTextView.setVisibility(View.GONE);
        } else {
            dateTextView.setText(notificationDate);
            dateTextView.setVisibility(View.VISIBLE);
        }

        setField(root.findViewById(R.id.container_bulletin_number), R.id.txt_bulletin_number, bulletin.getBulletinNumber());
        setField(root.findViewById(R.id.container_issue_date), R.id.txt_issue_date, ServiceBulletinUtils.getFormattedIssueDate(getContext(), bulletin));
        setField(root.findViewById(R.id.container_component), R.id.txt_component, ServiceBulletinUtils.formatServiceBulletinComponentStringLong(bulletin.getComponent()));
        setField(root.findViewById(R.id.container_summary), R.id.txt_summary, bulletin.getSummary());

        return root;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.detail_service_bulletin_screen_title);
    }

    @Override
    public Screen getScreen() {
        return Screen.CAR_OVERVIEW_SERVICE_BULLETIN;
    }

    /**
     * Only hides empty fields and never sets VISIBLE, so a shown field keeps whatever visibility
     * the inflated layout gives it; this is enough because each view is filled once.
     */
    private void setField(View container, int textViewId, String text) {
        if (TextUtils.isEmpty(text)) {
            container.setVisibility(View.GONE);
        } else {
            ((TextView) container.findViewById(textViewId)).setText(Html.fromHtml(text));
        }
    }
}
