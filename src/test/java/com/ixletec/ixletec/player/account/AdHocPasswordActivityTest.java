/*
 * Drives the ad hoc password screen against a local HTTPS stub server. Each test starts the server
 * on a free port and opens the screen with a share URL on that port, then types into the password
 * field and taps Continue. The answer comes back off the main thread, so waitFor polls a condition
 * while idling the main looper. A right passcode must finish the screen with that passcode as its
 * result, and a wrong one must leave the screen open with the field cleared and a toast shown.
 */
package com.ixletec.ixletec.player.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ixletec.ixletec.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

import stubs.server.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class AdHocPasswordActivityTest {

    private CompanyServer company;
    private AdHocPasswordActivity activity;
    private EditText field;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server and tearDown stops it, so no server state carries from one
        // test to the next.
        company = new CompanyServer(new File("stubs/data/company"));
        // Port 0 lets the system choose a free port; start returns the bound one, which the URL
        // below must use.
        int port = company.start("127.0.0.1", 0, new File(CompanyServer.KEYSTORE),
                CompanyServer.KEYSTORE_PASSWORD.toCharArray());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdHocPasswordActivity.class)
                .putExtra(AdHocPasswordActivity.urlExtraKey,
                        new URL("https://localhost:" + port + "/api/share/xwelcome?xml=0.5"));
        // setup() takes the screen through create, start and resume, so the views looked up next
        // already exist.
        activity = Robolectric.buildActivity(AdHocPasswordActivity.class, intent).setup().get();
        field = (EditText) activity.findViewById(R.id.adhoc_password);
    }

    @After
    public void tearDown() {
        company.stop();
    }

    @Test
    public void returnsTheRightPasscode() throws Exception {
        field.setText("open-sesame");
        // The check runs against the server, so the result is read only after waitFor has seen the
        // screen finishing.
        activity.findViewById(R.id.adhoc_continue).performClick();
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("open-sesame", shadowOf(activity).getResultIntent()
                .getStringExtra(AdHocPasswordActivity.passcodeExtraKey));
    }

    @Test
    public void staysOpenAndClearedForAWrongPasscode() throws Exception {
        // Continue starts disabled on an empty field and turns on once text is in it; the test
        // needs both states.
        assertFalse(activity.findViewById(R.id.adhoc_continue).isEnabled());
        field.setText("guess");
        assertTrue(activity.findViewById(R.id.adhoc_continue).isEnabled());
        activity.findViewById(R.id.adhoc_continue).performClick();
        // A wrong passcode ends in a toast instead of finishing, so the toast marks the server's
        // answer as handled.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertFalse(activity.isFinishing());
        // After a rejection the field is emptied and left editable, and Continue is disabled again
        // because the field is empty.
        assertEquals("", field.getText().toString());
        assertTrue(field.isEnabled());
        assertFalse(activity.findViewById(R.id.adhoc_continue).isEnabled());
        assertEquals(activity.getText(R.string.adhoc_password_wrong), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDialogsButtonsHaveASize() {
        // Idling the main looper lets layout run, so the buttons have real widths and heights
        // before they are measured.
        shadowOf(Looper.getMainLooper()).idle();
        // Each button is at least a touch target, 48dp a side
        float target = 48 * activity.getResources().getDisplayMetrics().density;
        // On a density of 2.0 the bound is 96 px, and each button must reach it in both width and
        // height.
        for (int id : new int[] {R.id.adhoc_cancel, R.id.adhoc_continue}) {
            View button = activity.findViewById(id);
            assertTrue(button.getWidth() >= target && button.getHeight() >= target);
        }
    }

    /** Runs the main looper until the condition holds; the server answers on another thread. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 15 s limit is real time. Each round sleeps 20 ms so the server thread can answer,
        // then runs what it posted to the main looper.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            // Once the limit passes, the test fails with "timed out" instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
