/*
 * Drives AcceptDialog under Robolectric. Each test opens the dialog with an intent carrying two
 * newline-separated file names, then either clicks a button or advances the main looper's clock,
 * and checks that the activity finishes and which answer codes were broadcast. answers() rebuilds
 * the whole list from the application's recorded broadcasts on every call, so answers from an
 * earlier dialog in the same test stay in the list and later checks must include them.
 */
package com.oppo.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AcceptDialog: the names of the incoming files, and the user's answer. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Every dialog opened in one test uses this application, so its recorded broadcasts add up
     * across open() calls.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void acceptDialogShowsTheNamesAndBroadcastsTheAnswer() {
        AcceptDialog reject = open();
        assertEquals("a.jpg\nb.txt\n", ((TextView) reject.findViewById(R.id.content)).getText().toString());
        // button2 is the dialog's negative button; the test expects it to broadcast REJECTFILE.
        reject.findViewById(android.R.id.button2).performClick();
        // Idling runs the work the click posted to the main looper before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reject.isFinishing());
        assertEquals(List.of(AcceptDialog.REJECTFILE), answers());

        AcceptDialog accept = open();
        accept.findViewById(android.R.id.button1).performClick();
        // Twenty seconds is past the ten-second timeout, yet the list must end with just one
        // ACCEPTFILE after the earlier REJECTFILE, so no timeout may add a second answer once a
        // dialog was answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(accept.isFinishing());
        assertEquals(List.of(AcceptDialog.REJECTFILE, AcceptDialog.ACCEPTFILE), answers());
    }

    @Test
    public void acceptDialogRejectsWhenNotAnsweredWithinTenSeconds() {
        AcceptDialog dialog = open();
        // Nine seconds, then one more: no answer is expected before ten seconds and a REJECTFILE
        // exactly at ten.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(dialog.isFinishing());
        assertTrue(answers().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(dialog.isFinishing());
        assertEquals(List.of(AcceptDialog.REJECTFILE), answers());
    }

    private AcceptDialog open() {
        Intent intent = new Intent(app, AcceptDialog.class).putExtra("FILENAMES", "a.jpg\nb.txt\n");
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be clicked.
        return Robolectric.buildActivity(AcceptDialog.class, intent).setup().get();
    }

    /**
     * Gathers the "accepted" extra of every data-service broadcast, in the order sent; -1 marks a
     * broadcast without that extra.
     */
    private List<Integer> answers() {
        List<Integer> answers = new ArrayList<Integer>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.oppo.wifidirect.dataservice".equals(intent.getAction())) {
                answers.add(intent.getIntExtra("accepted", -1));
            }
        }
        return answers;
    }
}
