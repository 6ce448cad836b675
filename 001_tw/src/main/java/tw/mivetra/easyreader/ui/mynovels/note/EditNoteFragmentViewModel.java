/*
 * Holds the editable alias, author, tag and note for one novel, identified by site and URL, and
 * writes changes to the favorite and note tables of MyDatabase. loadData reads stored values on
 * the IO executor into LiveData the form binds to, and keeps copies in the saved fields. save and
 * checkDiscardChanges compare the current values against those copies. Database and file work runs
 * on the IO executor, and results that drive the UI leave as single-delivery events. Cover
 * picking, copying and reset, and sharing the note as an emailed text file, also start here.
 */
package tw.mivetra.easyreader.ui.mynovels.note;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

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
import tw.mivetra.easyreader.ui.share.dialog.ConfirmDialog;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.util.FileUtils;
import tw.mivetra.easyreader.util.IOUtils;
import tw.mivetra.easyreader.viewmodel.SingleLiveEvent;

public class EditNoteFragmentViewModel extends BaseViewModel
{
	/**
	 * Starts true and is cleared only after loadNote has read both tables.
	 */
	private final MutableLiveData<Boolean> loading = new MutableLiveData<>(true);
	private final MutableLiveData<Boolean> coverBusy = new MutableLiveData<>(false);

	private final MutableLiveData<Boolean> favoriteFound = new MutableLiveData<>(false);

	private final MutableLiveData<String> aliasData = new MutableLiveData<>();
	private final MutableLiveData<String> authorData = new MutableLiveData<>();
	private final MutableLiveData<String> tagData = new MutableLiveData<>();
	private final MutableLiveData<String> noteData = new MutableLiveData<>();

	private final SingleLiveEvent<String> choiceEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<Void> pickFileEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<String> coverSavedEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<Void> updatedEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<Intent> shareEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<Bundle> confirmEvent = new SingleLiveEvent<>();
	private final SingleLiveEvent<Void> finishEvent = new SingleLiveEvent<>();

	private final String site;
	private final String novelName;
	private final String url;

	/**
	 * Values as last read from the database. They stay null when no favorite or note row exists,
	 * which isChanged treats the same as blank.
	 */
	private String savedAlias;
	private String savedAuthor;
	private String savedTag;
	private String savedNote;
	/**
	 * -1 means no favorite row was found, so postCoverChoice does nothing, or no note row exists
	 * yet, so save inserts rather than updates.
	 */
	private int favoriteId = -1;
	private long noteId = -1;

	public EditNoteFragmentViewModel(Context context, Bundle args) {
		super(context);

		site = args.getString("tw.mivetra.easyreader.extras.EXTRA_SITE");
		novelName = args.getString("tw.mivetra.easyreader.extras.EXTRA_NAME");
		url = args.getString("tw.mivetra.easyreader.extras.EXTRA_URL");
	}

	public LiveData<Boolean> getFavoriteFound()
	{
		return favoriteFound;
	}

	public SingleLiveEvent<Bundle> getConfirmEvent()
	{
		return confirmEvent;
	}

	private void copyCoverInBackground(final String site, final String url, final String originFileString) {
		NovelApp.getIoExecutor().execute(() -> {
			copyCover(site, url, originFileString);
		});
	}

	private void onCoverCopied(File cover)
	{
		coverSavedEvent.setValue(cover.getAbsolutePath());
	}

	private void copyCover(String site, String url, String originFileString)
	{
		// With no cover file, the copy stops silently and no saved event fires.
		File covFile = IOUtils.getCoverFile(getContext(), site, url, false);
		if (covFile == null) return;

		FileObj covFileObj = new FileObj(getContext(), covFile);
		boolean result = false;
		try {
			// Content URIs are read through the ContentResolver. Other strings are treated as file
			// paths and copied only if they name an existing regular file.
			if (FileUtils.isContentUri(originFileString)) {
				InputStream from = getContext().getContentResolver()
						.openInputStream(Uri.parse(originFileString));
				result = covFileObj.copyFrom(from);
			} else {
				File originFile = new File(originFileString);
				FileObj originFileObj = new FileObj(getContext(), originFile);
				if (originFileObj.exists() && !originFileObj.isDirectory()) {
					result = covFileObj.copyFrom(originFileObj.getInputStream());
				}
			}
		} catch (IOException e) {
			result = false;
		}

		if (result) {
			// postValue is used because this runs on the IO thread. The saved event is set inside
			// a main-executor task instead, since setValue needs the main thread.
			coverBusy.postValue(false);
			final File copied = covFile;
			NovelApp.mainExecutor().execute(() -> onCoverCopied(copied));
		}
	}

	public LiveData<Boolean> getCoverBusy()
	{
		return coverBusy;
	}

	private void onCoverReset(File f)
	{
		coverSavedEvent.setValue(f.getAbsolutePath());
	}

