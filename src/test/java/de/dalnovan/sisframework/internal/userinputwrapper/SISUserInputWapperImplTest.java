/*
 * Checks the user input wrapper end to end. A request with a listener appears as a prompt from the
 * fixture, and answering it through SISManager's wrapper calls the listener with the type and the
 * answer. A second request of type 1 that names a library is expected to start the critical
 * message activity with a permission message.
 */
package de.dalnovan.sisframework.internal.userinputwrapper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import de.dalnovan.sisframework.FrameworkFixture;
import de.dalnovan.sisframework.SISCriticalMessageActivity;
import de.dalnovan.sisframework.SISManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A prompt reaches the app's receiver and its answer the listener; request 1 opens the critical message. */
@RunWith(RobolectricTestRunner.class)
public class SISUserInputWapperImplTest {

    @Test
    public void aPromptReachesTheAppAndItsAnswerTheListener() throws Exception {
        FrameworkFixture f = new FrameworkFixture("server");
        SISUserInputWapperImpl wrapper = (SISUserInputWapperImpl) SISManager.GetSISUserInputWrapper();
        List<String> answers = new ArrayList<>();
        // The listener joins the type and the answer with a colon, so one answer "1234" to a type
        // 100 prompt gives exactly "100:1234".
        wrapper.requestUserInput(f.app, 100, null, (type, answer) -> answers.add(type + ":" + answer));
        FrameworkFixture.Prompt prompt = f.nextPrompt();
        assertEquals(100, prompt.type());
        SISManager.GetSISUserInputWrapper().returnResponse(prompt.id(), "1234");
        assertEquals(List.of("100:1234"), answers);

        // No listener is passed here, so the test checks only the prompt and the activity that
        // gets started.
        wrapper.requestUserInput(f.app, 1, "messaging", null);
        assertEquals(1, f.nextPrompt().type());
        Intent started = shadowOf(f.app).getNextStartedActivity();
        assertEquals(SISCriticalMessageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("No permission to use messaging library", started.getStringExtra(SISCriticalMessageActivity.MESSAGE));
    }
}
