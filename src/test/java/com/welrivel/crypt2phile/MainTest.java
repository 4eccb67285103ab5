/*
 * Robolectric tests of Main covering start-up messages, encrypt and decrypt round trips and their
 * error messages, the hide-key checkbox, the character count, sharing in and out, and the
 * clipboard items. Each test launches Main through launch, which first asks the package manager
 * which activity the manifest gives the intent, so the intent filters are checked along with the
 * screen. Encrypt and decrypt go through Screens.run, which waits for the engine's thread to post
 * its result before the test reads the textbox or the log.
 */
package com.welrivel.crypt2phile;

import static com.welrivel.crypt2phile.Screens.latest;
import static com.welrivel.crypt2phile.Screens.log;
import static com.welrivel.crypt2phile.Screens.longPress;
import static com.welrivel.crypt2phile.Screens.menu;
import static com.welrivel.crypt2phile.Screens.run;
import static com.welrivel.crypt2phile.Screens.text;
import static com.welrivel.crypt2phile.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the screen that the manifest gives this intent, as Android would. */
    private ActivityController<Main> launch(Intent intent) {
        // setPackage limits the lookup to this app, so only its own manifest can answer.
        ResolveInfo screen = context.getPackageManager().resolveActivity(intent.setPackage(context.getPackageName()), 0);
        assertEquals(Main.class.getName(), screen.activityInfo.name);
        // The intent is handed to the built activity, so Main sees the same action and extras.
        return Robolectric.buildActivity(Main.class, intent).setup();
    }

    private Main main() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    @Test
    public void startShowsWelcomeAndCreatesDatabase() throws Exception {
        Main main = main();
        // Prints the start-up log to the test output.
        System.out.println(log(main));
        assertTrue(log(main).contains("Welcome. Your AES+ app is ready."));
        assertTrue(log(main).contains("Max 5 folders with this free version!"));
        // Start-up creates the database file before any folder is saved.
        assertTrue(context.getDatabasePath("crypt2phile.db").exists());
    }

    @Test
    public void encryptThenDecryptGivesTextBack() throws Exception {
        Main main = main();
        // Accented letters, Japanese characters and a percent sign check that non-ASCII text
        // survives the round trip.
        String plain = "Grüße, señor: 東京 at 10%";
        type(main, R.id.textBox, plain);
        type(main, R.id.keyBox, "k3y with space!");
        run(main, R.id.encrypt_button);
        String cipher = text(main, R.id.textBox);
        assertEquals("Do NOT modify encrypted data!", latest(main));
        // Every cipher character lies in the Unicode box-drawing range U+2500 to U+256C.
        assertTrue(cipher.chars().allMatch(c -> c >= 0x2500 && c <= 0x256C));
        run(main, R.id.decrypt_button);
        assertEquals(plain, text(main, R.id.textBox));

        // Cipher text encrypted again with another key comes back through both keys in turn.
        run(main, R.id.encrypt_button);
        cipher = text(main, R.id.textBox);
        type(main, R.id.keyBox, "second");
        run(main, R.id.encrypt_button);
        // Encrypting again with another key changes the text, and decrypting with that same key
        // removes only that layer.
        assertNotEquals(cipher, text(main, R.id.textBox));
        run(main, R.id.decrypt_button);
        assertEquals(cipher, text(main, R.id.textBox));
        // The first key then removes the inner layer and gives back the plain text, so layers come
        // off in reverse order.
        type(main, R.id.keyBox, "k3y with space!");
        run(main, R.id.decrypt_button);
        assertEquals(plain, text(main, R.id.textBox));
    }

    /** "Meet at noon" encrypted with the key "right key". */
    private static final String CIPHER = "╫╄╥╇┤╈╫┸┪╂╥╊┪┭╫╁╨╄┩┲╫┭┩╀┧┸┦┷┪┬┧┿┪╈┤╊┦┲┤┾╨╀┬┢╗";

    @Test
    public void enginesReportTheirErrors() throws Exception {
        Main main = main();
        // With an empty textbox both engines log an error instead of running.
        run(main, R.id.encrypt_button);
        assertTrue(log(main).contains("* Encryption failed. Textbox is empty."));
        run(main, R.id.decrypt_button);
        assertTrue(log(main).contains("* Decryption failed. Textbox is empty."));

        type(main, R.id.textBox, "plain text");
        // A key with a non-ASCII letter is refused, and the text is left as it was.
        type(main, R.id.keyBox, "clé");
        run(main, R.id.encrypt_button);
        assertTrue(log(main).contains("* Encryption failed. Illegal key chars."));
        assertEquals("plain text", text(main, R.id.textBox));

        type(main, R.id.keyBox, "right key");
        // Index 20 of the cipher is swapped for x, a letter outside the cipher's character range,
        // so the text no longer decodes.
        type(main, R.id.textBox, CIPHER.substring(0, 20) + "x" + CIPHER.substring(21));
        run(main, R.id.decrypt_button);
        assertTrue(log(main).contains("* Decoding failed. Data is corrupted."));
        // Encrypting that mixed text is refused as well.
        run(main, R.id.encrypt_button);
        assertTrue(log(main).contains("* Encryption failed. Illegal data found."));

        type(main, R.id.textBox, CIPHER);
        type(main, R.id.keyBox, "wrong key");
        run(main, R.id.decrypt_button);
        assertTrue(log(main).contains("* Decryption failed. Wrong crypt key."));
        // A wrong key leaves the cipher text in the box.
        assertEquals(CIPHER, text(main, R.id.textBox));
        type(main, R.id.keyBox, "right key");
        run(main, R.id.decrypt_button);
        assertEquals("Meet at noon", text(main, R.id.textBox));
    }

    @Test
    public void hiddenKeyIsRememberedAndClearedOnResume() throws Exception {
        // ACTION_MAIN without the launcher category still resolves to Main.
        ActivityController<Main> screen = launch(new Intent(Intent.ACTION_MAIN));
        EditText key = screen.get().findViewById(R.id.keyBox);
        int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        ((CheckBox) screen.get().findViewById(R.id.hidekey)).setChecked(true);
        assertEquals(hidden, key.getInputType());
        // Main is destroyed and built again, so the checkbox state must be stored outside the
        // activity.
        screen.pause().stop().destroy();

        screen = launch(new Intent(Intent.ACTION_MAIN));
        key = screen.get().findViewById(R.id.keyBox);
        assertTrue(((CheckBox) screen.get().findViewById(R.id.hidekey)).isChecked());
        assertEquals(hidden, key.getInputType());
        key.setText("secret");
        // With the key hidden, a pause and resume clears the key box.
        screen.pause().resume();
        assertEquals("", key.getText().toString());

        ((CheckBox) screen.get().findViewById(R.id.hidekey)).setChecked(false);
        // Unchecking shows the key as a visible password.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, key.getInputType());
        key.setText("shown");
        // With the key shown, the key box keeps its text across a pause and resume.
        screen.pause().resume();
        assertEquals("shown", key.getText().toString());
    }

    @Test
    public void characterCountFollowsTyping() throws Exception {
        Main main = main();
        ((EditText) main.findViewById(R.id.textBox)).append("abc");
        ((EditText) main.findViewById(R.id.textBox)).append("de");
        // The count follows appended text: 3 characters plus 2 gives 5.
        assertEquals("5", text(main, R.id.textBoxcharcount));
        longPress(main.findViewById(R.id.textBox), R.id.lp_char_count);
        assertEquals("Number of characters in Textbox: 5", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textSharedByAnotherAppLandsInTextbox() throws Exception {
        // A plain-text SEND intent, as another app would deliver it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "from elsewhere");
        Main main = launch(send).get();
        assertEquals("from elsewhere", text(main, R.id.textBox));
        assertTrue(log(main).contains("Data delivered by another Android app."));
    }

    @Test
    public void shareOffersTextboxToOtherApps() throws Exception {
        Main main = main();
        type(main, R.id.textBox, "share me");
        menu(main, R.id.menu_share);
        // Share starts a chooser that wraps a SEND intent carrying the textbox.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("share me", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void copyPasteFlushAndClear() throws Exception {
        Main main = main();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        type(main, R.id.textBox, "to the clipboard");
        menu(main, R.id.menu_copy);
        assertEquals("to the clipboard", clipboard.getText().toString());

        type(main, R.id.keyBox, "key");
        menu(main, R.id.menu_clear);
        // Clear empties both the textbox and the key box, and the count drops to 0.
        assertEquals("", text(main, R.id.textBox) + text(main, R.id.keyBox));
        assertEquals("0", text(main, R.id.textBoxcharcount));
        menu(main, R.id.menu_paste);
        assertEquals("to the clipboard", text(main, R.id.textBox));

        type(main, R.id.keyBox, "key");
        // The long-press clear item also empties both boxes.
        longPress(main.findViewById(R.id.textBox), R.id.lp_clear_textbox);
        assertEquals("", text(main, R.id.textBox) + text(main, R.id.keyBox));

        menu(main, R.id.menu_flush);
        // Flush leaves the clipboard holding empty text.
        assertEquals("", clipboard.getText().toString());
        assertEquals("The system's Clipboard is erased.", latest(main));
        type(main, R.id.textBox, "old");
        menu(main, R.id.menu_paste);
        // Pasting the flushed clipboard replaces the textbox with empty text.
        assertEquals("", text(main, R.id.textBox));
    }
}
