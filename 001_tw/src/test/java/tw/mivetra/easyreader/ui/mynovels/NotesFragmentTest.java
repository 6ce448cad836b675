/*
 * A Robolectric test takes a note through its life. It writes the note in the note editor and
 * finds it on the notes page, tab page 0. From there it reopens the editor through a list click
 * and shares the note as a mail with the note attached as a file. Then it edits the note and
 * removes it in action mode. writeNote is the shared step that opens an editor, waits for any
 * earlier text and saves new text. Each result is checked by polling the database or the view
 * models.
 */
package tw.mivetra.easyreader.ui.mynovels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.mivetra.easyreader.ui.mynovels.Lists.*;
import static tw.mivetra.easyreader.work.DownloadWorkTest.off;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.ViewModelProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.List;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.ReadNoteData;
import tw.mivetra.easyreader.util.IOUtils;

/** Job 17: a note written on a novel, listed, edited, shared as the mail the code builds, deleted. */
@RunWith(RobolectricTestRunner.class)
public class NotesFragmentTest {

    @After
    public void close() {
        closeAll();
    }

    /**
     * The note's host and novel url, with which findNote looks the row up.
     */
    static final String HOST = "www.xbiquge.la", URL = "https://www.xbiquge.la/10/1/";

    /** Opens the note editor given, waits for the note saved before (if any), types the note and saves it. */
    static NoteEditFragVM writeNote(Intent editor, String before, String text) throws InterruptedException {
        // The editor is built directly, not through Lists.open, so closeAll does not destroy it.
        NoteEditActivity a = Robolectric.buildActivity(NoteEditActivity.class, editor).setup().get();
        NoteEditFragVM vm = new ViewModelProvider(shown(a, NoteEditFragment.class)).get(NoteEditFragVM.class);
        // With no earlier note, the wait ends at once. Otherwise it waits until the saved text has
        // loaded, so the load cannot overwrite the new text.
        await(() -> before == null || before.equals(vm.getNoteData().getValue()));
        vm.getNoteData().setValue(text);
        vm.save();
        return vm;
    }

    @Test
    public void writeListEditShareDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyDatabase db = MyDatabase.getInstance(app);
        // FileProvider's cached folders outlive a test (an earlier test's app had other ones)
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        writeNote(NoteEditActivity.newIntent(app, HOST, "Novel", URL, false), null, "first");
        // awaitDb waits until the row exists, and then its note field is compared.
        assertEquals("first", awaitDb(() -> db.readNoteDao().findNote(HOST, URL)).note);

        NotesFragment f = myNovelsPage(0, NotesFragment.class);
        NotesFragVM vm = new ViewModelProvider(f).get(NotesFragVM.class);
        // An empty or null list gives null, which keeps the wait going until the saved note is
        // listed.
        List<ReadNoteData> notes = await(() -> {
            List<ReadNoteData> l = vm.getResultList().getValue();
            return l == null || l.isEmpty() ? null : l;
        });
        assertEquals("Novel", notes.get(0).name);

        vm.handleClick(notes.get(0)); // opens the editor on this note
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(NoteEditActivity.class.getName(), edit.getComponent().getClassName());
        // The intent the list click started is built into an editor screen by hand.
        NoteEditActivity a = Robolectric.buildActivity(NoteEditActivity.class, edit).setup().get();
        NoteEditFragVM editor = new ViewModelProvider(shown(a, NoteEditFragment.class)).get(NoteEditFragVM.class);
        // Sharing waits until the saved text has loaded, so the mail carries "first".
        await(() -> "first".equals(editor.getNoteData().getValue()));
        editor.share(); // a mail with the note as a file, through the app's file provider
        Intent mail = await(() -> (Intent) editor.getShareIntent().getValue());
        // The toast message is shown on failure, naming why no mail intent was made.
        assertTrue("no mail: " + editor.getToastMessage().getValue(), mail != null);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("tw.mivetra.easyreader.fileProvider", file.getAuthority());
        // The attachment is looked up in the app's cache root by the uri's last path segment.
        File sent = new File(IOUtils.getCacheRoot(app), file.getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8).contains("first"));

        editor.getNoteData().setValue("second");
        editor.save();
        // The read gives null until "second" is stored, so the wait covers the save.
        assertEquals("second", awaitDb(() -> "second".equals(db.readNoteDao().findNote(HOST, URL).note) ? "second" : null));

        vm.toggleSelection(notes.get(0)); // action mode: remove the selected notes
        f.onOtherActionItemClicked(null, new RoboMenuItem(R.id.menu_remove));
        ok();
        // The wait ends only once the list is non-null and empty.
        assertTrue(await(() -> vm.getResultList().getValue() != null && vm.getResultList().getValue().isEmpty()));
    }
}
