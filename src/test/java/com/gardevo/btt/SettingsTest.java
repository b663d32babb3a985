/*
 * Drives the Settings tab and the pages it opens for the BTT2 controller btt2, the v1 btt and the
 * app itself, then checks the bytes written to each device, the database rows, the started intents
 * and the shown texts. Pages stack in the activity's content frame, so page() picks the newest
 * shown one and the onPage, tapOnPage, rowSwitch and rowValue helpers search only it. spin() turns
 * picker wheels with touch events and reports whether a wheel reached an index, which the date
 * test uses to find the last day of February. restoreLocale undoes the language test's change to
 * the process locale.
 */
package com.gardevo.btt;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.gardevo.btt.SQLite.DBHandler;
import com.gardevo.btt.SettingsTAB.Model.LanguageModel;
import com.gardevo.btt.SettingsTAB.PasscodeTransform.PasscodeHide;
import com.gardevo.btt.SettingsTAB.PasscodeTransform.PasscodeShow;
import com.gardevo.btt.loopview.LoopView;

import org.junit.After;
import org.junit.Test;
import org.mindrot.jbcrypt.BCrypt;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.imageio.ImageIO;

import standin.BttDevice;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings tab jobs J30-J38 (a tall screen, so every row of a settings list is laid out). */
@Config(qualifiers = "w360dp-h1400dp")
public class SettingsTest extends AppTest {

    /**
     * Read when each test instance is created, before any test changes the default locale.
     */
    private final Locale locale = Locale.getDefault();

    /** The language job sets the process locale; later tests in this JVM start from the usual one. */
    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    // ------------------------------------------------------------ helpers

    private String s(int id, Object... args) {
        return activity.getString(id, args);
    }

    /** The page on top: the last shown view in the activity's content frame. */
    private View page() {
        ViewGroup c = activity.findViewById(R.id.content);
        // Children from last down to index 1 must be shown to win; child 0 is returned without
        // that check, as the base page.
        for (int i = c.getChildCount() - 1; i > 0; i--) if (c.getChildAt(i).isShown()) return c.getChildAt(i);
        return c.getChildAt(0);
    }