	/**
	 * Runs on the IO executor from onChoice. Deleting the file removes the custom cover. coverBusy
	 * is set true here; in the shown code, onCoverTaskDone clears it when a cover-service result
	 * arrives.
	 */
	private void resetCover() {
		File covFile = IOUtils.getCoverFile(getContext(), site, url, false);

		if (covFile != null && covFile.exists()) {
			covFile.delete();
		}

		coverBusy.postValue(true);

		final File f = covFile;
		// Fires the saved event with the deleted file's path, so the fragment can drop the cached
		// image.
		if (covFile != null) {
			NovelApp.mainExecutor().execute(() -> onCoverReset(f));
		}
	}

	/**
	 * Runs on the IO executor, so every value is posted rather than set.
	 */
	private void loadNote()
	{
		MyDatabase db = MyDatabase.getInstance(getContext());
		Favorite fav = db.favoriteDao().getFavorite(url);
		if (fav != null) {
			favoriteId = fav.id;

			savedAlias = fav.alias;
			savedAuthor = fav.author;
			savedTag = fav.tag;

			// A blank stored alias shows the novel name in the field. save and checkDiscardChanges
			// map the name back to empty, so this shown name does not count as a change.
			if (savedAlias == null || savedAlias.trim().length() == 0) aliasData.postValue(novelName);
			else
				aliasData.postValue(savedAlias);

			authorData.postValue(savedAuthor);
			tagData.postValue(savedTag);

			favoriteFound.postValue(true);
		}
		// The note is looked up whether or not a favorite exists.
		ReadNote bean = db.noteDao().getNote(site, url);
		if (bean != null) {
			noteId = bean.noteId;
			savedNote = bean.note;
			noteData.postValue(savedNote);
		}

		loading.postValue(false);
	}

	private void updateFavorite(final String alias, final String author, final String tag)
	{
		final MyDatabase db = MyDatabase.getInstance(getContext());
		db.favoriteDao().update(getContext(), favoriteId, alias, author, tag);
	}

	private void insertNote(final String note)
	{
		final MyDatabase db = MyDatabase.getInstance(getContext());
		// Keeps the returned id so a later save updates this row instead of inserting again.
		noteId = db.noteDao().insert(getContext(), site, novelName, url, note);
	}

	private void deleteNote()
	{
		final MyDatabase db = MyDatabase.getInstance(getContext());
		db.noteDao().delete(getContext(), noteId);
		// Resetting to -1 lets a later non-blank save insert a fresh note.
		noteId = -1;
	}

	private void updateNote(final String note)
	{
		final MyDatabase db = MyDatabase.getInstance(getContext());
		db.noteDao().update(getContext(), noteId, note);
	}

