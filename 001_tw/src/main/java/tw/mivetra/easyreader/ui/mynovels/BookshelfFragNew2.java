/*
 * Shows a bookshelf of local novels and folders backed by BookshelfViewModel and data binding. The
 * view model raises events that the fragment turns into option, confirm and edit dialogs, toasts,
 * snackbars, document pickers and reader activity launches. Dialog results, chosen files and
 * activity results are all handed back to the view model for handling. Opening a folder either
 * replaces this fragment in place with a new instance for the sub-path or starts a separate
 * BookshelfActivity. The adapter must exist before observers are attached, because the novel list
 * observer writes into it.
 */
package tw.mivetra.easyreader.ui.mynovels;

import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.FragBookshelfBinding;
import tw.mivetra.easyreader.filemanager.FileManangerUtil;
import tw.mivetra.easyreader.models.LocalNovel;
import tw.mivetra.easyreader.ui.MySearchable;
import tw.mivetra.easyreader.ui.SearchActivity;
import tw.mivetra.easyreader.ui.dialog.ConfirmDialogNew;
import tw.mivetra.easyreader.ui.dialog.EditDialogNew;
import tw.mivetra.easyreader.ui.dialog.OptionsDialog;
import tw.mivetra.easyreader.ui.novel.EPubActivity;
import tw.mivetra.easyreader.ui.novel.PagedTxtNovelActivity;
import tw.mivetra.easyreader.ui.novel.TxtNovelActivity;
import tw.mivetra.easyreader.ui.widget.ActionModeFrag;
import tw.mivetra.easyreader.util.UiUtils;
import tw.mivetra.easyreader.viewmodel.SnackbarMessage;
import tw.mivetra.easyreader.viewmodel.ViewModelProviderFactory;

public class BookshelfFragNew2 extends ActionModeFrag<BookshelfViewModel, FragBookshelfBinding> implements MySearchable {

    @Override
    protected int getLayoutId() {
        return R.layout.frag_bookshelf;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main_bookshelf, menu);
        BookshelfViewModel vm = getViewModel();
        // The import action is shown only when the view model is not browsing folders in place.
        final boolean inImport = !vm.isBrowsingInPlace();
        UiUtils.setMenuVisible(menu, R.id.menu_import, inImport);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        BookshelfViewModel vm = getViewModel();
        // The view model must be set on the binding before the layout's expressions read it.
        binding.setViewModel(vm);
        binding.c();

