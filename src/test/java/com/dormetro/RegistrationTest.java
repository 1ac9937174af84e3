/*
 * Robolectric tests of sign-up, driven through TestSupport helpers: one run goes from the number
 * to the main screen and checks what was stored, and the other checks that a bad number and a
 * wrong SMS code are refused.
 */
package com.dormetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.dormetro.utility.SharedPrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** A1 + A2: number, code from the SMS, profile name; tokens and ids stored, main screen opened with a first sync. */
    @Test
    public void registersWithTheSmsCodeAndOpensTheMainScreen() throws Exception {
        Intent main = TestSupport.register("5550101", "Alice");
        assertEquals(DrawerActivity.class.getName(), main.getComponent().getClassName());
        // The test reads a ResetDB extra of 1 as the first-sync request; if the extra is missing,
        // the default of 0 fails the check.
        assertEquals(1, main.getIntExtra("ResetDB", 0));
        android.content.Context app = RuntimeEnvironment.getApplication();
        assertEquals(100, SharedPrefManager.getRegisterStatus(app));
        assertTrue(SharedPrefManager.getAccessToken(app).length() > 0);
        assertNotEquals(0L, SharedPrefManager.getUserID(app));
    }

    /** A1: an empty or too short number is refused with the app's message, and a wrong code returns to the SMS step. */
    @Test
    public void refusesABadNumberAndAWrongCode() throws Exception {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The number layout appears only after queued main-looper work runs, so the click waits
        // for it.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.layout_keyinmobile).isShown());
        EditText number = activity.findViewById(R.id.txtRegisterMobileNumber);
        // The field is still empty here, which is why the click gives the error.
        activity.findViewById(R.id.btRegisterMobile_Next).performClick();
        assertEquals(activity.getString(R.string.error_invalid_register_mobile_number), number.getError().toString());
        assertTrue(activity.findViewById(R.id.layout_keyinmobile).isShown());

        RegisterActivity sms = TestSupport.registerToSmsStep("5550102").get();
        EditText code = sms.findViewById(R.id.txtRegisterSMS);
        // Setting six digits starts the check without any button press, and the reply arrives
        // later, so the test idles until an error is set.
        code.setText("000000");
        TestSupport.idleUntil(() -> code.getError() != null);
        assertEquals(sms.getString(R.string.chat_register_wrong_sms_code), code.getError().toString());
        assertTrue(sms.findViewById(R.id.layout_keyinsms).isShown());
    }
}
