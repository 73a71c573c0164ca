/*
 * Robolectric test that accepting the terms of service starts the home screen and finishes the
 * terms screen, and that a second launch skips the terms. Acceptance must persist between the two
 * launches in this one test, and the inherited start and nextStarted helpers start an activity and
 * read the intent it launched.
 */
package com.zalnolin.pharmkit;

import android.content.Intent;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.pharmkit.ui.activities.newActivities.HomeScreenActivity;
import com.zalnolin.pharmkit.ui.activities.newActivities.PHKTermsOfServiceActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void acceptingTheTermsOpensHomeAndTheNextStartSkipsThem() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof teldator.lawtons.Application);
        assertEquals("lawtons", FMSApplication.APP_LOG_TAG);

        PHKTermsOfServiceActivity terms = start(PHKTermsOfServiceActivity.class);
        terms.findViewById(R.id.acceptButton).performClick();
        Intent home = nextStarted(terms);
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(terms.isFinishing());

        PHKTermsOfServiceActivity again = start(PHKTermsOfServiceActivity.class);
        // A null accept button shows that the second launch never inflated the terms layout.
        assertNull(again.findViewById(R.id.acceptButton));
        assertEquals(HomeScreenActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }
}
