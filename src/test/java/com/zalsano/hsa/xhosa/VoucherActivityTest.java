/*
 * Tests the voucher gate through Robolectric by starting it from the package's launch intent, as a
 * device would, and then driving its buttons. Each test types a voucher or taps a button, then
 * checks the newest dialog's message, the next started intent, or the stored activation
 * preferences. Network results arrive on a real thread, so awaitMessage polls and drains the
 * paused main looper until the expected text shows up. The trial tests also write preferences in
 * advance to set up expired cases.
 */
package com.zalsano.hsa.xhosa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VoucherActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the same preferences file the activity reads and writes; mode 0 is MODE_PRIVATE.
     * Values written here persist across the two launches within freeTrialStartsThenContinues.
     */
    private final SharedPreferences settings = context.getSharedPreferences("HelloAfricaActivation", 0);

    /** Starts the app as a device does: the package's launch intent, resolved through the manifest. */
    private VoucherActivity launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(VoucherActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before any click.
        return Robolectric.buildActivity(VoucherActivity.class, intent).setup().get();
    }

    private Button button(VoucherActivity activity, int id) {
        return activity.findViewById(id);
    }

    private String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This returns null until a dialog has been shown. String.valueOf turns the CharSequence
        // message into a String so assertEquals can compare it.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private void submit(VoucherActivity activity, String voucher) {
        ((EditText) activity.findViewById(R.id.voucherText)).setText(voucher);
        button(activity, R.id.submitButton).performClick();
    }

    /** The request runs on a real thread; its result comes back through the paused main looper. */
    private String awaitMessage(String expected) throws InterruptedException {
        // The loop polls at most 200 times with 50 ms sleeps, about 10 seconds. Each round drains
        // the main looper so a result posted from the request thread gets run.
        for (int i = 0; i < 200 && !expected.equals(latestMessage()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout this returns whatever message is current, so a failing assertion shows the
        // actual text rather than only a timeout.
        return latestMessage();
    }

    private void assertOpensMainScreen(VoucherActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelloSouthAfricaActivity.class.getName(), next.getComponent().getClassName());
        // A non-null resolution means the target activity is declared in the manifest, not just
        // named in the intent.
        assertNotNull(context.getPackageManager().resolveActivity(next, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherOpensTheVoucherScreen() throws Exception {
        VoucherActivity activity = launch();
        assertTrue(activity.findViewById(R.id.voucherText) instanceof EditText);
        assertEquals("Submit", button(activity, R.id.submitButton).getText().toString());
        assertTrue(button(activity, R.id.trialButton).isEnabled());
        assertEquals("Register", button(activity, R.id.registerButton).getText().toString());
    }

    @Test
    public void voucherOfWrongLengthIsRefusedWithoutRequest() throws Exception {
        VoucherActivity activity = launch();
        // This voucher is one digit short of the accepted 12-digit, space-grouped form. It must be
        // rejected locally, so no progress dialog is ever created.
        submit(activity, "1234 5678 901");
        assertEquals("Invalid voucher number. Please try again.", latestMessage());
        assertNull(activity.progressDialog);
    }

    @Test
    public void voucherIsRedeemedAtTheServerThatRefusesIt() throws Exception {
        VoucherActivity activity = launch();
        submit(activity, "1234 5678 9012");
        // The progress dialog is the latest dialog right after the click, before any network
        // answer comes back.
        assertEquals("Validating Voucher Number", latestMessage());
        assertEquals("Invalid voucher code. Please try again", awaitMessage("Invalid voucher code. Please try again"));
        assertFalse(activity.applicationActivated());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void voucherWithoutNetworkAsksForAConnection() throws Exception {
        VoucherActivity activity = launch();
        // Connectivity is removed after launch but before submitting, which checks that
        // availability is tested at submit time.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit(activity, "1234 5678 9012");
        String expected = "No internet connection available. Please enable your connection and try again.";
        assertEquals(expected, awaitMessage(expected));
    }

    @Test
    public void registerOpensTheVendorPage() throws Exception {
        VoucherActivity activity = launch();
        button(activity, R.id.registerButton).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.vendor.example/translate-xhosa-translation-app/", browser.getDataString());
    }

    @Test
    public void freeTrialStartsThenContinues() throws Exception {
        VoucherActivity first = launch();
        button(first, R.id.trialButton).performClick();
        assertOpensMainScreen(first);
        assertTrue(settings.getBoolean("onFreeTrial", false));
        assertTrue(settings.getLong("lastRunTime", 0) > 0);

        // The second launch reads the stored onFreeTrial flag, and that changes the trial button's
        // label.
        VoucherActivity again = launch();
        Button trialButton = button(again, R.id.trialButton);
        assertEquals("Continue with trial..", trialButton.getText().toString());
        trialButton.performClick();
        assertOpensMainScreen(again);
    }

    @Test
    public void trialExpiresAfterSevenDaysOrWithTheClockSetBack() throws Exception {
        // Times are in seconds, the unit of the stored lastRunTime.
        long now = System.currentTimeMillis() / 1000;
        // There are two cases: a last run eight days back, and a last run one day in the future,
        // which stands for a clock set back since that run. Both must count as expired.
        for (long lastRunTime : new long[] {now - TimeUnit.DAYS.toSeconds(8), now + TimeUnit.DAYS.toSeconds(1)}) {
            // trialExpired is reset to false in each round, so the second case proves the activity
            // sets it again. commit() writes synchronously, so launch() sees the values.
            settings.edit().putBoolean("onFreeTrial", true).putBoolean("trialExpired", false)
                    .putLong("lastRunTime", lastRunTime).commit();
            VoucherActivity activity = launch();
            Button trialButton = button(activity, R.id.trialButton);
            assertFalse(trialButton.isEnabled());
            assertEquals("Trial Expired", trialButton.getText().toString());
            assertTrue(settings.getBoolean("trialExpired", false));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
