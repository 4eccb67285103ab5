package com.welrivel.crypt2phile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app's screens as a user does: menus, long-press menus, buttons, screens started and left. */
final class Screens {

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** Main's event log; the newest line comes first. */
    static String log(Activity main) {
        return text(main, R.id.eventBox);
    }

    /** The newest line of Main's event log, without its time stamp. */
    static String latest(Activity main) {
        // substring(10) drops the 10-character time stamp, so a line shorter than that throws.
        return log(main).split("\n")[0].substring(10);
    }

    /** Taps encrypt or decrypt and waits until the engine's thread posts its result. */
    static void run(Activity main, int buttonId) throws InterruptedException {
        main.findViewById(buttonId).performClick();
        // The engine runs on another thread and logs "has started" first. This polls for up to 500
        // × 20 ms = 10 s, idling the looper so the posted result is applied. If it times out, it
        // returns quietly and the caller's assertion fails.
        for (int i = 0; i < 500 && latest(main).contains("has started"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void menu(Activity a, int itemId) {
        shadowOf(a).clickMenuItem(itemId);
    }

    /** Long-presses a view and picks an item of the context menu that opens. */
    static void longPress(View v, int itemId) {
        v.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The long-press menu is read as the latest alert dialog, whose adapter holds the menu
        // items.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Adapter items = shadowOf(dialog).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no such long-press item");
    }

    /** The screen that the last action started, opened over the one it left. */
    static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> screen) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen that was left is paused and stopped, as Android would do.
        from.pause().stop();
        // The started screen is built from the recorded intent, because nothing else runs it.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Back to a screen once the one over it has finished. */
    static void back(ActivityController<?> to, Activity finished) {
        assertEquals(true, finished.isFinishing());
        // The lower screen is brought back so its restart and resume work runs.
        to.restart().resume();
    }
}
