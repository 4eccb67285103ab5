/*
 * Checks that Help opens both from Main's options menu and from the textbox's long-press menu, and
 * that its close button and its close menu item each finish it. Each test starts from a Main that
 * is already set up, then uses Screens.open to start the activity that Main asked for.
 */
package com.welrivel.crypt2phile;

import static com.welrivel.crypt2phile.Screens.longPress;
import static com.welrivel.crypt2phile.Screens.menu;
import static com.welrivel.crypt2phile.Screens.open;
import static com.welrivel.crypt2phile.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private final ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();

    private void assertShowsHelp(Activity help) {
        // The intro view shows the intro string resource unchanged.
        assertEquals(help.getString(R.string.helpE_intro_body), text(help, R.id.helpE_intro_text));
        assertTrue(text(help, R.id.helpE_keybox_body).contains("16 ASCII characters"));
        // Help stays open until a close action is used.
        assertFalse(help.isFinishing());
    }

    @Test
    public void opensFromMenuAndClosesWithButton() {
        menu(main.get(), R.id.menu_help);
        Activity help = open(main, Help.class).get();
        assertShowsHelp(help);
        help.findViewById(R.id.help_close_button).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void opensFromLongPressAndClosesWithMenu() {
        longPress(main.get().findViewById(R.id.textBox), R.id.lp_help);
        Activity help = open(main, Help.class).get();
        assertShowsHelp(help);
        menu(help, R.id.menu_help_close);
        assertTrue(help.isFinishing());
    }
}
