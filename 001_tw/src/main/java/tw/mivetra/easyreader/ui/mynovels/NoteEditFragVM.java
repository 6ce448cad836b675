/*
 * Backs the note editing screen for one novel, identified by the site, name and url taken from the
 * fragment arguments. On start, loadNote runs on a background thread and reads the matching
 * favourite (alias, author, tag) and the saved note. It posts them into LiveData that the bound
 * layout shows, and keeps plain copies as the baseline. save() and hasUnsavedChanges() compare the
 * current LiveData values to that baseline through isValueChanged. Database writes, share-file
 * building and cover copying run on NovelApp's background executor, and results return to the
 * fragment as one-shot SingleLiveEvents.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import tw.mivetra.easyreader.NovelApp;
import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.dao.FileObj;
import tw.mivetra.easyreader.data.Favorite;
import tw.mivetra.easyreader.data.MyDatabase;
import tw.mivetra.easyreader.data.ReadNote;
import tw.mivetra.easyreader.sync.SyncHelper;
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.util.PrefsHelper;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class NoteEditFragVM extends BaseViewModel {

    /**
     * Starts true and is cleared only at the end of loadNote, even when neither a favourite nor a
     * note was found.
     */
    private final MutableLiveData loading = new MutableLiveData(true);
    /**
     * Set true by deleteCover and back to false by a successful importCover or by hideBusy, which
     * the fragment calls when a cover service result arrives.
     */
    private final MutableLiveData busy = new MutableLiveData(false);
    private final MutableLiveData favorite = new MutableLiveData(false);
    private final MutableLiveData title = new MutableLiveData();
    private final MutableLiveData authorData = new MutableLiveData();
    private final MutableLiveData tagData = new MutableLiveData();
    /**
     * Current note text, which may be null when no note is stored; save, hasUnsavedChanges and the
     * share file all read it.
     */
    private final MutableLiveData noteData = new MutableLiveData();

    //events
    private final SingleLiveEvent coverChoice = new SingleLiveEvent();
    /**
     * Fires with no payload to make the fragment launch the image picker.
     */
    private final SingleLiveEvent pickCover = new SingleLiveEvent();
    /**
     * Carries the cover file's absolute path after an import or delete so the fragment can drop
     * its cached image and set the activity result.
     */
    private final SingleLiveEvent coverPath = new SingleLiveEvent();
    private final SingleLiveEvent favoriteChanged = new SingleLiveEvent();
    private final SingleLiveEvent shareIntent = new SingleLiveEvent();
    private final SingleLiveEvent discardDialog = new SingleLiveEvent();
    /**
     * Sent at the end of every save; the fragment reacts by finishing the activity.
     */
    private final SingleLiveEvent saved = new SingleLiveEvent();

    private final String site;
    private final String name;
    private final String url;
    /**
     * Stays -1 until loadNote finds a favourite for the url; onChangeCover needs it to be at least
     * 0 and save updates favourite info only when it is above 0.
     */
    private int favoriteId = -1;
    /**
     * -1 means no stored note: save then inserts, and insertNote replaces this with the id the DAO
     * returns, while deleteNote sets it back to -1.
     */
    private long noteId = -1l;

    private final MyDatabase database;
    private final SyncHelper syncHelper;
    private final PrefsHelper prefsHelper;
    /**
     * alias, author, tag and savedNote are the values as loaded, used only as the baseline for
     * change checks.
     */
    private String alias;
    private String author;
    private String tag;
    private String savedNote;


    /**
     * Bundle.getString yields null for a missing key, so site, name or url can be null if the
     * caller left them out.
     */
    public NoteEditFragVM(Application app, MyDatabase database, SyncHelper syncHelper, PrefsHelper prefsHelper, Bundle args) {
        super(app);

        this.database = database;
        this.syncHelper = syncHelper;
        this.prefsHelper = prefsHelper;

        this.site = args.getString("tw.mivetra.easyreader.args.EXTRA_SITE");
        this.name = args.getString("tw.mivetra.easyreader.args.EXTRA_NAME");
        this.url = args.getString("tw.mivetra.easyreader.args.EXTRA_URL");
    }

    /**
     * Runs on the background executor, which is why every LiveData here is set with postValue. The
     * title falls back to the novel name when the alias is blank; for example, alias "  " and name
     * "Foo" make the title "Foo".
     */
    private void loadNote() {
        // fav
        Favorite fav = database.favoriteDao().getFavoriteByUrl(url);
        if(fav != null) {
            favoriteId = fav.id;
            alias = fav.alias;
            author = fav.author;
            tag = fav.tag;
            if (alias == null || alias.trim().length() == 0) {
                title.postValue(name);
            }
            else {
                title.postValue(alias);
            }
            authorData.postValue(author);
            tagData.postValue(tag);
            favorite.postValue(true);
        }

        // note
        ReadNote note = database.readNoteDao().findNote(site, url);
        // With no stored note, noteData keeps its initial null and noteId stays -1, so a later
        // non-blank save inserts.
        if(note != null) {
            noteId = note.noteId;
            savedNote = note.note;
            noteData.postValue(note.note);
        }
        loading.postValue(false);
    }


    public LiveData getBusy() {
        return busy;
    }

    public LiveData getCoverPath() {
        return coverPath;
    }

    /**
     * The first argument is the result of syncHelper's check against the current sync items from
     * prefs, computed at write time.
     */
    private void saveFavorite(String favAlias, String favAuthor, String favTag) {
        database.favoriteDao().updateFavoriteInfo(syncHelper.hasSyncedId11(prefsHelper.getSyncItems()), favoriteId,
                favAlias, favAuthor, favTag);
    }

    /**
     * Keeping the returned id means a second save on the same screen updates this row instead of
     * inserting another.
     */
    private void insertNote(String note) {
        noteId = database.readNoteDao().insertNote(site, name, url, note,
                syncHelper.hasSyncedId15(prefsHelper.getSyncItems()));
    }

    /**
     * Only marks the row through setNoteDeleted and then resets noteId, so a later non-blank save
     * inserts again.
     */
    private void deleteNote() {
        database.readNoteDao().setNoteDeleted(noteId, syncHelper.hasSyncedId15(prefsHelper.getSyncItems()));
        noteId = -1l;
    }

    private void updateNote(String note) {
        database.readNoteDao().updateNote(noteId, note, syncHelper.hasSyncedId15(prefsHelper.getSyncItems()));
    }

    /**
     * Called on the background executor by share(). It writes the author and note into a cache
     * file named after the sanitised novel name and posts a send intent carrying that file, or
     * shows a toast and posts nothing.
     */
    private void buildShareIntent() {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.label_note_share, name));
        Uri uri = null;
        String cacheRoot = IOUtils.getCacheRoot(getApplication());
        if(cacheRoot == null) {
            showToast(R.string.msg_unexpected_error2);
            return;
        }
        File dest = new File(cacheRoot, IOUtils.sanitizeFileName(name));
        try {
            PrintWriter writer = new PrintWriter(dest);
            writer.println(getString(R.string.label_author, authorData.getValue()));
            writer.println("-----");
            writer.println(getString(R.string.label_note, noteData.getValue()));
            writer.flush();
            writer.close();
            // Below Android N a plain file Uri is attached. From N on, a FileProvider content Uri
            // is used together with the read-grant flag, because file Uris passed to other apps
            // fail there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(dest);
            } else {
                try {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(getApplication(), "tw.mivetra.easyreader.fileProvider", dest);
                }
                catch (Exception e) {}
            }

            // A FileProvider failure is swallowed above and leaves uri null, which ends here with
            // the generic error toast.
            if(uri == null) {
                showToast(R.string.msg_unexpected_error2);
                return;
            }

            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Sends the file as an EXTRA_STREAM attachment with an email MIME type, so the chooser
            // offers mail clients.
            intent.setType("message/rfc822");
            shareIntent.postValue(intent);
        }
        catch (IOException e) {
            showToast(e.toString());
        }
    }

    /**
     * Treats null and blank as the same empty value and compares non-blank values exactly. For
     * example, (null, "  ") gives false, ("x", null) gives true, and ("abc", "abc ") gives true
     * because trailing spaces are not trimmed before equals.
     */
    private boolean isValueChanged(String savedValue, String newValue) {
        if(newValue != null && newValue.trim().length() > 0) {
            if (savedValue == null || savedValue.trim().length() == 0) {
                return true;
            } else {
                return !newValue.equals(savedValue);
            }
        }
        else if(savedValue != null && savedValue.trim().length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Resolves the picked Uri to a path through FileUtils and stops with a toast if that fails.
     * Otherwise it takes persistable read permission on the Uri before the copy is started on the
     * background executor.
     */
    public void onCoverPicked(Uri uri) {
        DocumentFile dfile = DocumentFile.fromSingleUri(getApplication(), uri);
        String path = FileUtils.getFullPathFromUri(getApplication(),dfile.getUri() ,false, true);
        if(path == null) {
            showToast(R.string.toast_msg_unexpected_error);
            return;
        }
        else {
            getApplication().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            importCoverAsync(site, url, path);
        }
    }

    private void importCoverAsync(String site, String url, String path) {
        NovelApp.backgroundExecutor().execute(() -> importCover(site, url, path));
    }

    /**
     * The indices follow the item order the fragment gives the choice dialog: 0 is "select file",
     * which opens the picker, and 1 is "reset", which deletes the cover.
     */
    public void onCoverChoice(int which) {
        if(which == 0) {
            pickCover.sendEmpty();
        }
        else if(which == 1) {
            NovelApp.backgroundExecutor().execute(() -> deleteCover());
        }
    }

    /**
     * Copies the picked image over the cover file from IOUtils.getCoverFile, and returns silently
     * when that file is null. A content Uri path is read through the ContentResolver; any other
     * path is read as a local file.
     */
    private void importCover(String site, String url, String path) {
        boolean done = false;
        File file = IOUtils.getCoverFile(getApplication(), site, url, false);
        if(file == null) {
            return;
        }
        FileObj recv = new FileObj(getApplication(), file);
        try {
            if (FileUtils.isContentUri(path, true)) {
                ContentResolver resolver = getApplication().getContentResolver();
                InputStream inputStream = resolver.openInputStream(Uri.parse(path));
                done = recv.copyFrom(inputStream);
            } else {
                FileObj src = new FileObj(getApplication(), new File(path));
                // A missing source or a directory leaves done false, so nothing is posted and no
                // toast appears.
                if(src.exists() && !src.isDirectory()) {
                    done = recv.copyFrom(src.getInputStream());
                }
            }
        } catch (IOException e) {
            done = false;
            showToast(R.string.toast_msg_unexpected_error);
        }
        // Only on success is busy cleared and the path delivered. onCoverImported uses setValue,
        // so it is handed to the main executor.
        if(done) {
            busy.postValue(false);
            NovelApp.mainExecutor().execute(() -> onCoverImported(file));
        }
    }

    /**
     * Deletes the cover file if it exists. The path is still reported so the fragment drops its
     * cached image, and nothing is reported when getCoverFile returns null.
     */
    private void deleteCover() {
        final File file = IOUtils.getCoverFile(getApplication(), site, url, false);
        if(file != null && file.exists()) {
            file.delete();
        }
        busy.postValue(true);
        if(file != null) {
            NovelApp.mainExecutor().execute(() -> onCoverDeleted(file));
        }
    }

    private void onCoverImported(File file) {
        coverPath.setValue(file.getAbsolutePath());
    }

    private void onCoverDeleted(File file) {
        coverPath.setValue(file.getAbsolutePath());
    }

    public SingleLiveEvent getSaved() {
        return saved;
    }

    public String getSite() {
        return site;
    }

    /**
     * Plain text input with the keyboard's suggestion strip turned off.
     */
    public int getInputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }

    public LiveData getLoading() {
        return loading;
    }

    public MutableLiveData getNoteData() {
        return noteData;
    }

    public String getName() {
        return name;
    }

    public MutableLiveData getTag() {
        return tagData;
    }

    public String getUrl() {
        return url;
    }

    public LiveData getFavorite() {
        return favorite;
    }

    public LiveData getShareIntent() {
        return shareIntent;
    }

    void hideBusy() {
        busy.postValue(false);
    }

    public void share() {
        NovelApp.backgroundExecutor().execute(() -> buildShareIntent());
    }

    public SingleLiveEvent getDiscardDialog() {
        return discardDialog;
    }

    /**
     * Called from the fragment's back handling. When any field differs from the loaded baseline,
     * it also posts a ConfirmDialog tagged with discardEventKey; a positive answer makes the
     * fragment finish the activity. It returns whether such a difference exists.
     */
    public boolean hasUnsavedChanges() {
        String newAlias = (String)title.getValue();
        String newAuthor = (String)authorData.getValue();
        String newTag = (String)tagData.getValue();
        String newNote = (String)noteData.getValue();

        // loadNote shows the novel name in the title when the alias is blank, so a title equal to
        // the name counts as an empty alias. With name "Foo", alias null and title "Foo", newAlias
        // becomes "" and no change is reported.
        if(newAlias != null && newAlias.trim().equals(name)) {
            newAlias = "";
        }

        boolean warn = (isValueChanged(alias, newAlias) || isValueChanged(author, newAuthor) || isValueChanged(tag, newTag) ||
                isValueChanged(savedNote, newNote));
        if(warn) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(NoteEditFragment.discardEventKey);
            builder.setMessage(getString(R.string.edit_note_confirm_msg_discard_changes));
            discardDialog.setValue(builder.build());
        }
        return warn;
    }


    public LiveData getPickCover() {
        return pickCover;
    }

    public LiveData getCoverChoice() {
        return coverChoice;
    }

    public LiveData getFavoriteChanged() {
        return favoriteChanged;
    }

    public MutableLiveData getTitle() {
        return title;
    }

    public MutableLiveData getAuthor() {
        return authorData;
    }

    /**
     * The writes are only queued on the background executor. The toast and the saved event, which
     * closes the screen, follow at once without waiting for them.
     */
    public void save() {
        String newAlias = (String)title.getValue();
        String newAuthor = (String)authorData.getValue();
        String newTag = (String)tagData.getValue();

        if(newAlias != null && newAlias.trim().equals(name)) {
            newAlias = "";
        }

        // Favourite info is written only for a favourite found by loadNote. favoriteChanged is
        // sent before saved, so the fragment sets its result with the edited name before it
        // finishes.
        if(favoriteId > 0 && (isValueChanged(alias, newAlias) || isValueChanged(author, newAuthor) ||
                isValueChanged(tag, newTag))) {
            // A separate local is needed because newAlias is reassigned above, and a lambda may
            // only capture effectively final variables.
            String saveAlias = newAlias;
            NovelApp.backgroundExecutor().execute(() -> saveFavorite(saveAlias,newAuthor, newTag));
            favoriteChanged.sendEmpty();
        }

        String newNote = (String)noteData.getValue();
        if(isValueChanged(savedNote, newNote)) {
            // No stored note and non-blank text means insert; a stored note whose text is now
            // blank is deleted; a stored note with new non-blank text is updated.
            if(noteId == -1l) {
                // new
                if(newNote != null && newNote.trim().length() > 0) {
                    NovelApp.backgroundExecutor().execute(() -> insertNote(newNote));
                }
            }
            else {
                if(newNote == null || newNote.trim().length() == 0) {
                    NovelApp.backgroundExecutor().execute(() -> deleteNote());
                }
                else {
                    NovelApp.backgroundExecutor().execute(() -> updateNote(newNote));
                }
            }
        }
        showToast(R.string.edit_note_toast_msg_saved);
        saved.sendEmpty();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        NovelApp.backgroundExecutor().execute(() -> loadNote());
    }

    @Override
    protected void onInit() {
        super.onInit();
        // the factory starts a view model once, by onInit; the note loads then
        onLoad();
    }

    /**
     * Ignored until loadNote has found a favourite. The posted key becomes the choice dialog's
     * event tag, so the fragment can route the answer back to onCoverChoice.
     */
    public void onChangeCover() {
        if(favoriteId < 0) {
            return;
        }

        coverChoice.setValue(NoteEditFragment.coverEventKey);
    }
}
