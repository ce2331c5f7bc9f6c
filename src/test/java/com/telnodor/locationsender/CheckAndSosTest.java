/*
 * Checks the one-shot position texts. A Check tap or a confirmed SOS queues a request in the
 * activity. The next location fed through fix answers it by texting each enabled slot that has a
 * number. Tests read the last text from the SmsManager shadow, and clear it to prove that later
 * locations send nothing.
 */
package com.telnodor.locationsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.telephony.SmsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CheckAndSosTest extends LaunchedApp {

    /**
     * Grants location and SMS so the service can get updates and texts can go out; only slot 1
     * gets a number.
     */
    private void launchWithContact() {
        launch(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS);
        activity.numTel1Text.setText("555 0101");
    }

    /**
     * SOS asks for confirmation first, so the chosen dialog button is clicked and the main looper
     * idled before the test checks anything.
     */
    private void sos(int button) {
        activity.sosButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkSendsThePositionOnce() {
        launchWithContact();
        activity.checkButton.performClick();
        // Worked format: 45.5 reads 45°30'0.0" N and -73.25 reads 73°15'0.0" W, with the sign
        // choosing the hemisphere, followed by a map link with six decimals.
        fix(45.5, -73.25, 30, 0);

        String text = lastSms();
        assertTrue(text, text.startsWith("Check "));
        assertTrue(text, text.contains(" 45\u00b030'0.0\" N/ 73\u00b015'0.0\" W\nhttps://maps.google.com/?q=45.500000,-73.250000"));
        assertEquals("555 0101", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

        // The one-shot request is removed after its fix.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        fix(45.6, -73.25, 30, 0);
        assertNull(lastSms());
    }

    @Test
    public void sosSendsAfterConfirmation() {
        launchWithContact();
        // The negative button cancels, so nothing is left waiting for a location.
        sos(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.pendingSends.isEmpty());

        sos(AlertDialog.BUTTON_POSITIVE);
        fix(-33.9, 18.4, 10, 0);
        assertTrue(lastSms(), lastSms().startsWith("SOS "));
        // A negative latitude is written with S before the longitude part.
        assertTrue(lastSms(), lastSms().contains(" S/ 18"));
    }

    @Test
    public void onlyEnabledSlotsWithANumberAreTexted() {
        launchWithContact();
        // Slot 2 has a number but its switch is off, so only slot 1 may be texted.
        activity.numTel2Text.setText("555 0102");
        activity.contact2Switch.setChecked(false);
        activity.checkButton.performClick();
        fix(45.5, -73.25, 30, 0);
        assertEquals("555 0101", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());

        // With slot 1 emptied, no slot qualifies: nothing is sent and a toast reports the missing
        // number.
        activity.numTel1Text.setText("");
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        activity.checkButton.performClick();
        fix(45.5, -73.25, 30, 0);
        assertNull(lastSms());
        assertEquals(app.getString(R.string.emptyNumTel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapsBeforeAFixAreAllAnsweredInOrder() {
        launchWithContact();
        // Check and SOS are both queued before any location arrives; one location must answer both
        // in order, so SOS is the last text.
        activity.checkButton.performClick();
        sos(AlertDialog.BUTTON_POSITIVE);
        fix(45.5, -73.25, 30, 0);
        assertTrue(lastSms(), lastSms().startsWith("SOS "));
        assertTrue(activity.pendingSends.isEmpty());

        // A later tap makes a fresh request, which shows the queue was emptied and not blocked.
        activity.checkButton.performClick();
        fix(45.5, -73.25, 30, 0);
        assertTrue(lastSms(), lastSms().startsWith("Check "));
    }
}
