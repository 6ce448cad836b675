/*
 * Hosts NewsFrag, which binds NewsFragVM to a pull-to-refresh list. The view model's news LiveData
 * feeds NewsAdapter, and its click event opens a NewsDialog with the item's title and messages.
 * Every row binding is given the same view model, so taps in a row reach it. Loading starts once
 * when the fragment is first created and again on each pull to refresh.
 */
package tw.mivetra.easyreader.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.LinearLayoutManager;

import tw.mivetra.easyreader.R;
import tw.mivetra.easyreader.databinding.ActivityNewsBinding;
import tw.mivetra.easyreader.databinding.FragNewsBinding;
import tw.mivetra.easyreader.databinding.ListItemNewsBinding;
import tw.mivetra.easyreader.models.MyNews;
import tw.mivetra.easyreader.ui.dialog.NewsDialog;
import tw.mivetra.easyreader.ui.share.activity.SimpleActivity;
import tw.mivetra.easyreader.ui.share.fragment.BaseFrag;
import tw.mivetra.easyreader.ui.share.viewmodel.BaseViewModel;
import tw.mivetra.easyreader.ui.share.widget.SimpleRecyclerAdapter;
import tw.mivetra.easyreader.ui.share.widget.SimpleViewHolder;

/**
 * The news list, opened from the more-menu and from a news push message.
 */
public class NewsActivity extends SimpleActivity<ActivityNewsBinding> {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_news;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager restores the existing NewsFrag, so a new one is added
        // only on the first creation, avoiding two stacked copies.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new NewsFrag()).commit();
        }
    }

    public static class NewsFrag extends BaseFrag<NewsFragVM, FragNewsBinding> {

        private NewsAdapter adapter;

        @Override
        protected BaseViewModel createViewModel() {
            return new NewsFragVM(requireActivity().getApplication());
        }

        @Override
        protected int getLayoutId() {
            return R.layout.frag_news;
        }

        @Override
        protected void onBindingCreated(FragNewsBinding binding) {
            FragNewsBinding b = binding;
            NewsFragVM vm = getViewModel();
            b.setViewModel(vm);
            adapter = new NewsAdapter(vm);
            b.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            b.recyclerView.setAdapter(adapter);
            // The refresh indicator is turned off at once; the reload's progress and status are
            // kept in the view model instead.
            b.refreshLayout.setOnRefreshListener(() -> {
                b.refreshLayout.setRefreshing(false);
                vm.onLoad();
            });
        }

        @Override
        protected void observeViewModel() {
            super.observeViewModel();
            NewsFragVM vm = getViewModel();
            // Observing with the view lifecycle owner stops delivery when the view is destroyed
            // and re-attaches it for each new view.
            vm.getNews().observe(getViewLifecycleOwner(), adapter::setItems);
            vm.getNewsClickEvent().observe(getViewLifecycleOwner(), n ->
                    NewsDialog.newInstance(n.getRealTitle(), n.messages).show(getParentFragmentManager(), null));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A load starts only on first creation, not when the fragment is restored from saved
            // state.
            if (savedInstanceState == null) {
                getViewModel().onLoad();
            }
        }
    }

    static class NewsAdapter extends SimpleRecyclerAdapter<MyNews> {

        private final NewsFragVM viewModel;

        NewsAdapter(NewsFragVM viewModel) {
            this.viewModel = viewModel;
        }

        @Override
        protected SimpleViewHolder onCreateItemView(ViewGroup parent, int viewType) {
            ListItemNewsBinding b = ListItemNewsBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
            // The row binding holds the view model so the row layout's click handling can reach
            // onNewsClicked.
            b.setViewModel(viewModel);
            return new SimpleViewHolder(b.getRoot(), b);
        }

        @Override
        protected void onBindItemView(SimpleViewHolder vh, int position) {
            ListItemNewsBinding b = vh.getBinding();
            b.setNews(getItem(position));
            // Bindings are run now so the row shows its new item before it is drawn, rather than
            // on a later frame.
            b.executePendingBindings();
        }
    }
}
