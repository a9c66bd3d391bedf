package com.ElraVia.AnthonyRobbins;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsTheScreensByTitleAndOpensTheOneTapped() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView listView = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Podcast", listView.getAdapter().getItem(0));
        assertEquals("Facebook", listView.getAdapter().getItem(1));

        shadowOf(listView).performItemClick(1);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Facebook63302.class.getName(), started.getComponent().getClassName());
    }
}