        // Embedded instances add no options menu of their own.
        final boolean inImport = vm.isEmbedded();
        setHasOptionsMenu(!inImport);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedState) {
        super.onViewCreated(v, savedState);

        setupRefreshColors();
        setupAdapter();
        observeViewModel();
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        BookshelfViewModel vm = getViewModel();
        // The title is set only when the view model says this fragment was opened from an
        // activity.
        if (vm.isFromActivity()) {
            getActivity().setTitle(vm.getTitle());
        }
    }

    @Override
    protected void loadData() {
        super.loadData();
        BookshelfViewModel vm = getViewModel();
        // Reloading goes through the view model, and the list observer pushes the result into the
        // adapter.
        vm.loadNovels();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BookshelfViewModel vm = getViewModel();
        // Every result is forwarded, including picker request codes 1001 and 1002 and the request
        // codes the reader launches take from their events.
        vm.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected BookshelfViewModel createViewModel() {
        // The factory is only asked to create when this fragment's ViewModelStore holds no
        // BookshelfViewModel. Otherwise the stored instance is returned, and the one built here is
        // not used.
        BookshelfViewModel vm = new BookshelfViewModel(getContext(), getArguments());
        return ViewModelProviders.of(this, new ViewModelProviderFactory(vm))
                .get(BookshelfViewModel.class);
    }

    private void setupRefreshColors() {
        binding.refreshLayout.setColorSchemeResources(
                android.R.color.holo_red_light, android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light, android.R.color.holo_green_light
        );
    }

    protected void setupAdapter() {
        // The adapter gets the view model so item actions can be reported back to it.
        BookshelfAdapter adapter = new BookshelfAdapter(getViewModel());
        binding.setAdapter(adapter);
    }

    private void observeViewModel() {
        BookshelfViewModel vm = getViewModel();

        // This relies on setupAdapter having run first, since binding.getAdapter() is used without
        // a null check.
        vm.getNovels().observe(getViewLifecycleOwner(), l -> binding.getAdapter().setItems(l));

        // Null values are ignored here and in the similar observers below, so a cleared event
        // opens no dialog.
        vm.getOptionDialogEvent().observe(getViewLifecycleOwner(), event -> {
            if (event == null) {
                return;
            }
            OptionsDialog.newInstance(event.title, event.options, event.args).show(getFragmentManager());
        });

        // Result events come back from the dialogs, and each is handed to the matching view model
        // method.
        vm.getOptionsResultEvent().observe(getViewLifecycleOwner(), result -> getViewModel().onOptionsResult(result));

        vm.getConfirmDialogEvent().observe(getViewLifecycleOwner(), event -> {
            if (event == null) {
                return;
            }
            ConfirmDialogNew.newInstance(event.title, event.message, event.confirmText, event.args)
                    .show(getFragmentManager());
        });

        vm.getConfirmResultEvent().observe(getViewLifecycleOwner(), result -> getViewModel().onConfirmResult(result));

        vm.getEditDialogEvent().observe(getViewLifecycleOwner(), event -> {
            if (event == null) {
                return;
            }
            EditDialogNew.newInstance(event.title, event.text, event.args).show(getFragmentManager());
        });

        vm.getEditResultEvent().observe(getViewLifecycleOwner(), result -> getViewModel().onEditResult(result));

        vm.getToastMessage().observe(getViewLifecycleOwner(), message -> {
            if (message == null) {
                return;
            }
            UiUtils.showToast(getContext(), message);
        });

        // The cast selects the SnackbarMessage observer type that observeMessage expects.
        vm.getSnackbarMessage().observeMessage(getViewLifecycleOwner(), (SnackbarMessage.SnackbarObserver) message -> {
            UiUtils.showSnackbar(getView(), message);
        });

        vm.getImportOptionsEvent().observe(getViewLifecycleOwner(), value -> {
            if (value == null) {
                return;
            }
            // The value is passed as the current choice along with the fixed list of import option
            // labels.
            String[] values = getResources().getStringArray(R.array.bookshelf_import_options);
            OptionsDialog.newSingleChoice(values, value)
                    .show(getFragmentManager());
        });

        vm.getPickDocumentsEvent().observe(getViewLifecycleOwner(), view -> {
            // The chosen documents return through onActivityResult under code 1001, and the backup
            // file below under 1002.
            FileManangerUtil.pickMultipleDocuments(this, 1001);
        });

        vm.getPickBackupFileEvent().observe(getViewLifecycleOwner(), view -> {
            FileManangerUtil.pickBackupFile(this, 1002);
        });

        // Files chosen through the pickers reach the view model by this event.
        vm.getFileChooseResultEvent().observe(getViewLifecycleOwner(), result -> getViewModel().onFileChosen(result));

        vm.getOpenEPubEvent().observe(getViewLifecycleOwner(), book -> {
            if (book == null) {
                return;
            }
            // All three readers get the same extras: name, folder, path and a deep-link flag of
            // false. They differ only in the activity class they start.
            Intent i = new Intent(getContext(), EPubActivity.class);
            i.putExtra("tw.mivetra.easyreader.NAME", book.novel.name);
            i.putExtra("tw.mivetra.easyreader.EXTRA_FOLDER", book.novel.folder);
            i.putExtra("tw.mivetra.easyreader.EXTRA_PATH", book.novel.path);
            i.putExtra("tw.mivetra.easyreader.EXTRA_DEEP_LINK", false);
            // The request code comes from the event, so the view model can tell which launch a
            // returned result belongs to.
            startActivityForResult(i, book.requestCode);
        });

        vm.getOpenPagedTxtEvent().observe(getViewLifecycleOwner(), book -> {
            if (book == null) {
                return;
            }
            Intent i = new Intent(getContext(), PagedTxtNovelActivity.class);
            i.putExtra("tw.mivetra.easyreader.NAME", book.novel.name);
            i.putExtra("tw.mivetra.easyreader.EXTRA_FOLDER", book.novel.folder);
            i.putExtra("tw.mivetra.easyreader.EXTRA_PATH", book.novel.path);
            i.putExtra("tw.mivetra.easyreader.EXTRA_DEEP_LINK", false);
            startActivityForResult(i, book.requestCode);
        });

        vm.getOpenTxtEvent().observe(getViewLifecycleOwner(), book -> {
            if (book == null) {
                return;
            }
            Intent i = new Intent(getContext(), TxtNovelActivity.class);
            i.putExtra("tw.mivetra.easyreader.NAME", book.novel.name);
            i.putExtra("tw.mivetra.easyreader.EXTRA_FOLDER", book.novel.folder);
            i.putExtra("tw.mivetra.easyreader.EXTRA_PATH", book.novel.path);
            i.putExtra("tw.mivetra.easyreader.EXTRA_DEEP_LINK", false);
            startActivityForResult(i, book.requestCode);
        });

        vm.getOpenFolderEvent().observe(getViewLifecycleOwner(), book -> {
            if (book == null) {
                return;
            }
            BookshelfViewModel viewModel = getViewModel();
            // When browsing in place, a new fragment for the sub-path replaces this one on the
            // back stack, so Back returns to the parent folder. It also carries the from-activity
            // flag, so the title behaves the same way.
            if (viewModel.isBrowsingInPlace()) {
                Bundle extras = new Bundle();
                extras.putString("tw.mivetra.easyreader.EXTRA_PATH", book.novel.path);
                extras.putBoolean("tw.mivetra.easyreader.EXTRA_FROM_ACTIVITY", viewModel.isFromActivity());
                Fragment f = new BookshelfFragNew2();
                f.setArguments(extras);
                try {
                    // try-catch IllegalStateException: Can not perform
                    // this action after onSaveInstanceState
                    FragmentTransaction ft2 = getFragmentManager().beginTransaction();
                    ft2.b(R.id.fragment_container, f);
                    ft2.addToBackStack((String) null);
                    ft2.a();
                } catch (IllegalStateException ex) {
                    // ignored
                }
            } else {
                // When not browsing in place, the folder opens in its own BookshelfActivity.
                openBookshelfFolder(book.novel);
            }
        });
    }

    @Override
    protected boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Handled items return true. Any other item returns false so it can be handled elsewhere.
        switch (item.getItemId()) {
            case R.id.menu_delete: {
                getViewModel().deleteSelected();
                break;
            }
            case R.id.menu_clear_readlog: {
                getViewModel().clearSelectedReadLogs();
                break;
            }
            case R.id.menu_remove_from_import: {
                getViewModel().removeSelectedFromImport();
                break;
            }
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.actionbar_bookshelf, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search is handled by the fragment itself. Every other handled item is delegated to the
        // view model, and unknown items return false.
        switch (item.getItemId()) {
            case R.id.menu_search: {
                openSearch();
                break;
            }
            case R.id.menu_sort: {
                getViewModel().sort();
                break;
            }
            case R.id.menu_import_online: {
                getViewModel().importOnline();
                break;
            }
            case R.id.menu_import: {
                getViewModel().importNovels();
                break;
            }
            case R.id.menu_clear_import_novels: {
                getViewModel().clearImportNovels();
                break;
            }
            case R.id.menu_clear_readlog: {
                getViewModel().clearReadLogs();
                break;
            }

            default:
                return false;
        }
        return true;
    }

    private void openSearch() {
        Intent i = new Intent(getActivity(), SearchActivity.class);
        i.putExtra("tw.mivetra.easyreader.EXTRA_SEARCH_TYPE", 3);
        // The current path is passed along so the search covers this folder.
        i.putExtra("tw.mivetra.easyreader.EXTRA_PATH", getViewModel().getPath());
        startActivity(i);
    }

    @Override
    public void search(String query, boolean isSubmit) {
        getViewModel().search(query, isSubmit);
    }

    public static void bindRefresh(final SwipeRefreshLayout srl, final BookshelfViewModel vm) {
        // The spinner is hidden right away, before refresh is called, so it does not track how
        // long the refresh runs.
        srl.setOnRefreshListener(() -> {
            srl.setRefreshing(false);
            vm.refresh();
        });
    }

    /**
     * Only the path is passed on, so the new activity starts from the folder's location alone.
     */
    private void openBookshelfFolder(LocalNovel book) {
        Intent i = new Intent(getActivity(), BookshelfActivity.class);
        i.putExtra("tw.mivetra.easyreader.EXTRA_PATH", book.path);
        startActivity(i);
    }
}
