/*
 * Launches ActivityTest twice. The first launch shows the disclaimer text with Accept and Decline
 * visible and Close invisible, and tapping Accept starts Principale and finishes the activity. The
 * second launch is a new instance that goes straight to Principale, which shows that the
 * acceptance outlasts the first activity.
 */
package it.calsarix.comeintomycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityTestTest {

    @Test
    public void disclaimerUntilAcceptedThenStraightToPrincipale() {
        ActivityTest first = Robolectric.buildActivity(ActivityTest.class).setup().get();
        assertEquals(first.getString(R.string.lbl_disclaimer),
                ((TextView) first.findViewById(R.id.lblMessage)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.btnAccept).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.btnDecline).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.btnClose).getVisibility());

        // A tap through the view, so it goes through whatever handler the layout or the code
        // attaches to the button.
        first.findViewById(R.id.btnAccept).performClick();
        assertEquals(Principale.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // A new instance, so nothing from the first one carries over except what acceptance
        // stored.
        ActivityTest second = Robolectric.buildActivity(ActivityTest.class).setup().get();
        assertEquals(Principale.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }
}
