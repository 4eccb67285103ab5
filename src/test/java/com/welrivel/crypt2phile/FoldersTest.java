/*
 * Robolectric tests that drive Main, Detail and List through the Screens helpers the way a user
 * would, then check the result on screen, in toasts, in Main's event log and straight in the
 * database through DBengine. Each test gets a Main already set up by the field initialiser, and
 * the helpers build on it: save goes from Main to Detail and back, and list opens List from Main's
 * retrieve item. The tests expect an empty database at the start, since they read folders by the
 * numbers 1 and 2 and check exact counts.
 */
package com.welrivel.crypt2phile;

import static com.welrivel.crypt2phile.Screens.back;
import static com.welrivel.crypt2phile.Screens.log;
import static com.welrivel.crypt2phile.Screens.longPress;
import static com.welrivel.crypt2phile.Screens.menu;
import static com.welrivel.crypt2phile.Screens.open;
import static com.welrivel.crypt2phile.Screens.text;
import static com.welrivel.crypt2phile.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

    /**
     * The application context, used to open the database and the app's private files from outside
     * any screen.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * setup runs Main through create, start and resume, so Main's start-up work has already run
     * when a test body begins; tests that need start-up to see a file build a second Main after
     * writing it.
     */
    private final ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();

    /** Saves Main's textbox as a new folder through the Detail screen. */
    private void save(String text, String title, String hint, boolean star, boolean lock) {
        type(main.get(), R.id.textBox, text);
        menu(main.get(), R.id.menu_save);
        // Detail must open with Main's text in its textbox, which the next line asserts before the
        // other fields are filled in.
        Activity detail = open(main, Detail.class).get();
        assertEquals(text, text(detail, R.id.detail_textbox));
        type(detail, R.id.detail_title, title);
        type(detail, R.id.detail_keyhint, hint);
        ((CheckBox) detail.findViewById(R.id.detail_star)).setChecked(star);
        ((CheckBox) detail.findViewById(R.id.detail_deletelock)).setChecked(lock);
        // The update item must finish Detail, because back checks isFinishing before it resumes
        // Main.
        menu(detail, R.id.menu_detail_update);
        back(main, detail);
    }

    /** Stores a folder straight in the database, with dates of its own. */
    private void seed(String title, String created, String updated, String star) {
        DBengine db = new DBengine(context).open();
        // A result above zero counts as a stored row; the given dates let the sort tests order
        // folders by created and updated date.
        assertTrue(db.newFolder(title, "", "text of " + title, created, updated, "0", star) > 0);
        db.close();
    }

    private ActivityController<List> list() {
        menu(main.get(), R.id.menu_retrieve);
        return open(main, List.class);
    }

    private static View row(List list, int position) {
        // Idling the main looper lets pending layout run, so getChildAt finds the drawn row; it
        // gives null for a position that is not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getListView().getChildAt(position);
    }

    /** The titles of the list's rows, top to bottom, as the list's adapter draws them. */
    private static java.util.List<String> titles(List list) {
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            // Asking the adapter for each view with no recycled view counts every row, including
            // any the ListView has not laid out.
            View row = list.getListAdapter().getView(i, null, list.getListView());
            titles.add(((TextView) row.findViewById(R.id.foldertitle)).getText().toString());
        }
        return titles;
    }

    private Cursor folder(long num) {
        // Opens a new DBengine for each call and leaves it open; column reads the cursor without
        // moving it, so these tests rely on getFolder leaving the cursor on the row.
        return new DBengine(context).open().getFolder(num);
    }

    private static String column(Cursor c, String name) {
        // getColumnIndexOrThrow fails the test at once if a column name is wrong, rather than
        // reading index -1.
        return c.getString(c.getColumnIndexOrThrow(name));
    }

    @Test
    public void saveStoresNewFolderShownInList() {
        save("cipher one", "Bank", "my pet", true, true);
        assertTrue(log(main.get()).contains("New folder is inserted into database."));
        assertEquals("", text(main.get(), R.id.textBox));
        // A second folder with an empty title and hint and both boxes cleared, to check the
        // defaults shown for it.
        save("cipher two", "", "", false, false);

        // Folder numbers follow insert order in an empty database, so 1 is the first save.
        Cursor bank = folder(1);
        assertEquals("cipher one", column(bank, DBengine.TEXTBOX));
        assertEquals("my pet", column(bank, DBengine.KEY_HINT));
        assertEquals("1", column(bank, DBengine.LOCK));
        assertEquals("1", column(bank, DBengine.STAR));
        assertEquals("0", column(folder(2), DBengine.LOCK));
        List list = list().get();
        assertEquals("2", text(list, R.id.rec_count));
        // An empty title is shown as ~no title~ in the list.
        assertEquals(Arrays.asList("Bank", "~no title~"), titles(list));
        assertEquals("*", ((TextView) row(list, 0).findViewById(R.id.starred)).getText().toString());
        // An unstarred row shows a blank marker, hence the trim.
        assertEquals("", ((TextView) row(list, 1).findViewById(R.id.starred)).getText().toString().trim());
    }

    @Test
    public void sixthFolderIsRefused() {
        for (int i = 1; i <= 5; i++) {
            save("text " + i, "folder " + i, "", false, false);
        }
        save("text 6", "folder 6", "", false, false);
        assertEquals("* Sorry, maximum 5 folders in free version of app.", ShadowToast.getTextOfLatestToast());
        // The refused sixth folder leaves the count at 5.
        assertEquals("5", text(list().get(), R.id.rec_count));
    }

    @Test
    public void retrieveFillsTextboxAndShowsKeyHint() {
        save("the stored text", "Notes", "first pet", false, false);
        ActivityController<List> list = list();
        ListView rows = list.get().getListView();
        // performItemClick takes the row view, its position and its id, as a real tap would hand
        // them to the list's click listener.
        rows.performItemClick(row(list.get(), 0), 0, rows.getItemIdAtPosition(0));
        back(main, list.get());
        assertEquals("the stored text", text(main.get(), R.id.textBox));
        // The toast repeats the stored key hint after a fixed label.
        assertEquals("Key Hints:    first pet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void retrievedFolderSavedAgainIsReplaced() {
        // Dates in 2020 let the update date written on save be told apart from the seeded one.
        seed("Old", "2020-01-02", "2020-01-03", "0");
        ActivityController<List> list = list();
        list.get().getListView().performItemClick(row(list.get(), 0), 0, 0);
        back(main, list.get());
        type(main.get(), R.id.textBox, "new text");
        menu(main.get(), R.id.menu_save);
        Activity detail = open(main, Detail.class).get();
        // Detail opens with the retrieved folder's title and create date, so saving goes to that
        // folder rather than making a new one.
        assertEquals("Old", text(detail, R.id.detail_title));
        assertEquals("2020-01-02", text(detail, R.id.detail_createdate));
        menu(detail, R.id.menu_detail_update);
        back(main, detail);

        assertTrue(log(main.get()).contains("A folder is updated in the database."));
        Cursor old = folder(1);
        assertEquals("new text", column(old, DBengine.TEXTBOX));
        assertEquals("2020-01-02", column(old, DBengine.CREATE_DATE));
        // The create date is kept while the update date is rewritten.
        assertFalse(column(old, DBengine.UPDATE_DATE).startsWith("2020"));
        // One row remains, so the folder was replaced, not added.
        assertEquals("1", text(list().get(), R.id.rec_count));
    }

    @Test
    public void listSortsHintsAndCloses() {
        // Worked case: Beta is created 05-01 and updated 06-01, Alpha is created 03-01 and updated
        // 07-01, and Gamma is created 04-01, updated 05-01 and is the only starred folder.
        seed("Beta", "2021-05-01", "2021-06-01", "0");
        seed("Alpha", "2021-03-01", "2021-07-01", "0");
        seed("Gamma", "2021-04-01", "2021-05-01", "1");
        List list = list().get();
        // The list opens sorted by title.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles(list));
        menu(list, R.id.menu_list_sort_starred);
        assertEquals("Gamma", titles(list).get(0));
        menu(list, R.id.menu_list_sort_updatedate);
        // By update date, newest first: Alpha 07-01, Beta 06-01, Gamma 05-01.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles(list));
        menu(list, R.id.menu_list_sort_createdate);
        // By create date, newest first: Beta 05-01, Gamma 04-01, Alpha 03-01.
        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), titles(list));
        menu(list, R.id.menu_list_sort_title);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles(list));

        // This item only shows a hint; editing and deleting go through a long-press on a row.
        menu(list, R.id.menu_list_deleteedit);
        assertEquals("'Long-press' a folder to edit/delete it.", ShadowToast.getTextOfLatestToast());
        menu(list, R.id.menu_list_close);
        assertTrue(list.isFinishing());
    }

    @Test
    public void longPressInListEditsAndDeletes() {
        save("kept text", "Locked", "", false, true);
        save("gone text", "Open", "", false, false);
        ActivityController<List> list = list();
        // In title order Locked comes before Open, so row 0 is the locked folder.
        longPress(row(list.get(), 0), R.id.lp_list_edit);
        Activity detail = open(list, Detail.class).get();
        assertEquals("kept text", text(detail, R.id.detail_textbox));
        menu(detail, R.id.menu_detail_close);
        back(list, detail);

        // The delete-lock stored on the folder blocks deletion from the list.
        longPress(row(list.get(), 0), R.id.lp_list_delete);
        assertEquals("* Folder is delete-protected. Edit folder to clear delete-lock.", ShadowToast.getTextOfLatestToast());
        longPress(row(list.get(), 1), R.id.lp_list_delete);
        assertEquals("Folder is deleted from the database.", ShadowToast.getTextOfLatestToast());
        // The count on the list screen is refreshed right after the delete.
        assertEquals("1", text(list.get(), R.id.rec_count));
        assertEquals(Arrays.asList("Locked"), titles(list.get()));
        menu(list.get(), R.id.menu_list_close);
        back(main, list.get());
        // Main's log shows the deletion after the list closes and Main resumes.
        assertTrue(log(main.get()).contains("A folder is deleted from the database."));
    }

    @Test
    public void detailDeleteRespectsLockAndDropsNewFolder() {
        type(main.get(), R.id.textBox, "draft");
        menu(main.get(), R.id.menu_save);
        Activity draft = open(main, Detail.class).get();
        // Deleting a folder that was never stored just drops it with a toast.
        menu(draft, R.id.menu_detail_delete);
        assertEquals("New folder is ignored.", ShadowToast.getTextOfLatestToast());
        back(main, draft);
        // Dropping the draft also clears Main's textbox.
        assertEquals("", text(main.get(), R.id.textBox));

        save("locked text", "Locked", "", false, true);
        ActivityController<List> list = list();
        longPress(row(list.get(), 0), R.id.lp_list_edit);
        Activity detail = open(list, Detail.class).get();
        menu(detail, R.id.menu_detail_delete);
        // While the lock checkbox is still set, deletion is blocked and Detail stays open.
        assertEquals("* Folder is deleted-protected. Clear checkbox to continue.", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
        ((CheckBox) detail.findViewById(R.id.detail_deletelock)).setChecked(false);
        // With the box cleared on screen but not saved, deletion goes ahead, so Detail reads the
        // lock from its checkbox.
        menu(detail, R.id.menu_detail_delete);
        assertEquals("Folder is deleted from the database.", ShadowToast.getTextOfLatestToast());
        back(list, detail);
        assertEquals("0", text(list.get(), R.id.rec_count));
    }

    @Test
    public void oldDataFileBecomesFolderAtStart() throws Exception {
        // An old-style data file in private storage, written before a second Main is built so that
        // its start-up finds it.
        try (FileOutputStream out = context.openFileOutput("crypt2phile.txt", Context.MODE_PRIVATE)) {
            // Non-ASCII text checks that the file's UTF-8 bytes come back unchanged in the folder.
            out.write("old sécret data".getBytes("UTF-8"));
        }
        Main next = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(log(next).contains("Old file data now a folder in database."));
        // The file is removed once its data is stored.
        assertFalse(context.getFileStreamPath("crypt2phile.txt").exists());
        Cursor old = folder(1);
        assertEquals("Data from old internal file", column(old, DBengine.FOLDER_TITLE));
        assertEquals("old sécret data", column(old, DBengine.TEXTBOX));
    }

    @Test
    public void folderThatCannotBeStoredIsReportedAndOldFileKept() throws Exception {
        // Dropping the folders table of the database that the field's Main created makes the
        // inserts below fail.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("crypt2phile.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("drop table folders");
        db.close();
        save("lost text", "Lost", "", false, false);
        assertEquals("* Sorry, an unspecified database insertion error.", ShadowToast.getTextOfLatestToast());
        // No success line is logged for the failed insert.
        assertFalse(log(main.get()).contains("New folder is inserted into database."));

        try (FileOutputStream out = context.openFileOutput("crypt2phile.txt", Context.MODE_PRIVATE)) {
            out.write("old data".getBytes("UTF-8"));
        }
        Main next = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(log(next).contains("* An unspecified insert error occurred."));
        // When the folder cannot be stored, the old file is left in place.
        assertTrue(context.getFileStreamPath("crypt2phile.txt").exists());
    }

    @Test
    public void titleSearchFindsOnlyMatchingTitles() {
        seed("Bank codes", "2021-01-01", "2021-01-01", "0");
        seed("Bookmarks", "2021-01-01", "2021-01-01", "0");
        seed("Car", "2021-01-01", "2021-01-01", "0");
        // Only Bookmarks holds "ok"; a search for "o" matches Bank codes and Bookmarks but not
        // Car, giving 2.
        Cursor found = new DBengine(context).open().getAllFoldersTitleSearch("ok");
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertEquals("Bookmarks", column(found, DBengine.FOLDER_TITLE));
        assertEquals(2, new DBengine(context).open().getAllFoldersTitleSearch("o").getCount());
    }
}