    private static TextView find(View v, String text) {
        if (!v.isShown()) return null;
        // contentEquals compares the CharSequence, so styled text matches by its characters.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        // Searched last child first, so a page stacked later in a group wins over one below it.
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    private TextView onPage(String text) {
        TextView t = find(page(), text);
        // Fails with the page's texts in the message when the text is absent.
        assertNotNull("no \"" + text + "\" on the page:\n" + pageText(), t);
        return t;
    }

    private void tapOnPage(String text) {
        tap(onPage(text));
        // 500 ms lets the tapped row open its page.
        idle(500);
    }

    private <T extends View> T onPage(int id) {
        // The result is cast to whichever view type the caller assigns it to.
        T v = page().findViewById(id);
        assertNotNull("no " + activity.getResources().getResourceEntryName(id) + " on the page:\n" + pageText(), v);
        return v;
    }

    private void clickOnPage(int id) {
        onPage(id).performClick();
        idle(1000);
    }

    /** The switch in the settings row titled title. */
    private Switch rowSwitch(String title) {
        // The switch is found beside the title within the same row parent.
        return ((View) onPage(title).getParent()).findViewById(R.id.item_app_settings_switch);
    }

    /** The subtitle of the settings row titled title. */
    private String rowValue(String title) {
        return ((TextView) ((View) onPage(title).getParent()).findViewById(R.id.item_app_settings_sub_TV)).getText().toString();
    }

    /** Turns a wheel towards the item at index, as a finger drags it; false if the wheel has no such item. */
    private boolean spin(int id, int index) {
        LoopView lv = onPage(id);
        // dir -1 moves the finger up to raise the index and 1 moves it down, one pixel per event.
        int dir = index > lv.getSelectedItem() ? -1 : 1;
        long t = SystemClock.uptimeMillis();
        float y = 500;
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Each move is 100 ms after the last, slow enough to avoid a fling, for at most 5000
        // moves.
        for (int i = 0; i < 5000 && lv.getSelectedItem() != index; i++)
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t += 100, MotionEvent.ACTION_MOVE, 10, y += dir, 0));
        // Read before lifting: a wheel with no item at index stops at its end and reports false.
        boolean reached = lv.getSelectedItem() == index;
        // The release comes 1000 ms after the last move, so it adds no speed.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, y, 0));
        idle(500);
        return reached;
    }

    private String pageText() {
        StringBuilder sb = new StringBuilder();
        collect(page(), sb);
        return sb.toString();
    }

    /** Connects btt2 and opens its controller page from the Settings tab. */
    private void openController() {
        connect(btt2);
        click(R.id.settings_icon_RL);
        tapOnPage(btt2.name);
        // Finding the Factory Reset text asserts the controller page is the one open.
        onPage(s(R.string.Factory_Reset));
    }

    private int saveColor() {
        return ((ColorDrawable) onPage(R.id.btt_settings_save_Btn).getBackground()).getColor();
    }

    private int color(int id) {
        return ContextCompat.getColor(activity, id);
    }

    private String storedPasscodeHash(BttDevice d) {
        // The first database row for the lowercase address; its passcode column holds a BCrypt
        // hash, as j32 checks.
        return DBHandler.Instance().getBTTData(activity, true, d.address.toLowerCase()).get(0).get("passcode");
    }

    private int writesTo(String uuid) {
        int n = 0;
        // Counts every write btt2 received on uuid, so one new write shows as the earlier count
        // plus 1.
        for (BttDevice.Write w : btt2.writes) if (w.uuid.equals(uuid)) n++;
        return n;
    }

    // ------------------------------------------------------------ jobs

    @Test
    public void j33_controllerSystemSuspendAndFactoryReset() {
        openController();
        // Exactly one FF83 write per switch click, with byte 0 following the System switch: 0 off,
        // then 1 on.
        int before = writesTo("FF83");
        rowSwitch(s(R.string.System)).performClick();
        idle(1500);
        assertEquals(before + 1, writesTo("FF83"));
        assertEquals(0, btt2.lastWrite("FF83")[0]);
        // While the system is off the Suspend Watering row is hidden.
        assertNull(find(page(), s(R.string.Suspend_Watering)));
        rowSwitch(s(R.string.System)).performClick();
        idle(1500);
        assertEquals(1, btt2.lastWrite("FF83")[0]);

        tapOnPage(s(R.string.Suspend_Watering));
        spin(R.id.suspend_watering_lv, 7);
        clickOnPage(R.id.save_btn_iv);
        // Suspend days go to byte 1 of FF83; 7 shows as 07 and 0 as Off.
        assertEquals(7, btt2.lastWrite("FF83")[1]);
        assertEquals("07", rowValue(s(R.string.Suspend_Watering)));
        tapOnPage(s(R.string.Suspend_Watering));
        spin(R.id.suspend_watering_lv, 0);
        clickOnPage(R.id.save_btn_iv);
        assertEquals(0, btt2.lastWrite("FF83")[1]);
        assertEquals(s(R.string.off), rowValue(s(R.string.Suspend_Watering)));

        tapOnPage(s(R.string.Factory_Reset));
        clickText(s(R.string.yes));
        idle(2000);
        // Factory reset sets byte 11 of FF83 to 1 and ends the connection.
        assertEquals(1, btt2.lastWrite("FF83")[11]);
        assertFalse(btt2.isConnected());
    }

    @Test
    public void j34_batteryChangeDateAndReminder() {
        openController();
        String never = s(R.string.Never), date = s(R.string.Last_Battery_Change_Date), remind = s(R.string.Battery_Change_Reminder);
        assertEquals(s(R.string.Not_Set), rowValue(date));
        // Year wheel index 1 is saved as last year, as the date check shows; index 0 clears the
        // date back to Not Set.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        tapOnPage(date);
        spin(R.id.set_year_lv, 1);
        spin(R.id.set_month_lv, 2);
        // Days in February of that year: 28, or 29 in a leap year.
        int feb = new GregorianCalendar(year, Calendar.FEBRUARY, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        // The last day must be reachable and the next index must not, so the day wheel follows the
        // chosen month's length.
        assertTrue(spin(R.id.set_day_lv, feb));
        assertFalse("February " + year + " offers day " + (feb + 1), spin(R.id.set_day_lv, feb + 1));
        spin(R.id.set_day_lv, 14);
        clickOnPage(R.id.save_btn_iv);
        // Built with the default locale's month names.
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(new GregorianCalendar(year, Calendar.FEBRUARY, 14).getTime()), rowValue(date));
        tapOnPage(date);
        spin(R.id.set_year_lv, 0);
        clickOnPage(R.id.save_btn_iv);
        assertEquals(s(R.string.Not_Set), rowValue(date));
        tapOnPage(date);
        // The back icon returns to the controller page, checked by finding Factory Reset.
        clickOnPage(R.id.system_status_title_icon_IV);
        onPage(s(R.string.Factory_Reset));

        assertEquals(never, rowValue(remind));
        tapOnPage(remind);
        tapOnPage("6 " + s(R.string.Months));
        clickOnPage(R.id.save_btn_iv);
        // The reminder is due six months from today.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.MONTH, 6);
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(due.getTime()), rowValue(remind));
        tapOnPage(remind);
        // Choosing Never and going back without Save keeps the saved reminder date.
        tapOnPage(never);
        clickOnPage(R.id.system_status_title_icon_IV);
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(due.getTime()), rowValue(remind));
    }

    @Test
    public void j35_zonePageOnOffNameAndManualRunTime() {
        openController();
        String zone1 = s(R.string.Zone, "1"), zoneOn = s(R.string.Zone_On), zoneOff = s(R.string.Zone_Off);
        tapOnPage(zone1);
        assertEquals(zone1, ((TextView) onPage(R.id.system_status_device_name_TV)).getText().toString());
        // Zone 1 starts on.
        assertTrue(rowSwitch(zoneOn).isChecked());
        int reads = btt2.reads.size();
        // Turning it off writes byte 2 of FF83 as 0, then the app reads FF82, whose byte 2 is 0 as
        // well.
        rowSwitch(zoneOn).performClick();
        idle(1500);
        assertEquals(0, btt2.lastWrite("FF83")[2]);
        assertTrue("state not read back", btt2.reads.subList(reads, btt2.reads.size()).contains("FF82"));
        assertEquals(0, btt2.value("FF82")[2]);

        tapOnPage(zone1);
        ((TextView) onPage(R.id.station_name_edit_ET)).setText("Roses");
        // Saving the name shows Roses on the page, with the Zone Off switch unchecked.
        clickOnPage(R.id.save_btn_iv);
        onPage("Roses");
        assertFalse(rowSwitch(zoneOff).isChecked());

        tapOnPage(s(R.string.Manual_Run_Time));
        // The manual run time page is titled with the zone it came from.
        assertEquals(zone1, ((TextView) onPage(R.id.system_status_device_name_TV)).getText().toString());
        spin(R.id.manual_run_time_picker_hour_LV, 1);
        spin(R.id.manual_run_time_picker_minute_LV, 30);
        reads = btt2.reads.size();
        clickOnPage(R.id.save_btn_iv);
        // After saving, FF86 is read back; its bytes 14 to 16 hold 1 hour, 30 minutes and 0.
        assertTrue("zone not read back", btt2.reads.subList(reads, btt2.reads.size()).contains("FF86"));
        byte[] ff86 = btt2.value("FF86");
        assertArrayEquals(new byte[]{1, 30, 0}, Arrays.copyOfRange(ff86, 14, 17));
        onPage(R.id.system_status_title_icon_IV).performClick();
        clickOnPage(R.id.system_status_title_icon_IV);
        onPage("Roses");
        // Opening zone 2 next must title the page Zone 2, not the name of the zone opened before.
        tapOnPage(s(R.string.Zone, "2"));
        tapOnPage(s(R.string.Manual_Run_Time));
        assertEquals(s(R.string.Zone, "2"), ((TextView) onPage(R.id.system_status_device_name_TV)).getText().toString());
    }

    @Test
    public void j31_bttDevicePageRenameBatteryAndListenersAfterPause() {
        connect(btt);
        click(R.id.my_btts_icon_RL);
        // The outline row opens the settings page of the connected btt.
        click(R.id.my_btts_outline_LL);
        String name = ((TextView) onPage(R.id.btt_settings_head_TV)).getText().toString();
        assertTrue(name, name.endsWith(btt.name));
        // A gray save button means nothing to save yet.
        assertEquals(color(R.color.btn_gray_background), saveColor());
        // a system window over the app (e.g. a permission dialog) pauses and resumes it
        getInstrumentation().callActivityOnPause(activity);
        getInstrumentation().callActivityOnResume(activity);
        idle(500);
        ((TextView) onPage(R.id.btt_settings_rename_ET)).setText("Front Lawn");
        // Typing a name after pause and resume still turns Save blue, so the page's listeners
        // outlive the pause.
        assertEquals(color(R.color.btn_blue_background), saveColor());
        // A battery of 15 updates the page and raises the low-battery dialog.
        btt.setBattery(15);
        idle(3000);
        assertEquals("15", ((TextView) onPage(R.id.btt_settings_battery_TV)).getText().toString());
        assertNotNull(findText(s(R.string.low_battery)));
        clickText(s(R.string.ok));
        clickOnPage(R.id.btt_settings_save_Btn);
        onPage("Front Lawn");
        onPage(name);
    }

    @Test
    public void j32_passcodeChangeShowHideAndDisable() {
        openController();
        // The row with this literal title opens the controller's passcode page.
        tapOnPage("Hunter BTT");
        TextView code = onPage(R.id.btt_settings_passcode_ET);
        code.setText("12");
        assertEquals(color(R.color.btn_gray_background), saveColor());
        code.setText("1234");
        assertEquals(color(R.color.btn_blue_background), saveColor());
        clickOnPage(R.id.btt_settings_save_Btn);
        assertNotNull(findText(s(R.string.passcode_changed)));
        clickText(s(R.string.ok));
        // The code goes to FF81 as one byte per digit, and checkpw shows the database holds a
        // BCrypt hash of 1234.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, btt2.lastWrite("FF81"));
        assertEquals("1234", btt2.passcode());
        assertTrue(BCrypt.checkpw("1234", storedPasscodeHash(btt2)));

        onPage(s(R.string.Factory_Reset));
        tapOnPage("Hunter BTT");
        code = onPage(R.id.btt_settings_passcode_ET);
        // Reopened, the field shows the saved code masked by PasscodeHide; the eye icon switches
        // to PasscodeShow and back.
        assertEquals("1234", code.getText().toString());
        assertTrue(code.getTransformationMethod() instanceof PasscodeHide);
        clickOnPage(R.id.btt_settings_show_hide_passcode_IV);
        assertTrue(code.getTransformationMethod() instanceof PasscodeShow);
        clickOnPage(R.id.btt_settings_show_hide_passcode_IV);
        assertTrue(code.getTransformationMethod() instanceof PasscodeHide);

        // Disable asks again; after confirming, the device holds 0000, the database hashes 0000
        // and the disable link is gone.
        tapOnPage(s(R.string.disable_uppercased));
        clickText(s(R.string.disable_uppercased));
        assertNotNull(findText(s(R.string.passcode_disabled)));
        clickText(s(R.string.ok));
        assertEquals("0000", btt2.passcode());
        assertTrue(BCrypt.checkpw("0000", storedPasscodeHash(btt2)));
        assertEquals(View.GONE, onPage(R.id.btt_settings_disable_passcode_TV).getVisibility());
    }

    @Test
    public void j30_settingsListConnectedAndDisconnectedControllers() {
        // btt2 is connected once and then dropped, so it lists as disconnected while btt stays
        // connected.
        connect(btt2);
        btt2.dropConnection();
        idle(2000);
        connect(btt);
        click(R.id.settings_icon_RL);
        String list = pageText(), v1 = "Hunter " + btt.name, v2 = btt2.name;
        assertEquals(list, s(R.string.settings) + "\n" + s(R.string.app_settings) + "\n" + s(R.string.Controllers_Connected) + "\n" + v1 + "\n"
                + s(R.string.Controllers_Disconnected) + "\n" + v2 + "\n", list);
        tapOnPage(v1);
        assertEquals(v1, ((TextView) onPage(R.id.btt_settings_head_TV)).getText().toString());
        clickOnPage(R.id.btt_settings_go_back_IV);
        tapOnPage(v2);
        String page = pageText();
        // A disconnected BTT2 page still shows its zones and Suspend Watering, but not System or
        // Factory Reset.
        assertTrue(page, page.contains(s(R.string.Zone, "2")) && page.contains(s(R.string.Suspend_Watering)));
        assertFalse(page, page.contains(s(R.string.System)) || page.contains(s(R.string.Factory_Reset)));
    }

    /** A real PNG picture of w x h pixels. */
    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image is all zero, so this encodes a black picture of w by h pixels.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void j36_zonePhotoFromCameraAndGallery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // external storage stays at one path for the app's life (the app keeps it in a constant)
        new File(Common.ImagePath).getParentFile().mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(new File(Common.ImagePath).getParentFile().toPath());
        // The write permission starts denied, so taking a photo must ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openController();
        tapOnPage(s(R.string.Zone, "1"));
        tap(onPage(R.id.station_photo_iv));
        click(R.id.take_photo_rl);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request must carry code 3213; a failure prints the permissions asked.
        assertEquals(Arrays.toString(asked.requestedPermissions), 3213, asked.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two results of 0, which is PERMISSION_GRANTED, are passed back as after the permission
        // dialog.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        idle(500);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the camera did not open", camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes the picture where the FileProvider uri (root "images" = external storage) points
        assertEquals("com.gardevo.btt", out.getAuthority());
        // The uri path minus its /images/ prefix names the file under external storage; a 64 by 48
        // PNG is written there before the result returns.
        Files.write(new File(Environment.getExternalStorageDirectory(), out.getPath().replaceFirst("^/images/", "")).toPath(), png(64, 48));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle(500);
        // Width 64 in both the database and the shown bitmap proves the camera file was read and
        // stored.
        assertEquals(64, DBHandler.Instance().getZone1Image(activity, btt2.address.toLowerCase()).getWidth());
        assertEquals(64, ((BitmapDrawable) ((ImageView) onPage(R.id.station_photo_iv)).getDrawable()).getBitmap().getWidth());

        tap(onPage(R.id.station_photo_iv));
        click(R.id.choose_photo_rl);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves this 40 by 30 PNG for the picked uri.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(40, 30)));
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle(500);
        // Only a width other than 64 is checked, so the gallery image replaced the camera one
        // whatever scaling is applied.
        assertNotEquals(64, DBHandler.Instance().getZone1Image(activity, btt2.address.toLowerCase()).getWidth());
        clickOnPage(R.id.system_status_title_icon_IV);
        // Back on the controller list, the zone 1 row now shows its image mask.
        assertEquals(View.VISIBLE, ((View) onPage(s(R.string.Zone, "1")).getParent().getParent()).findViewById(R.id.image_mask).getVisibility());
    }

    private Intent started() {
        // Takes the next started activity in order, so each call consumes one intent.
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", i);
        return i;
    }

    @Test
    public void j37_appSettingsRowsStartTheirIntents() {
        click(R.id.settings_icon_RL);
        tapOnPage(s(R.string.app_settings));
        assertEquals("English", rowValue(s(R.string.language)));
        assertEquals(s(R.string.version) + " 1.0", rowValue(s(R.string.about)));

        tapOnPage(s(R.string.support));
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(s(R.string.support_link), i.getDataString());
        tapOnPage(s(R.string.visit_hunter_website));
        assertEquals(s(R.string.visit_hunter_website_link), started().getDataString());
        tapOnPage(s(R.string.rate_us));
        assertEquals("market://details?id=com.gardevo.btt", started().getDataString());

        tapOnPage(s(R.string.submit_feedback));
        // Feedback and Share start a wrapper intent whose EXTRA_INTENT holds the actual mail or
        // send intent.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body carries the app version and the language.
        assertTrue(body, body.contains("App Version = 1.0") && body.contains("Language = English"));

        tapOnPage(s(R.string.Share_App));
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.gardevo.btt"));

        tapOnPage(s(R.string.about));
        assertEquals(s(R.string.version) + " 1.0", ((TextView) onPage(R.id.app_settings_about_version_string_TV)).getText().toString());
        // The about page's second line opens the website link.
        clickOnPage(R.id.app_settings_about_second_info_TV);
        assertEquals(s(R.string.visit_hunter_website_link), started().getDataString());
        onPage(R.id.app_settings_about_go_back_IV).performClick();
        clickOnPage(R.id.app_settings_about_go_back_IV);
        onPage(R.id.app_settings_go_back_IV).performClick();
        clickOnPage(R.id.app_settings_go_back_IV);
        onPage(s(R.string.app_settings));
    }

    @Test
    public void j38_languageChangeRestartsTheAppInArabicRightToLeft() {
        click(R.id.settings_icon_RL);
        tapOnPage(s(R.string.app_settings));
        tapOnPage(s(R.string.language));
        tapOnPage("العربية");
        clickOnPage(R.id.app_settings_language_save_Btn);
        // The choice is saved in the default shared preferences under USER_LANGUAGE.
        assertEquals("ar", PreferenceManager.getDefaultSharedPreferences(activity).getString(LanguageModel.USER_LANGUAGE, null));
        Intent restart = started();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Android ends the running MainActivity (clear top) and starts the new one
        getInstrumentation().callActivityOnPause(activity);
        getInstrumentation().callActivityOnStop(activity);
        getInstrumentation().callActivityOnDestroy(activity);
        // The new activity is built from the restart intent and replaces the field the helpers
        // search.
        activity = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        idle(3000);
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getWindow().getDecorView().getLayoutDirection());
        assertTrue(activity.getResources().getBoolean(R.bool.isRtl));
        click(R.id.settings_icon_RL);
        tapOnPage(s(R.string.app_settings));
        assertEquals("العربية", rowValue(s(R.string.language)));
        View tabs = activity.findViewById(R.id.my_btts_icon_RL);
        // In right-to-left layout the My BTTs tab sits to the right of Settings.
        assertTrue(tabs.getLeft() > activity.findViewById(R.id.settings_icon_RL).getLeft());
    }

    @Test
    public void passcodeRulesOnABttPage() {
        connect(btt);
        click(R.id.my_btts_icon_RL);
        click(R.id.my_btts_outline_LL);
        TextView code = onPage(R.id.btt_settings_passcode_ET);
        code.setText("12");
        // A back key before the IME, with only two digits typed, clears the field.
        code.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("an unfinished code is dropped when the keyboard closes", "", code.getText().toString());
        code.setText("4321");
        clickOnPage(R.id.btt_settings_save_Btn);
        clickText(s(R.string.ok));
        // FCC1 gets a leading byte, then the digit count 4, then the digits in order.
        assertArrayEquals(new byte[]{0x51, 4, 4, 3, 2, 1}, btt.lastWrite("FCC1"));
        assertEquals("4321", btt.passcode());

        click(R.id.my_btts_outline_LL);
        code = onPage(R.id.btt_settings_passcode_ET);
        assertEquals("4321", code.getText().toString());
        int writes = btt.writes.size();
        // Saving an empty code asks first; Cancel leaves the write count unchanged.
        code.setText("");
        clickOnPage(R.id.btt_settings_save_Btn);
        clickText(s(R.string.cancel_uppercased));
        assertEquals(writes, btt.writes.size());
        onPage(R.id.btt_settings_passcode_ET);
        clickOnPage(R.id.btt_settings_save_Btn);
        // Disable writes four zero digits and removes the disable option from the page.
        clickText(s(R.string.disable_uppercased));
        clickText(s(R.string.ok));
        assertArrayEquals(new byte[]{0x51, 4, 0, 0, 0, 0}, btt.lastWrite("FCC1"));
        assertNull(find(page(), s(R.string.disable_uppercased)));
    }
}