	private void shareNote()
	{
		Intent emailIntent = new Intent();
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.label_note_share, novelName));

		// Null when external storage is unavailable; sharing then stops with an error message.
		File path = getContext().getExternalCacheDir();
		if (path == null) {
			showMessage(R.string.msg_unexpected_error2);
			return;
		}

		// The file name comes from the novel name, so sharing the same novel again overwrites the
		// previous file.
		File oldFile = new File(path, IOUtils.toSafeFileName(novelName));
		try {
			PrintWriter pw = new PrintWriter(oldFile);
			pw.println(getString(R.string.label_author, authorData.getValue()));
			pw.println("-----");
			pw.println(getString(R.string.label_note, noteData.getValue()));
			pw.flush();
			pw.close();

			Uri uri = null;
			// Below Android N, a plain file URI is attached. From N on, a FileProvider content URI
			// with a read grant is used, and any failure there leaves uri null and shows an error.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				uri = Uri.fromFile(oldFile);
			} else {
				try {
					emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					uri = FileProvider.getUriForFile(getContext(),
							"tw.mivetra.easyreader.fileProvider",
							oldFile);
				} catch (Exception e) {
				}
			}

			if (uri == null) {
				showMessage(R.string.msg_unexpected_error2);
			} else {
				emailIntent.setAction(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				emailIntent.setType("message/rfc822");
				// Posted because shareNote runs on the IO executor.
				shareEvent.postValue(emailIntent);
			}
		} catch (IOException e) {
			showError(e.toString());
			return;
		}
	}

	/**
	 * Null and whitespace-only count as the same empty value. Examples: (null, "  ") gives false,
	 * ("a", null) gives true, and (null, "a") gives true. ("a", "a ") gives true, because
	 * non-empty values are compared exactly without trimming.
	 */
	private boolean isChanged(String origin, String now)
	{
		if (now == null || now.trim().length() <= 0) {
			return origin != null && origin.trim().length() > 0;
		}
		if (origin == null || origin.trim().length() == 0) {
			return true;
		}
		return !now.equals(origin);
	}

	public MutableLiveData<String> getNoteData()
	{
		return noteData;
	}

	public String getNovelName()
	{
		return novelName;
	}

	public MutableLiveData<String> getTagData()
	{
		return tagData;
	}

	public String getUrl()
	{
		return url;
	}

	/**
	 * Resolves the picked document to a path string and shows an error if that fails. Otherwise it
	 * takes a persistable read grant on the URI and starts the copy on the IO executor.
	 */
	public void onCoverPicked(Uri uri)
	{
		DocumentFile file = DocumentFile.fromSingleUri(getContext(), uri);
		String path = FileUtils.resolvePath(getContext(), file.getUri(), false, true);
		if (path == null) {
			showMessage(R.string.toast_msg_unexpected_error);
		} else {
			getContext().getContentResolver()
							.takePersistableUriPermission(
									uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			copyCoverInBackground(site, url, path);
		}
	}

	public void onChoice(int choice)
	{
		// Indices match the entry order in the fragment's choice dialog. Any other value is
		// ignored.
		if (choice == 0) {
			pickFileEvent.call();
		} else if (choice == 1) {
			NovelApp.getIoExecutor().execute(this::resetCover);
		}
	}

	public boolean checkDiscardChanges()
	{
		String now = aliasData.getValue();
		String nowAuthor = authorData.getValue();
		String nowTag = tagData.getValue();
		String nowNote = noteData.getValue();
		// An alias equal to the novel name after trimming counts as empty, matching how loadNote
		// fills a blank alias. Example: the saved alias is null and the field shows the name, so
		// now becomes "" and isChanged(null, "") is false.
		if (now != null && now.trim().equals(novelName)) {
			now = "";
		}
		boolean dirty = isChanged(savedAlias, now) ||
				isChanged(savedAuthor, nowAuthor) ||
				isChanged(savedTag, nowTag);
		dirty = dirty || isChanged(savedNote, nowNote);

		// Posting the dialog here means a true result both blocks the back press and opens the
		// prompt. A positive answer then finishes the activity through the fragment's bus
		// listener.
		if (dirty) {
			ConfirmDialog.Builder bld = new ConfirmDialog.Builder(EditNoteFragment.eventDiscardChange);
			bld.setMessage(getString(R.string.edit_note_confirm_msg_discard_changes));
			confirmEvent.setValue(bld.build());
		}
		return dirty;
	}

	public LiveData<Intent> getShareEvent()
	{
		return shareEvent;
	}

	void onCoverTaskDone()
	{
		coverBusy.postValue(false);
	}

	public void save()
	{
		String alias = aliasData.getValue();
		String nowAuthor = authorData.getValue();
		String nowTag = tagData.getValue();
		if (alias != null && alias.trim().equals(novelName)) {
			alias = "";
		}

		// Favorite fields are written only when a favorite row was found and at least one of them
		// changed. updatedEvent then lets the fragment put the typed name into the activity
		// result.
		if (favoriteId > 0 && (isChanged(savedAlias, alias) ||
				isChanged(savedAuthor, nowAuthor) ||
				isChanged(savedTag, nowTag))) {
			final String finalAlias = alias;
			NovelApp.getIoExecutor().execute(() -> updateFavorite(finalAlias, nowAuthor, nowTag));
			updatedEvent.call();
		}

		// update note
		String uNote = noteData.getValue();
		// Changes map to database actions as follows. With no row, non-blank text inserts. With an
		// existing row, non-blank text updates and blank text deletes. Blank text with no row does
		// nothing.
		if (isChanged(savedNote, uNote)) {
			if (noteId == -1) {
				boolean canAdd = uNote != null && uNote.trim().length() > 0;
				if (canAdd) {
					NovelApp.getIoExecutor().execute(() -> insertNote(uNote));
				}
			} else {
				if (uNote != null && uNote.trim().length() != 0) {
					NovelApp.getIoExecutor().execute(() -> updateNote(uNote));
				} else {
					NovelApp.getIoExecutor().execute(this::deleteNote);
				}
			}
		}

		// The message and finish event fire at once. The writes were only queued on the IO
		// executor and may still be running.
		showMessage(R.string.edit_note_toast_msg_saved);
		finishEvent.call();
	}

	public void share()
	{
		NovelApp.getIoExecutor().execute(this::shareNote);
	}

	public SingleLiveEvent<Void> getFinishEvent()
	{
		return finishEvent;
	}

	public LiveData<Void> getPickFileEvent()
	{
		return pickFileEvent;
	}

	public String getSite()
	{
		return site;
	}

	public LiveData<Boolean> getLoading()
	{
		return loading;
	}

	@Override
	protected void loadData()
	{
		super.loadData();

		// Reads run off the main thread, and loadNote posts the results back.
		NovelApp.getIoExecutor().execute(this::loadNote);
	}

	public LiveData<String> getChoiceEvent()
	{
		return choiceEvent;
	}

	public LiveData<Void> getUpdatedEvent()
	{
		return updatedEvent;
	}

	public int getIntentFlags()
	{
		return 524289;
	}

	public void postCoverChoice()
	{
		// Until loadNote finds a favorite row, favoriteId is -1 and no cover choice is offered.
		if (favoriteId < 0) return;

		choiceEvent.setValue(EditNoteFragment.eventCover);
	}

	public MutableLiveData<String> getAliasData()
	{
		return aliasData;
	}

	public MutableLiveData<String> getAuthorData()
	{
		return authorData;
	}

	public LiveData<String> getCoverSavedEvent()
	{
		return coverSavedEvent;
	}
}
