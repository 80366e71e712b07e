/*
 * Robolectric tests for the secondary screens: settings with its Bluetooth device list and
 * Bluetooth-off alert, about, license and the help tour. Preference screens are driven through
 * their root adapter. position() finds an item by key or title, and click() fires the screen's
 * item click there and drains the looper. choose() and enter() then work the list or text dialog
 * that the click opened. Results are read from the persistent store and from preference summaries,
 * and a custom shadow supplies up navigation for the tour.
 */
package com.normera.handsfreeanswerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;

import static com.normera.handsfreeanswerpro.HandsFreeProApplication.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit makes a new instance for every test, so this is read once per test.
     */
    Application app = RuntimeEnvironment.getApplication();

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the flattened root adapter, so positions count any category rows too. No match gives
     * -1, which makes find and click fail.
     */
    static int position(PreferenceActivity activity, String keyOrTitle) {
        ListAdapter items = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Preference item = (Preference) items.getItem(i);
            // String.valueOf turns the title, which may be a styled CharSequence, into a String so
            // that equals can match it.
            if (keyOrTitle.equals(item.getKey()) || keyOrTitle.equals(String.valueOf(item.getTitle())))
                return i;
        }
        return -1;
    }

    static Preference find(PreferenceActivity activity, String keyOrTitle) {
        return (Preference) activity.getPreferenceScreen().getRootAdapter().getItem(position(activity, keyOrTitle));
    }

    static Preference click(PreferenceActivity activity, String keyOrTitle) {
        // Fires the same item click that tapping the row triggers. It then returns the item at
        // that position, whose dialog is now open.
        activity.getPreferenceScreen().onItemClick(null, null, position(activity, keyOrTitle), 0);
        idle();
        return find(activity, keyOrTitle);
    }

    static void choose(PreferenceActivity activity, String key, String value) {
        ListPreference list = (ListPreference) click(activity, key);
        // The dialog is clicked at the value's index among the entry values, so value must be one
        // of them; findIndexOfValue returns -1 otherwise.
        shadowOf((AlertDialog) list.getDialog()).clickOnItem(list.findIndexOfValue(value));
        idle();
    }

    static void enter(PreferenceActivity activity, String key, String value) {
        EditTextPreference edit = (EditTextPreference) click(activity, key);
        // Setting the text and pressing OK goes through the preference's change handling, just as
        // a user's edit would.
        edit.getEditText().setText(value);
        ((AlertDialog) edit.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    String key(int id) {
        return app.getString(id);
    }

    HandsFreeAnswerProPreferenceActivity settings() {
        return Robolectric.buildActivity(HandsFreeAnswerProPreferenceActivity.class).setup().get();
    }

    @Test
    public void settingsShowStoredValuesAndCustomNumbersOnlyForTheirFilter() {
        putStringToPersistentStore(key(R.string.preferenceAutoAnswerActivityKey), "Biking");
        putStringToPersistentStore(key(R.string.preferenceTimeDelayKey), "8 seconds");
        HandsFreeAnswerProPreferenceActivity settings = settings();
        assertEquals("Biking", settings.findPreference(key(R.string.preferenceAutoAnswerActivityKey)).getSummary());
        // With nothing stored for it, the answer filter summary shows Contacts only. The custom
        // numbers item is present only while the filter is the custom list.
        assertEquals("Contacts only", settings.findPreference(key(R.string.preferenceAnswerFilterKey)).getSummary());
        assertEquals("8 seconds", settings.findPreference(key(R.string.preferenceTimeDelayKey)).getSummary());
        assertFalse(((CheckBoxPreference) settings.findPreference(key(R.string.preferenceAutoAnswerSecondCallkey))).isChecked());
        assertTrue(((CheckBoxPreference) settings.findPreference(key(R.string.preference_Speaker_key))).isChecked());
        assertEquals(NO_BT_DEVICE, settings.findPreference(key(R.string.BTDeviceChoiceKey)).getSummary());
        assertNull(settings.findPreference(key(R.string.preferenceCustomNumbersListKey)));

        choose(settings, key(R.string.preferenceAnswerFilterKey), "Custom numbers list");
        // getPreferenceValue turns the stored filter string back into its mode number.
        assertEquals(PHONE_NUMBERS_LIST, getPreferenceValue(app, ANSWER_FILTER_PREF_KEY, ANSWER_FILTER_MODE, 1));
        assertNotNull(settings.findPreference(key(R.string.preferenceCustomNumbersListKey)));
        choose(settings, key(R.string.preferenceAnswerFilterKey), "All calls");
        assertNull(settings.findPreference(key(R.string.preferenceCustomNumbersListKey)));
        choose(settings, key(R.string.preferenceTimeDelayKey), "60 seconds");
        assertEquals("60 seconds", settings.findPreference(key(R.string.preferenceTimeDelayKey)).getSummary());
        assertEquals(10, getPreferenceValue(app, TIME_DELAY_PREF_KEY, TIME_DELAY_MODE, 0));
    }

    @Test
    public void customNumbersTakeOnlyDigitsAndLongListsAreShortened() {
        putStringToPersistentStore(key(R.string.preferenceAnswerFilterKey), "Custom numbers list");
        putStringToPersistentStore(key(R.string.preferenceCustomNumbersListKey), "12345");
        HandsFreeAnswerProPreferenceActivity settings = settings();
        String customKey = key(R.string.preferenceCustomNumbersListKey);
        // An entry containing a letter is rejected with a toast, and the previous list stays
        // stored.
        enter(settings, customKey, "12345;55x");
        assertEquals(app.getString(R.string.customNumbersEnterMsg), ShadowToast.getTextOfLatestToast());
        assertEquals("12345", getStringFromPersistentStore(customKey, ""));

        String numbers = "5551234567;5559876543;5550001111";
        enter(settings, customKey, numbers);
        assertEquals(numbers, getStringFromPersistentStore(customKey, ""));
        // This list is 10+1+10+1+10 = 32 characters long. Its summary keeps the first 30 and
        // appends " ...".
        assertEquals(numbers.substring(0, 30) + " ...", settings.findPreference(customKey).getSummary());
    }

    @Test
    public void bluetoothDeviceListHoldsPairedOrSavedNamesAndStoresTheChoice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(car)));
        HandsFreeAnswerProPreferenceActivity settings = settings();
        String deviceKey = key(R.string.BTDeviceChoiceKey);
        // The entries are None followed by the names of bonded devices.
        assertEquals(Arrays.asList("None", "Car"), Arrays.asList(((ListPreference) settings.findPreference(deviceKey)).getEntries()));
        choose(settings, deviceKey, "Car");
        assertEquals("Car", getStringFromPersistentStore(AUTO_ANSWER_BT_DEVICE, ""));
        assertEquals("Car", settings.findPreference(deviceKey).getSummary());

        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>());
        // With no bonded devices, a new settings screen still lists Car, the name saved in the
        // store.
        assertEquals(Arrays.asList("None", "Car"), Arrays.asList(((ListPreference) settings().findPreference(deviceKey)).getEntries()));

        // Once Bluetooth is reported unsupported, getDefaultAdapter returns null. Clicking the
        // item still opens the list dialog with the saved name.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ListPreference device = (ListPreference) click(settings(), deviceKey);
        assertEquals(Arrays.asList("None", "Car"), Arrays.asList(device.getEntries()));
        assertSame(device.getDialog(), ShadowDialog.getLatestDialog());
    }

    @Test
    public void bluetoothOffAlertOffersSettingsUntilNotWanted() {
        // With Bluetooth off, clicking the device item opens an alert with a do-not-show checkbox
        // instead of the list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        ActivityController<HandsFreeAnswerProPreferenceActivity> controller = Robolectric.buildActivity(HandsFreeAnswerProPreferenceActivity.class).setup();
        click(controller.get(), key(R.string.BTDeviceChoiceKey));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) alert.findViewById(R.id.checkbox)).setChecked(true);
        // The positive button opens the system Bluetooth settings. Because the box was ticked, a
        // later click goes straight to the list.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        // On resume after the settings visit, the screen starts itself again.
        controller.pause().resume();
        assertEquals(HandsFreeAnswerProPreferenceActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        ListPreference device = (ListPreference) click(settings(), key(R.string.BTDeviceChoiceKey));
        assertSame(device.getDialog(), ShadowDialog.getLatestDialog());
    }

    @Test
    public void aboutShowsVersionOpensTourAndLicenseAndSeventhTapOpensDebugChooser() {
        launchedNewlyUpdatedVersion(app);
        HandsFreeAnswerProAboutActivity about = Robolectric.buildActivity(HandsFreeAnswerProAboutActivity.class).setup().get();
        String version = app.getString(R.string.handsFreeVersionTitle);
        assertEquals("Version 1.0", find(about, version).getSummary());
        click(about, app.getString(R.string.productTourTitle));
        assertEquals(HelpScreenSlideActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        click(about, app.getString(R.string.aboutHandsFreeTitle));
        assertEquals(HandsFreeAnswerProLicenseDetails.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        // Six taps on the version item open nothing. The seventh opens a chooser where item 0
        // turns debug mode on, and any later tap opens the chooser again, where item 1 turns it
        // off.
        for (int i = 0; i < 6; i++)
            click(about, version);
        assertNull(ShadowDialog.getLatestDialog());
        click(about, version);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(getBooleanFromPersistentStore(DEBUG_MODE, false));
        click(about, version);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertFalse(getBooleanFromPersistentStore(DEBUG_MODE, true));
    }

    @Test
    public void licenseShowsTheBundledText() throws Exception {
        Activity license = Robolectric.buildActivity(HandsFreeAnswerProLicenseDetails.class).setup().get();
        InputStream asset = app.getAssets().open(HandsFreeAnswerProLicenseDetails.LICENSE_FILE);
        // With the \A delimiter, next() returns the whole stream as a single token.
        String text = new Scanner(asset, "UTF-8").useDelimiter("\\A").next();
        assertEquals(text, ((TextView) license.findViewById(R.id.textLicenseDetails)).getText().toString());
    }

    String title(Activity activity, int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        return menu.findItem(id).getTitle().toString();
    }

    /** The system's part of up navigation, which the host leaves out: up to the screen, clearing those above it. */
    @Implements(Activity.class)
    public static class ShadowUpNavigation extends ShadowActivity {
        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            // Starts the up intent with CLEAR_TOP, finishes this activity and returns true to
            // report that it navigated.
            realActivity.startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            realActivity.finish();
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowUpNavigation.class)
    public void helpTourStepsThroughFourPagesAndLeavesPastEitherEnd() {
        HelpScreenSlideActivity tour = Robolectric.buildActivity(HelpScreenSlideActivity.class).setup().get();
        ViewPager pager = (ViewPager) tour.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertNotNull(tour.findViewById(R.id.indicator));
        // The pager's first child wraps the page's TextView, so the text is one level down.
        assertEquals(app.getResources().getStringArray(R.array.helpPages)[0], ((TextView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getText());
        // On the first page, the previous item is titled as skipping the tour.
        assertEquals(app.getString(R.string.skipProductTour), title(tour, R.id.action_previous));

        for (int page = 1; page < 4; page++) {
            shadowOf(tour).clickMenuItem(R.id.action_next);
            idle();
            assertEquals(page, pager.getCurrentItem());
        }
        // On the last page, next reads finish and previous reads previous.
        assertEquals(app.getString(R.string.action_finish), title(tour, R.id.action_next));
        assertEquals(app.getString(R.string.action_previous), title(tour, R.id.action_previous));
        // Next on the last page leaves for MainActivity.
        shadowOf(tour).clickMenuItem(R.id.action_next);
        assertEquals(MainActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());

        // The same activity instance still responds after leaving. Previous moves from page 3 to
        // 2, and the next item's title goes back to next.
        shadowOf(tour).clickMenuItem(R.id.action_previous);
        idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(app.getString(R.string.action_next), title(tour, R.id.action_next));

        tour = Robolectric.buildActivity(HelpScreenSlideActivity.class).setup().get();
        // Previous on the first page also leaves for MainActivity.
        shadowOf(tour).clickMenuItem(R.id.action_previous);
        assertEquals(MainActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
    }
}
