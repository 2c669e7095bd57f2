/*
 * Runs the app's account flows end to end under Robolectric. Each test gets a fresh Host in setUp
 * and seeds the cloud through Host.register and Host.http. It then launches activities, taps views
 * and waits with until(), which runs the host until a predicate holds on the current activity.
 * Results are checked on screen, in the Android AccountManager account and preferences, and in the
 * cloud itself: the grant, me and status helpers call the server named by the mojio.server system
 * property over HTTP. A test's account and cached data carry over between its own launches, which
 * is what the restart-based steps rely on.
 */
package io.moj.mobile.android.motion.jobs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import okhttp3.mockwebserver.MockResponse;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import io.moj.java.sdk.model.Vehicle;
import io.moj.mobile.android.motion.App;
import io.moj.mobile.android.motion.R;
import io.moj.mobile.android.motion.data.ContentUri;
import io.moj.mobile.android.motion.data.Preference;
import io.moj.mobile.android.motion.host.Host;
import io.moj.mobile.android.motion.ui.home.HomeActivity;
import io.moj.mobile.android.motion.ui.home.HomeFragment;
import io.moj.mobile.android.motion.ui.home.HomeNoCarFragment;
import io.moj.mobile.android.motion.ui.home.VehicleSelectorFragment;
import io.moj.mobile.android.motion.ui.login.CountryCodeDialogFragment;
import io.moj.mobile.android.motion.ui.login.EnvironmentSwitchDialogFragment;
import io.moj.mobile.android.motion.ui.login.LoginActivity;
import io.moj.mobile.android.motion.ui.login.SignInFragment;
import io.moj.mobile.android.motion.ui.login.SignUpFragment;
import io.moj.mobile.android.motion.ui.phone.AddUpdatePhoneActivity;
import io.moj.mobile.android.motion.ui.reset_password.ResetPasswordActivity;
import io.moj.mobile.android.motion.ui.settings.SettingsActivity;
import io.moj.mobile.android.motion.ui.shared.AlertDialogFragment;
import io.moj.mobile.android.motion.ui.shared.DownForMaintenanceFragment;
import io.moj.mobile.android.motion.ui.shared.TermsActivity;
import io.moj.mobile.android.motion.ui.sms.SmsVerificationActivity;
import io.moj.mobile.android.motion.ui.splash.ResetPasswordSplashActivity;
import io.moj.mobile.android.motion.ui.splash.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Start-up, sign-up and sign-in, passwords, phone verification, session and logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Every account used with signInByEmail, grant without a password of its own, or me must be
     * registered with this password, since those helpers always send it.
     */
    private static final String PW = "secret123";
    /** What a device in a car reports: where it is (GPS fix) and when it last reported. */
    private static final String LOCATED = "\"LastContactTime\":\"2024-05-03T11:00:00.000Z\","
            + "\"Location\":{\"Lat\":43.65,\"Lng\":-79.38,\"Status\":[\"LOCKED\"]}";
    /**
     * The application context, used for AccountManager, string resources and preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Recreated before each test by setUp; the helpers all drive the activities of this one host.
     */
    private Host host;

    // Signed in with a verified phone, the start syncs the user's data and opens home in the mode the vehicles call for.
    @Test
    public void startSyncsAndOpensHomeByVehicles() throws Exception {
        // A phone number is given so that Host.signIn can sign in by phone.
        Host.register("acct-s1@example.com", PW, "14165550811");
        // The vehicle is created with only a name and no location; id() pulls its Id out of the
        // JSON reply.
        String van = id(Host.http("POST", "/host/vehicles?owner=acct-s1@example.com", "{\"Name\":\"Van\"}"));
        Activity home = host.signIn("14165550811", PW);
        // With a vehicle that has no location yet, home opens on the vehicle selector.
        assertTrue(content(home) instanceof VehicleSelectorFragment);
        // Signing in by phone stores that phone in the account's user data; signInByEmail checks
        // the opposite case.
        assertEquals("14165550811", AccountManager.get(app).getUserData(account(), "KEY_LOGIN_PHONE_NUMBER"));
        // The sync has written the vehicles into the local content store, which is what the
        // offline start later reads.
        List<Vehicle> cached = App.getDataManager().withContext(app).query(ContentUri.forEntity(Vehicle.class), Vehicle.class).list();
        assertEquals("Van", cached.get(0).getName());

        // The PUT gives the van a location and a last contact, which is what makes the next start
        // open the full home screen.
        Host.http("PUT", "/host/vehicles/" + van, "{" + LOCATED + "}");
        // Started again from the launcher, the app now picks HomeFragment, titled with the
        // vehicle's name.
        home = restart(a -> a instanceof HomeActivity);
        assertTrue(content(home) instanceof HomeFragment);
        assertEquals("Van", home.getTitle().toString());
    }

    // When the cloud can't be reached, the start goes on from the cached vehicle and device.
    @Test
    public void startContinuesOfflineFromCache() throws Exception {
        Host.register("acct-s2@example.com", PW, "14165550812");
        // carOf creates the device and returns its vehicle's id, which is then named and located.
        Host.http("PUT", "/host/vehicles/" + carOf("acct-s2@example.com", "356938035643809"),
                "{\"Name\":\"Coupe\"," + LOCATED + "}");
        // The sign-in runs online, so the vehicle and device are cached before the cloud goes
        // away.
        host.signIn("14165550812", PW);
        // Closing the resource brings the cloud back even when an assertion inside fails, so later
        // steps aren't left offline.
        try (AutoCloseable offline = Host.offline()) {
            Activity home = restart(a -> a instanceof HomeActivity);
            assertTrue(content(home) instanceof HomeFragment);
            assertEquals("Coupe", home.getTitle().toString());
        }
    }

    // Offline with nothing cached, the start asks to retry (or log out); retry works once the cloud is back.
    @Test
    public void offlineWithoutCacheOffersRetry() throws Exception {
        Host.register("acct-s2b@example.com", PW, "14165550813");
        host.signIn("14165550813", PW);
        Activity splash;
        try (AutoCloseable offline = Host.offline()) {
            // With nothing cached, the offline start ends on an alert instead of home.
            splash = restart(a -> alert(a) != null);
        }
        List<String> texts = Host.texts(alert(splash).getDialog());
        assertTrue(texts.contains(app.getString(R.string.dialog_message_network_error)));
        assertTrue(texts.contains(app.getString(R.string.settings_account_logout)));
        // The try block has closed, so the cloud is reachable again; the retry syncs, and a user
        // with no vehicles lands on HomeNoCarFragment.
        press(alert(splash), DialogInterface.BUTTON_POSITIVE);
        assertTrue(content(until(a -> a instanceof HomeActivity)) instanceof HomeNoCarFragment);
    }

    // The landing carousel moves on by itself every 5 s until the user swipes; its buttons open sign-in and sign-up.
    @Test
    public void landingCarousel() throws Exception {
        Activity landing = landing();
        ViewPager pager = (ViewPager) landing.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        // Five seconds of main-looper time is one automatic step, from page 0 to page 1.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
        pager.beginFakeDrag();
        // Dragging left by 70% of the pager's width moves it on by a swipe, as a finger would.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        int swiped = pager.getCurrentItem();
        // Fifteen seconds would be three automatic steps; an unchanged page shows the swipe
        // stopped them.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(swiped, pager.getCurrentItem());
        landing.findViewById(R.id.txt_sign_up).performClick();
        assertTrue(content(until(a -> content(a) instanceof SignUpFragment)) instanceof SignUpFragment);
        // Back from sign-up returns to the landing screen, whose sign-in link until() waits for
        // before it is tapped.
        landing.onBackPressed();
        until(a -> a.findViewById(R.id.txt_sign_in) != null).findViewById(R.id.txt_sign_in).performClick();
        assertTrue(content(until(a -> content(a) instanceof SignInFragment)) instanceof SignInFragment);
    }

    // Seven taps on the logo offer the environments; cancel keeps the current one, "switch" restarts on the chosen one.
    @Test
    public void switchEnvironment() throws Exception {
        Activity landing = landing();
        // The API URL is recorded so the cancel can be shown to leave it unchanged.
        String before = App.getMojioClient().getEnvironment().getApiUrl();
        DialogFragment dialog = environments(landing);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Gives the cancel time to take effect before the URL is read again.
        host.run(300);
        assertEquals(before, App.getMojioClient().getEnvironment().getApiUrl());
        dialog = environments(landing);
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // Picks the list's second entry; the switch then stores STAGING as the environment.
        list.performItemClick(list, 1, 1);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The switch restarts the login screen, so the new one must be a different instance from
        // landing.
        Activity restarted = until(a -> a instanceof LoginActivity && a != landing);
        assertEquals("STAGING", Preference.ENVIRONMENT.getValue(app));
        assertTrue(App.getMojioClient().getEnvironment().getApiUrl(), App.getMojioClient().getEnvironment().getApiUrl().contains("staging"));
        assertNotNull(restarted.findViewById(R.id.txt_sign_up));
    }

    // Sign up with a picked country code, accepting the terms after reading them; the new user lands on an empty home.
    @Test
    public void signUpWithCountryCodeAndTerms() throws Exception {
        Activity login = signUpForm();
        login.findViewById(R.id.edit_phone).findViewById(R.id.txt_country_code).performClick();
        host.run(500);
        CountryCodeDialogFragment picker = dialog(login, CountryCodeDialogFragment.class);
        ListView countries = (ListView) picker.getDialog().findViewById(R.id.list);
        // There is no break: every row whose text holds 'GB' is clicked, so the last such row is
        // the one picked.
        for (int i = 0; i < countries.getCount(); i++) {
            Object country = countries.getItemAtPosition(i);
            if (country != null && country.toString().contains("'GB'")) {
                countries.performItemClick(countries, i, i);
            }
        }
        host.run(300);
        // The chosen country's dialling code now shows on the form.
        assertTrue(Host.texts(login).contains("+44"));
        Host.type(login.findViewById(R.id.edit_phone), "7700 900123");
        Host.type(login.findViewById(R.id.edit_email), "acct-l3@example.com");
        Host.type(login.findViewById(R.id.edit_password), PW);
        // With the terms not yet accepted, sign-up stays disabled even with all fields filled.
        assertFalse(login.findViewById(R.id.btn_sign_up).isEnabled());

        login.findViewById(R.id.check_tos).performClick();
        Activity terms = until(a -> a instanceof TermsActivity);
        terms.findViewById(R.id.btn_accept).performClick();
        // Accept is ignored until the terms have been scrolled, so the terms screen is still on
        // top.
        assertTrue(host.run(300) instanceof TermsActivity);
        terms.findViewById(R.id.webview).scrollTo(0, 200);
        terms.findViewById(R.id.btn_accept).performClick();
        until(a -> a == login);
        assertTrue(((android.widget.CheckBox) login.findViewById(R.id.check_tos)).isChecked());
        TextView tos = login.findViewById(R.id.txt_tos); // its link shows the accepted terms again; turned, then back
        ((Spanned) tos.getText()).getSpans(0, tos.length(), ClickableSpan.class)[0].onClick(tos);
        until(a -> a instanceof TermsActivity);
        // The terms screen is recreated, as on a configuration change, before going back, to check
        // that the ticked box survives the round trip.
        host.recreate().onBackPressed();
        until(a -> a == login);
        assertTrue(((android.widget.CheckBox) login.findViewById(R.id.check_tos)).isChecked());

        login.findViewById(R.id.btn_sign_up).performClick();
        Activity sms = until(a -> a instanceof SmsVerificationActivity);
        // The SMS screen shows the number with the picked country code.
        assertTrue(String.join("|", Host.texts(sms)).contains("+44"));
        // The PIN is looked up by the full number, country code included, which is how the phone
        // was registered.
        Host.typePin(sms, Host.pin("447700900123"));
        assertTrue(content(until(a -> a instanceof HomeActivity)) instanceof HomeNoCarFragment);
        // The cloud now grants a token for the new account with its password.
        assertTrue(grant("acct-l3@example.com", PW));
        assertEquals("acct-l3@example.com", account().name);
    }

    // Fields are checked before sending, the cloud's refusals show on their field, declining the terms unticks the box.
    @Test
    public void signUpChecksFieldsTermsAndCloudErrors() throws Exception {
        // Registered first, so that a sign-up with the same address meets the cloud's "e-mail
        // exists" error.
        Host.register("acct-l3b@example.com", PW, "14165550814");
        Activity login = signUpForm();
        login.findViewById(R.id.check_tos).performClick();
        Activity terms = until(a -> a instanceof TermsActivity);
        terms.findViewById(R.id.btn_decline).performClick();
        host.run(300);
        // Declining asks for confirmation; confirming it returns to the form with the box
        // unticked.
        press(alert(terms), DialogInterface.BUTTON_POSITIVE);
        until(a -> a == login);
        assertFalse(((android.widget.CheckBox) login.findViewById(R.id.check_tos)).isChecked());
        login.findViewById(R.id.check_tos).performClick();
        terms = until(a -> a instanceof TermsActivity);
        terms.findViewById(R.id.webview).scrollTo(0, 200);
        terms.findViewById(R.id.btn_accept).performClick();
        until(a -> a == login);

        Host.type(login.findViewById(R.id.edit_phone), "41655");
        Host.type(login.findViewById(R.id.edit_email), "acct-l3b@example");
        Host.type(login.findViewById(R.id.edit_password), "abc");
        login.findViewById(R.id.btn_sign_up).performClick();
        // All three field errors show within 300 ms, without waiting on the cloud.
        assertShows(host.run(300), R.string.sign_up_error_short_phone, R.string.sign_up_error_invalid_email,
                R.string.sign_up_error_invalid_password);
        Host.type(login.findViewById(R.id.edit_phone), "4165550815");
        Host.type(login.findViewById(R.id.edit_email), "acct-l3b@example.com");
        Host.type(login.findViewById(R.id.edit_password), PW);
        login.findViewById(R.id.btn_sign_up).performClick();
        // The second attempt passes the local checks and is refused by the cloud for the taken
        // e-mail.
        assertShows(until(a -> Host.texts(a).contains(app.getString(R.string.reg_error_email_exists))), R.string.reg_error_email_exists);
        Host.type(login.findViewById(R.id.edit_email), "acct-l3c@example.com");
        Host.type(login.findViewById(R.id.edit_password), "short7");
        login.findViewById(R.id.btn_sign_up).performClick();
        // This password passes the form's check, but the cloud refuses its length.
        assertShows(until(a -> Host.texts(a).contains(app.getString(R.string.reg_error_password_length_error_message))),
                R.string.reg_error_password_length_error_message);
        // No account was made with the refused password.
        assertFalse(grant("acct-l3c@example.com", "short7"));
    }

    // If the cloud goes down for maintenance between making the account and signing in to it, the
    // maintenance screen stays and the app doesn't go on as signed in.
    @Test
    public void signUpThenLoginDownShowsMaintenance() throws Exception {
        Activity login = signUpForm();
        login.findViewById(R.id.check_tos).performClick();
        Activity terms = until(a -> a instanceof TermsActivity);
        terms.findViewById(R.id.webview).scrollTo(0, 200);
        terms.findViewById(R.id.btn_accept).performClick();
        until(a -> a == login);
        Host.type(login.findViewById(R.id.edit_phone), "4165550820");
        Host.type(login.findViewById(R.id.edit_email), "acct-l3d@example.com");
        Host.type(login.findViewById(R.id.edit_password), PW);
        // Only requests whose path starts with /oauth2/token get 503, so the account can be
        // created while the sign-in that follows fails.
        try (AutoCloseable down = Host.proxy(r -> r.getPath().startsWith("/oauth2/token") ? new MockResponse().setResponseCode(503) : null)) {
            login.findViewById(R.id.btn_sign_up).performClick();
            // The maintenance fragment replaces the form's content on the same login activity.
            assertSame(login, until(a -> content(a) instanceof DownForMaintenanceFragment));
        }
        // The account exists in the cloud but not on the phone: sign-up finished, sign-in did not.
        assertNull(account());
        assertTrue(grant("acct-l3d@example.com", PW));
    }

    // Sign in by e-mail after switching the form from phone (the phone way is Host.signIn, used by the start tests and others).
    @Test
    public void signInByEmail() throws Exception {
        Host.register("acct-l5@example.com", PW, "14165550816");
        Activity login = signInForm();
        // The toggle is a link inside text, so it is tapped at the link's position rather than
        // with performClick.
        clickLink((TextView) login.findViewById(R.id.txt_toggle));
        host.run(1000);
        assertTrue(login.findViewById(R.id.edit_email).isShown());
        assertFalse(login.findViewById(R.id.edit_phone).isShown());
        Host.type(login.findViewById(R.id.edit_email), "acct-l5@example.com");
        // A wrong password is refused by the cloud, and its error shows on the form.
        Host.type(login.findViewById(R.id.edit_password), "wrong-one");
        login.findViewById(R.id.btn_sign_in).performClick();
        assertShows(until(a -> Host.texts(a).contains(app.getString(R.string.sign_in_error_email))), R.string.sign_in_error_email);
        Host.type(login.findViewById(R.id.edit_password), PW);
        login.findViewById(R.id.btn_sign_in).performClick();
        Activity sms = until(a -> a instanceof SmsVerificationActivity);
        Host.typePin(sms, Host.pin("14165550816"));
        until(a -> a instanceof HomeActivity);
        // An e-mail sign-in leaves no login phone in the account's user data.
        assertNull(AccountManager.get(app).getUserData(account(), "KEY_LOGIN_PHONE_NUMBER"));
    }

    // A bad phone number or a short password is refused before anything is sent.
    @Test
    public void signInChecksPhoneAndPassword() throws Exception {
        Activity login = signInForm();
        // The number holds a character no phone number has, and the password is too short; both
        // are refused before sending.
        Host.type(login.findViewById(R.id.edit_phone), "12#4");
        Host.type(login.findViewById(R.id.edit_password), "abc");
        login.findViewById(R.id.btn_sign_in).performClick();
        assertShows(host.run(500), R.string.sign_up_error_invalid_phone, R.string.sign_up_error_invalid_password);
        // Nothing was sent, so no account was added.
        assertNull(account());
    }

    // "forgot password" sends a reset link to the e-mail; unknown or malformed addresses are refused on the field.
    @Test
    public void forgotPassword() throws Exception {
        Host.register("acct-l6@example.com", PW, "14165550817");
        Activity login = signInForm();
        clickLink((TextView) login.findViewById(R.id.txt_forgot_password));
        // The request button stays disabled while the e-mail field is empty.
        assertFalse(until(a -> a.findViewById(R.id.btn_request_code) != null).findViewById(R.id.btn_request_code).isEnabled());
        Host.type(login.findViewById(R.id.edit_email), "acct-l6@example");
        login.findViewById(R.id.btn_request_code).performClick();
        // A malformed address is refused locally; an unknown but well-formed one goes to the cloud
        // and is refused there.
        assertShows(host.run(300), R.string.sign_up_error_invalid_email);
        Host.type(login.findViewById(R.id.edit_email), "nobody-l6@example.com");
        login.findViewById(R.id.btn_request_code).performClick();
        assertShows(until(a -> Host.texts(a).contains(app.getString(R.string.reg_error_no_user_found_by_identifier))),
                R.string.reg_error_no_user_found_by_identifier);
        Host.type(login.findViewById(R.id.edit_email), "acct-l6@example.com");
        login.findViewById(R.id.btn_request_code).performClick();
        until(a -> alert(a) != null);
        assertTrue(Host.texts(alert(login).getDialog()).contains(
                app.getString(R.string.forgot_password_dialog_reset_password_email, "acct-l6@example.com")));
        // The cloud's mail for the address carries a reset token.
        assertTrue(Host.http("GET", "/host/mail?to=acct-l6@example.com", null).contains("ResetToken"));
        press(alert(login), DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog starts a new login screen, not the one the request came from.
        Activity again = until(a -> a instanceof LoginActivity && a != login);
        assertNotNull(again.findViewById(R.id.txt_sign_in));
    }

    // The e-mailed link opens the app's reset screen; the new password is set and signs the user in.
    @Test
    public void resetPasswordFromEmailedLink() throws Exception {
        Host.register("acct-l7@example.com", PW, "14165550818");
        // The link is asked for as a browser would ask, outside the app.
        requestReset("acct-l7@example.com");
        Activity reset = openLink(mailedLink("acct-l7@example.com"));
        assertFalse(reset.findViewById(R.id.btn_set_password).isEnabled());
        Host.type(reset.findViewById(R.id.edit_password), "newsecret9");
        reset.findViewById(R.id.btn_set_password).performClick();
        Activity sms = until(a -> a instanceof SmsVerificationActivity);
        Host.typePin(sms, Host.pin("14165550818"));
        until(a -> a instanceof HomeActivity);
        // Only the new password gives a token now; the old one is refused.
        assertTrue(grant("acct-l7@example.com", "newsecret9"));
        assertFalse(grant("acct-l7@example.com", PW));
    }

    // A used link shows its error on the field; an unknown link offers to resend one, which the cloud mails.
    @Test
    public void resetLinkUsedOrInvalid() throws Exception {
        Host.register("acct-l7b@example.com", PW, "14165550819");
        requestReset("acct-l7b@example.com");
        String link = mailedLink("acct-l7b@example.com");
        // The token is spent directly on the cloud before the app uses the link, so the app's
        // attempt finds it used.
        Host.http("POST", "/account/reset-password", "{\"ResetToken\":\"" + Uri.parse(link).getQueryParameter("ResetToken")
                + "\",\"Password\":\"other1234\",\"ConfirmPassword\":\"other1234\"}");
        Activity reset = openLink(link);
        Host.type(reset.findViewById(R.id.edit_password), "newsecret9");
        reset.findViewById(R.id.btn_set_password).performClick();
        assertShows(until(a -> Host.texts(a).contains(app.getString(R.string.reg_error_token_used))), R.string.reg_error_token_used);

        // A token the cloud never issued is refused with the expired-link dialog rather than a
        // field error.
        reset = openLink(link.replaceAll("ResetToken=[^&]*", "ResetToken=bogus"));
        Host.type(reset.findViewById(R.id.edit_password), "newsecret9");
        reset.findViewById(R.id.btn_set_password).performClick();
        Activity shown = until(a -> alert(a) != null);
        assertTrue(Host.texts(alert(shown).getDialog()).contains(app.getString(R.string.reset_password_expired_title)));
        press(alert(shown), DialogInterface.BUTTON_POSITIVE);
        host.run(1000);
        // A different last link shows the resend mailed a new one.
        assertNotEquals(link, mailedLink("acct-l7b@example.com"));
        // The password set directly with the used token is still the one in force.
        assertTrue(grant("acct-l7b@example.com", "other1234"));
    }

    // A user without a phone adds one, changes it from the SMS screen and verifies the new one by its PIN.
    @Test
    public void addAndUpdatePhoneThenVerify() throws Exception {
        // An empty phone makes sign-in land on the add-phone screen instead of the SMS one.
        Host.register("acct-p1@example.com", PW, "");
        Activity phone = signInByEmail("acct-p1@example.com");
        assertTrue(phone instanceof AddUpdatePhoneActivity);
        assertFalse(phone.findViewById(R.id.btn_add_update).isEnabled());
        Host.type(phone.findViewById(R.id.edit_phone), "416");
        phone.findViewById(R.id.btn_add_update).performClick();
        // Three digits are refused as too short.
        assertShows(host.run(300), R.string.sign_up_error_short_phone);
        Host.type(phone.findViewById(R.id.edit_phone), "416 555 0861");
        phone.findViewById(R.id.btn_add_update).performClick();
        Activity sms = until(a -> a instanceof SmsVerificationActivity);
        sms.findViewById(R.id.txt_update).performClick();
        // The update opens a second phone screen, distinct from the first.
        Activity update = until(a -> a instanceof AddUpdatePhoneActivity && a != phone);
        assertShows(update, R.string.add_update_phone_update_phone);
        Host.type(update.findViewById(R.id.edit_phone), "4165550862");
        update.findViewById(R.id.btn_add_update).performClick();
        // Waits for the SMS screen to show the new number in its formatted form.
        until(a -> a == sms && String.join("|", Host.texts(a)).contains("416-555-0862"));
        Host.typePin(sms, Host.pin("14165550862"));
        assertTrue(content(until(a -> a instanceof HomeActivity)) instanceof HomeNoCarFragment);
        host.run(1000);
        String me = me("acct-p1@example.com");
        // The cloud holds only the new number, verified; the first one is gone.
        assertTrue(me, me.contains("\"PhoneNumber\":\"14165550862\",\"Verified\":true"));
        assertFalse(me, me.contains("14165550861"));
    }

    // A wrong PIN is refused under the field; "resend" texts a new PIN, which verifies the phone.
    @Test
    public void wrongPinThenResend() throws Exception {
        Host.register("acct-p2@example.com", PW, "14165550863");
        Activity login = signInForm();
        Host.type(login.findViewById(R.id.edit_phone), "4165550863");
        Host.type(login.findViewById(R.id.edit_password), PW);
        login.findViewById(R.id.btn_sign_in).performClick();
        Activity sms = until(a -> a instanceof SmsVerificationActivity);
        String first = Host.pin("14165550863");
        // Types a PIN sure to differ from the real one: if the real PIN is 1111 it types 2222,
        // otherwise 1111.
        Host.typePin(sms, first.equals("1111") ? "2222" : "1111");
        assertShows(until(a -> Host.texts(a).contains(app.getString(R.string.sms_verification_error_invalid_code))),
                R.string.sms_verification_error_invalid_code);
        sms.findViewById(R.id.txt_resend).performClick();
        assertShows(until(a -> Host.texts(a).contains(app.getString(R.string.sms_verification_resend_confirmation))),
                R.string.sms_verification_resend_confirmation);
        // The PIN is read again after the resend, so the new one is typed.
        Host.typePin(sms, Host.pin("14165550863"));
        until(a -> a instanceof HomeActivity);
        assertTrue(me("acct-p2@example.com").contains("\"PhoneNumber\":\"14165550863\",\"Verified\":true"));
    }

    // The session's token lives in the Android account; when the cloud stops taking it, the account's authenticator refreshes it.
    @Test
    public void sessionTokenKeptInAccountAndRefreshed() throws Exception {
        Host.register("acct-k1@example.com", PW, "14165550864");
        host.signIn("14165550864", PW);
        Account account = account();
        assertEquals("acct-k1@example.com", account.name);
        // The token is read from the account without refreshing it.
        String token = token(account);
        assertEquals(200, status(token));
        // The cloud stops taking the current access token, but a refresh still works.
        Host.http("POST", "/host/tokens/expire?owner=acct-k1@example.com", null);
        assertEquals(401, status(token));
        // The start meets the refused token, and the authenticator gets a new one.
        Activity home = restart(a -> a instanceof HomeActivity);
        assertTrue(content(home) instanceof HomeNoCarFragment);
        // The account now holds a different token, and the cloud takes it.
        assertNotEquals(token, token(account));
        assertEquals(200, status(token(account)));
    }

    // Once the token can't be refreshed any more, the user is sent back to sign in and the account is gone
    // (here after the app was started again from its launcher, which clears its task).
    @Test
    public void expiredSessionReturnsToSignIn() throws Exception {
        Host.register("acct-k2@example.com", PW, "14165550865");
        host.signIn("14165550865", PW);
        Activity home = restart(a -> a instanceof HomeActivity);
        // With refresh=true the refresh is also refused, so no new token can be got.
        Host.http("POST", "/host/tokens/expire?owner=acct-k2@example.com&refresh=true", null);
        // The top activity goes through pause, stop, restart and resume, as when the user comes
        // back to it.
        host.activities.get(host.activities.size() - 1).pause().stop().restart().resume();
        Activity landing = until(a -> a instanceof LoginActivity);
        assertNotNull(landing.findViewById(R.id.txt_sign_in));
        assertNull(account());
        // The earlier home screen is finishing, so it doesn't stay under the sign-in screen.
        assertTrue(home.isFinishing());
    }

    // Log out from the account settings (after a cancel that keeps the session); the account and the device's push transport go.
    @Test
    public void logOutFromSettings() throws Exception {
        Host.register("acct-k3@example.com", PW, "14165550866");
        Activity home = host.signIn("14165550866", PW);
        // Signing in registers the phone for push with the cloud.
        assertTrue(Host.http("GET", "/host/observers?owner=acct-k3@example.com", null).contains("DeviceRegistrationId"));
        home.findViewById(R.id.container_account).performClick();
        Activity settings = until(a -> a instanceof SettingsActivity);
        settings.findViewById(R.id.container_logout).performClick();
        host.run(300);
        assertTrue(Host.texts(alert(settings).getDialog()).contains(app.getString(R.string.settings_account_dialog_title_logout)));
        // Cancelling leaves the account in place.
        press(alert(settings), DialogInterface.BUTTON_NEGATIVE);
        host.run(300);
        assertNotNull(account());
        settings.findViewById(R.id.container_logout).performClick();
        host.run(300);
        press(alert(settings), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(until(a -> a instanceof LoginActivity).findViewById(R.id.txt_sign_in));
        assertNull(account());
        // Logging out also clears the stored primary user.
        assertNull(Preference.PRIMARY_USER.getValue(app));
        // The push registration is removed from the cloud as well.
        assertFalse(Host.http("GET", "/host/observers?owner=acct-k3@example.com", null).contains("DeviceRegistrationId"));
    }

    // The close button on the phone screen and on the SMS screen logs out too.
    @Test
    public void closeOnPhoneAndSmsScreensLogsOut() throws Exception {
        Host.register("acct-k3b@example.com", PW, "");
        Activity phone = signInByEmail("acct-k3b@example.com");
        // Closing the add-phone screen logs out, with no confirmation step.
        phone.findViewById(R.id.btn_close).performClick();
        assertNotNull(until(a -> a instanceof LoginActivity).findViewById(R.id.txt_sign_in));
        assertNull(account());
        phone = signInByEmail("acct-k3b@example.com");
        Host.type(phone.findViewById(R.id.edit_phone), "4165550867");
        phone.findViewById(R.id.btn_add_update).performClick();
        Activity sms = until(a -> a instanceof SmsVerificationActivity);
        // Closing the SMS screen logs out the same way.
        sms.findViewById(R.id.btn_close).performClick();
        assertNotNull(until(a -> a instanceof LoginActivity).findViewById(R.id.txt_sign_in));
        assertNull(account());
    }

    // ---- steps

    @Before
    public void setUp() throws Exception {
        // A new Host for each test, so no activities carry over from an earlier test.
        host = new Host();
    }

    private Activity landing() throws Exception {
        host.launch(SplashActivity.class, SplashActivity.newIntent(app));
        // The landing screen is the first activity showing the sign-in link.
        return until(a -> a.findViewById(R.id.txt_sign_in) != null);
    }

    private Activity signInForm() throws Exception {
        landing().findViewById(R.id.txt_sign_in).performClick();
        return until(a -> a.findViewById(R.id.btn_sign_in) != null);
    }

    private Activity signUpForm() throws Exception {
        landing().findViewById(R.id.txt_sign_up).performClick();
        return until(a -> a.findViewById(R.id.btn_sign_up) != null);
    }

    /** From the app's start, signs in by e-mail; returns the screen after sign-in. */
    private Activity signInByEmail(String email) throws Exception {
        host.launch(SplashActivity.class, SplashActivity.newIntent(app));
        Activity login = until(a -> a.findViewById(R.id.txt_sign_in) != null);
        login.findViewById(R.id.txt_sign_in).performClick();
        until(a -> a.findViewById(R.id.txt_toggle) != null);
        clickLink((TextView) login.findViewById(R.id.txt_toggle));
        host.run(1000);
        Host.type(login.findViewById(R.id.edit_email), email);
        Host.type(login.findViewById(R.id.edit_password), PW);
        login.findViewById(R.id.btn_sign_in).performClick();
        // Returns the first activity that is neither login nor splash, which is either home or a
        // phone screen.
        return until(a -> !(a instanceof LoginActivity || a instanceof SplashActivity));
    }

    /** Starts the app again from its launcher, as the user tapping its icon. */
    private Activity restart(Predicate<Activity> reached) throws Exception {
        // The launcher's action and category make the start look like a tap on the app icon.
        host.launch(SplashActivity.class, SplashActivity.newIntent(app).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER));
        return until(reached);
    }

    private Activity until(Predicate<Activity> condition) throws Exception {
        // Runs the host for at most 30 s of its time.
        Activity activity = host.runUntil(condition, 30000);
        // The condition is tested again on what came back, so a miss fails with that activity (or
        // null) and its texts.
        assertTrue("reached " + activity + " " + (activity == null ? "" : Host.texts(activity)),
                activity != null && condition.test(activity));
        return activity;
    }

    private DialogFragment environments(Activity landing) throws Exception {
        // Seven taps on the logo open the environment chooser.
        for (int i = 0; i < 7; i++) {
            landing.findViewById(R.id.img_logo).performClick();
        }
        host.run(300);
        return dialog(landing, EnvironmentSwitchDialogFragment.class);
    }

    /** Asks for a reset link on the accounts host's web page (a browser, not the app). */
    private static void requestReset(String email) throws Exception {
        // Requests go to the server named by the mojio.server system property.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("mojio.server")
                + "/account/forgot-password").openConnection();
        connection.setRequestMethod("POST");
        // The request carries the accounts URL's host in X-Original-Host, as a request to that
        // site would.
        connection.setRequestProperty("X-Original-Host", Uri.parse(App.getMojioClient().getEnvironment().getAccountsUrl()).getHost());
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.getOutputStream().write(("{\"Identifier\":\"" + email + "\"}").getBytes("UTF-8"));
        assertEquals(200, connection.getResponseCode());
    }

    /** The link in the last mail to the address. */
    private static String mailedLink(String email) throws Exception {
        // The greedy leading .* makes the last Link in the reply win; the JSON escape for & is
        // turned back into &.
        return Host.http("GET", "/host/mail?to=" + email, null).replaceAll(".*\"Link\":\"([^\"]+)\".*", "$1").replace("\\u0026", "&");
    }

    /** Taps the link in the mail: the phone opens the app's screen for it, which logs out first. */
    private Activity openLink(String link) throws Exception {
        // The routing check confirms the manifest sends this link to ResetPasswordSplashActivity
        // before launching that screen directly.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(ResetPasswordSplashActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        host.launch(ResetPasswordSplashActivity.class, view);
        return until(a -> a instanceof ResetPasswordActivity);
    }

    /** Taps the link in a text where a finger would. */
    private static void clickLink(TextView text) {
        Spanned spanned = (Spanned) text.getText();
        // One character past the span's start, so the touch lands inside the link rather than on
        // its edge.
        int offset = spanned.getSpanStart(spanned.getSpans(0, text.length(), ClickableSpan.class)[0]) + 1;
        android.text.Layout layout = text.getLayout();
        float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft();
        // One pixel below the top of the line, plus padding, puts the touch within the text.
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + 1 + text.getTotalPaddingTop();
        // A down and then an up at one point make a tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            text.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }

    private static Fragment content(Activity activity) {
        // Only works on a FragmentActivity; returns null when nothing is in the content container.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container_content);
    }

    /**
     * Fails the test rather than returning null when no dialog of the type is shown.
     */
    private static <T extends DialogFragment> T dialog(Activity activity, Class<T> type) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on " + activity);
    }

    private static AlertDialogFragment alert(Activity activity) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // isAdded skips dialogs that the manager still lists but that are no longer shown.
            if (fragment instanceof AlertDialogFragment && fragment.isAdded()) {
                return (AlertDialogFragment) fragment;
            }
        }
        // null tells callers, such as until() predicates, that no alert is up yet.
        return null;
    }

    private static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
    }

    /**
     * Each message must appear among the activity's visible texts.
     */
    private void assertShows(Activity activity, int... messages) {
        List<String> texts = Host.texts(activity);
        for (int message : messages) {
            assertTrue(app.getString(message) + " in " + texts, texts.contains(app.getString(message)));
        }
    }

    private Account account() {
        // The first account of the app's authenticator type, or null when signed out.
        Account[] accounts = AccountManager.get(app).getAccountsByType(app.getString(R.string.authenticator_type));
        return accounts.length == 0 ? null : accounts[0];
    }

    private String token(Account account) {
        // The token type is the account type; peek returns only the stored token.
        return AccountManager.get(app).peekAuthToken(account, account.type);
    }

    /** Puts a car with its device in for the user (as the device reporting would); returns the vehicle id. */
    private static String carOf(String email, String imei) throws Exception {
        // Creating the device makes a vehicle for it, whose id is pulled from the reply.
        return Host.http("POST", "/host/mojios?owner=" + email, "{\"IMEI\":\"" + imei + "\"}")
                .replaceAll(".*\"VehicleId\":\"([^\"]+)\".*", "$1");
    }

    /**
     * Extracts the Id value from a JSON reply.
     */
    private static String id(String json) {
        return json.replaceAll(".*\"Id\":\"([^\"]+)\".*", "$1");
    }

    /** Whether the cloud gives a token for the e-mail and password. */
    private static boolean grant(String email, String password) throws Exception {
        // A password grant to the token endpoint; any reply holding access_token counts as
        // granted.
        return Host.http("POST", "/oauth2/token", "grant_type=password&username=" + email + "&password=" + password)
                .contains("access_token");
    }

    /** What the cloud holds for the user (signing in as the user would). */
    private static String me(String email) throws Exception {
        // Signs in as the user with PW and keeps only the access token.
        String token = Host.http("POST", "/oauth2/token", "grant_type=password&username=" + email + "&password=" + PW)
                .replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("mojio.server") + "/v2/me").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        // The \A delimiter makes next() read the whole body.
        return new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** The cloud's answer code to a request signed with the token. */
    private static int status(String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("mojio.server") + "/v2/me").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        // The code is read without the body, so a 401 comes back as a number instead of an
        // exception.
        return connection.getResponseCode();
    }
}
