/*
 * Starts the launcher activity and checks that its list shows one title per screen in a fixed
 * order. It then checks that tapping a row starts the activity class for that position.
 */
package com.ElraVia.AnthonyRobbins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsTheScreensByTitleAndOpensTheOneTapped() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // The list is found as the first child of the content root rather than by id, so wrapping
        // it in another view would break this lookup.
        ListView listView = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Podcast", listView.getAdapter().getItem(0));
        assertEquals("Facebook", listView.getAdapter().getItem(1));

        // Each click's started intent is taken with getNextStartedActivity before the next click,
        // so the two checks do not read the same intent.
        shadowOf(listView).performItemClick(0);
        assertEquals(Podcast27947.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        shadowOf(listView).performItemClick(1);
        assertEquals(Facebook63302.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
