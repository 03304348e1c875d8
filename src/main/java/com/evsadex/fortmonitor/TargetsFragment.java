/*
 * Shows the backend's targets either as a flat list or as a group tree the user can step into and
 * back out of. Factory arguments pick one of five sources (all, starred, selected, search results,
 * map) and can turn on select mode. handleDataChanges is the single rebuild path. It fills the
 * shared data list, applies the search, the connectivity filter and the selected-only rule, and
 * counts each visible group's total and selected targets. Then it calls showData, which refreshes
 * the panels and the adapter. The ViewModel keeps the data-source subscription, the tree back
 * stack and the filter state across view recreation. Change notifications reach the fragment only
 * between onResume and onPause.
 */
package com.evsadex.fortmonitor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsadex.fortmonitor.backend.ChangesHandler;
import com.evsadex.fortmonitor.backend.DataSource;
import com.evsadex.fortmonitor.backend.data.Alert;
import com.evsadex.fortmonitor.backend.data.Target;
import com.evsadex.fortmonitor.utils.ViewUtils;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

/**
 * A hosting activity can change this fragment's behaviour by implementing SelectionHost (a shared
 * selection), EmptyGoHandler (the starred empty-state link) or OnTargetClickListener (target
 * taps).
 */
public class TargetsFragment extends BaseFragment {
    /**
     * Among the sources, only the all-targets source defaults to tree mode when no saved
     * preference exists.
     */
    public static TargetsFragment createAllInstance() {
        return createInstance(SOURCE_ALL);
    }

    public static TargetsFragment createStarredInstance() {
        return createInstance(SOURCE_STARRED);
    }

    public static TargetsFragment createSelectedInstance() {
        return createInstance(SOURCE_SELECTED);
    }

    /**
     * When isSelectMode is true, a select flag is added on top of the search source. Selection
     * rows then stay visible, and long-press selection is turned off.
     */
    public static TargetsFragment createSearchInstance(boolean isSelectMode) {
        TargetsFragment fragment = createInstance(SOURCE_SEARCH);
        if (isSelectMode) {
            setSelectModeArg(fragment);
        }
        return fragment;
    }

    public static TargetsFragment createMapInstance() {
        return createInstance(SOURCE_MAP);
    }

    /**
     * Stores the source code in a fresh arguments bundle. onCreate reads it back and turns it into
     * the boolean mode flags.
     */
    private static TargetsFragment createInstance(int source) {
        TargetsFragment fragment = new TargetsFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_SOURCE, source);
        fragment.setArguments(args);

        return fragment;
    }

    public static TargetsFragment createAllSelectInstance() {
        TargetsFragment fragment = createAllInstance();
        setSelectModeArg(fragment);
        return fragment;
    }

    public static TargetsFragment createStarredSelectInstance() {
        TargetsFragment fragment = createStarredInstance();
        setSelectModeArg(fragment);
        return fragment;
    }

    /**
     * Writes into the bundle that createInstance already set, so it must run after createInstance.
     */
    private static void setSelectModeArg(TargetsFragment fragment) {
        if (fragment.getArguments() != null) {
            fragment.getArguments().putBoolean(ARG_IS_SELECT_MODE, true);
        }
    }

    /**
     * Each code except SOURCE_ALL sets exactly one of the isOnlyStarred, isOnlySelected,
     * isSearchResults or isMap flags in onCreate. SOURCE_ALL, or a missing argument, leaves all
     * four flags false.
     */
    private static final String ARG_SOURCE = "source";

    private static final int SOURCE_ALL = 0;
    private static final int SOURCE_STARRED = 1;
    private static final int SOURCE_SELECTED = 2;
    private static final int SOURCE_SEARCH = 3;
    private static final int SOURCE_MAP = 4;

    private static final String ARG_IS_SELECT_MODE = "is_select_mode";

    /**
     * Remembers the group that was shown before stepping into a child group, plus the layout
     * manager's saved scroll state. back() restores both.
     */
    private static class BackStackItem {
        long groupId = 0;
        Parcelable state = null;
    }

    /**
     * Implemented by an activity that owns the selection. Its handleDataChanges is called at the
     * end of every list rebuild here.
     */
    public interface SelectionHost {
        SelectionDriver getSelection();

        void handleDataChanges();
    }

    /**
     * Chooses which target fields a search query is matched against. All three are on by default.
     */
    public static class SearchBy {
        public boolean imei = true;
        public boolean name = true;
        public boolean group = true;
    }

    /**
     * Obtained through ViewModelProvider, so it outlives view and fragment recreation. It
     * subscribes to the data source once and forwards changes to callback, which is non-null only
     * while the fragment is resumed.
     */
    public static class ViewModelImp extends ViewModel {
        DataSource<Target.Tree> dataSource;
        Runnable callback = null;

        /**
         * Reads callback into a local once, so the null check and the call use the same value even
         * if onPause clears the field in between.
         */
        final ChangesHandler changesHandler = () -> {
            Runnable callback = this.callback;
            if (callback != null) {
                callback.run();
            }
        };

        /**
         * backStack holds the groups visited before the current one. currentGroupId 0 is the top
         * level, which gets no back row.
         */
        Deque<BackStackItem> backStack = new ArrayDeque<>();
        long currentGroupId = 0L;

        /**
         * isFilterActive both shows the filter panel and turns on connectivity filtering in
         * handleDataChanges. connectivityFilter holds one of ALL, ONLINE or OFFLINE.
         */
        boolean isFilterActive = false;
        final static int ALL = 0;
        final static int ONLINE = 1;
        final static int OFFLINE = 2;
        int connectivityFilter = ALL;

        /**
         * Called by switchFilter on every toggle, so the panel always opens, and closes, with All
         * chosen.
         */
        void dropFilter() {
            connectivityFilter = ALL;
        }

        /**
         * True means hide. Under ONLINE an offline target is hidden, under OFFLINE an online
         * target is hidden, and ALL never hides anything.
         */
        boolean isTargetFiltered(Target target) {
            return (connectivityFilter == ONLINE && !target.status.isOnline) ||
                    (connectivityFilter == OFFLINE && target.status.isOnline);
        }

        /**
         * Under ONLINE a group with no online targets is hidden. Under OFFLINE a group whose
         * targets are all online is hidden, e.g. 5 of 5 online. A group with 0 targets matches
         * both tests (0 online, and 0 == 0), so it is hidden under either filter.
         */
        boolean isGroupFiltered(Target.Tree.Group group) {
            return (connectivityFilter == ONLINE && group.targetsOnlineCount == 0) ||
                    (connectivityFilter == OFFLINE && (group.targetsOnlineCount == group.targetsCount));
        }

        /**
         * Removes the handler from the data source when the ViewModel is discarded, so the source
         * no longer calls into it.
         */
        @Override
        public void onCleared() {
            super.onCleared();
            if (dataSource != null) {
                dataSource.unsubscribeFromChanges(changesHandler);
            }
        }
    }

    public interface EmptyGoHandler {
        void goFromEmpty();
    }

    /**
     * Matched in onActivityResult to recognise the search activity's result.
     */
    private final int REQUEST_CODE_SEARCH = 678;
    /**
     * onCreate appends suffixes to this base key, so each source mode remembers its own tree or
     * list choice. For example, the starred source uses the base key plus "_all_starred".
     */
    private String pref_is_in_tree_mode = "targets_fg_is_in_tree_mode";

    private boolean isOnlyStarred = false;
    private boolean isOnlySelected = false;
    private boolean isSearchResults = false;
    private boolean isMap = false;
    private boolean isSelectMode = false;

    private boolean isInTreeMode = false;
    private SharedPreferences prefs;

    /**
     * Mixed list of BackItem, Target.Tree.Group, Target and Empty objects that the adapter renders
     * by type. It is cleared and refilled on every handleDataChanges.
     */
    private final List<Object> data = new ArrayList<>();

    /**
     * Keyed by the id of each group left in data. groupCounts is the number of nested targets that
     * pass the starred and connectivity rules, and groupSelectedCounts is how many of those are
     * selected. Group rows, toggleSelected and the selected-only pass read them.
     */
    private final LongSparseArray<Integer> groupCounts = new LongSparseArray<>();
    private final LongSparseArray<Integer> groupSelectedCounts = new LongSparseArray<>();

    private ViewModelImp viewModel = null;

    private DataViewHelper dataViewHelper;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private View mapButton;
    private View selectionPanel;
    private Toolbar selectionToolbar;

    private AppBarLayout filterAppBarLayout;
    private View filterContainer;
    private View filterConnectivityAllChip;
    private View filterConnectivityOnlineChip;
    private View filterConnectivityOfflineChip;

    /**
     * Always stored lowercased by setSearchQuery, so matching against lowercased fields ignores
     * case.
     */
    private String searchQuery = "";
    private SearchBy searchBy = new SearchBy();

    /**
     * The map source's content, replaced wholesale by setMapTargets.
     */
    private final ArrayList<Target> mapTargets = new ArrayList<>();

    /**
     * Set at the end of onCreateView. handleDataChanges and the setters only touch views after
     * this, because the view fields are null before it.
     */
    private boolean isViewCreated = false;
    /**
     * The selection state the options menu was last prepared for; showData rebuilds the menu when
     * the selection is switched on or off.
     */
    private boolean isMenuSelectionActivated = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subscribes only when the ViewModel has no source yet, so a recreated fragment reuses the
        // subscription instead of adding a second one.
        viewModel = new ViewModelProvider(this).get(ViewModelImp.class);
        if (viewModel.dataSource == null) {
            viewModel.dataSource = getBackend().getTargetsSource();
            viewModel.dataSource.subscribeToChanges(viewModel.changesHandler);
        }

        adapter = new Adapter();

        setHasOptionsMenu(true);

        // A missing arguments bundle behaves like the all source without select mode.
        int sourceArg = getArguments() != null ? getArguments().getInt(ARG_SOURCE, SOURCE_ALL) : SOURCE_ALL;
        isOnlyStarred = sourceArg == SOURCE_STARRED;
        isOnlySelected = sourceArg == SOURCE_SELECTED;
        isSearchResults = sourceArg == SOURCE_SEARCH;
        isMap = sourceArg == SOURCE_MAP;
        isSelectMode = getArguments() != null ? getArguments().getBoolean(ARG_IS_SELECT_MODE, false) : false;

        // Builds this mode's preference key, then reads the saved tree/list choice for it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        pref_is_in_tree_mode += "_all";
        if (isOnlyStarred) pref_is_in_tree_mode += "_starred";
        if (isOnlySelected) pref_is_in_tree_mode += "_selected";
        if (isSearchResults) pref_is_in_tree_mode += "_search";
        if (isMap) pref_is_in_tree_mode += "_map";
        isInTreeMode = prefs.getBoolean(pref_is_in_tree_mode, sourceArg == SOURCE_ALL ? true : false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_targets, container, false);

        // The helper switches between the progress, error, empty and list states. Swipe-to-refresh
        // asks the data source to reload.
        dataViewHelper = new DataViewHelper(view,
                R.id.progress, R.id.error, R.id.empty, R.drawable.ic_car_black_24dp,
                R.id.swipe_refresh, () -> viewModel.dataSource.requestData());

        recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        int topItemDecoration = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_without_half_spacing);
        int bottomItemDecoration = getResources().getDimensionPixelSize(R.dimen.fab_and_snack_bar_margin_without_half_spacing);
        // Gives the first row extra top space and the last row extra bottom space. A one-row list
        // gets both.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position == 0) {
                    outRect.top = topItemDecoration;
                }

                if (parent.getAdapter() != null && position == parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = bottomItemDecoration;
                }
            }
        });

        recyclerView.setAdapter(adapter);

        mapButton = view.findViewById(R.id.map_button);
        // Opens the map with every on-screen target id, including all filtered nested targets of
        // any group rows shown.
        mapButton.setOnClickListener(v -> {
            MapActivity.open(requireContext(), getOnScreenTargetIds());
        });

        selectionPanel = view.findViewById(R.id.selection_panel);
        selectionToolbar = view.findViewById(R.id.selection_toolbar);
        selectionToolbar.inflateMenu(R.menu.toolbar_targets_selection);
        selectionToolbar.setOnClickListener(v -> SelectedTargetsActivity.open(requireContext()));
        // The navigation icon clears the selection and leaves selection mode.
        selectionToolbar.setNavigationOnClickListener(v -> clearAndDeactivateSelection());
        selectionToolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.map:
                    // Map and report do nothing while the selection is empty.
                    if (getSelection().getSelectedCount() > 0) {
                        MapActivity.open(requireContext(), getSelection().getSelected());
                    }
                    break;
                case R.id.report:
                    if (getSelection().getSelectedCount() > 0) {
                        SelectReportTypeActivity.openTargets(requireContext(), getSelection().getSelected());
                    }
                    break;
            }
            return true;
        });

        filterAppBarLayout = view.findViewById(R.id.filter_appbar);
        filterContainer = view.findViewById(R.id.filter_container);
        View filterCloseView = filterContainer.findViewById(R.id.filter_header_close);
        // The panel's close button hides the panel the same way the menu item does, and also
        // resets the filter to All.
        filterCloseView.setOnClickListener(v -> {
            switchFilter();
        });

        // Each chip sets the connectivity filter, re-highlights the chips and rebuilds the list at
        // once.
        filterConnectivityAllChip = view.findViewById(R.id.filter_connectivity_all_chip);
        ((TextView) filterConnectivityAllChip.findViewById(R.id.chip_title)).setText(R.string.all);
        filterConnectivityAllChip.setOnClickListener(v -> {
            viewModel.connectivityFilter = ViewModelImp.ALL;
            updateFilterViews();
            handleDataChanges();
        });

        filterConnectivityOnlineChip = view.findViewById(R.id.filter_connectivity_online_chip);
        ((TextView) filterConnectivityOnlineChip.findViewById(R.id.chip_title)).setText(R.string.online);
        filterConnectivityOnlineChip.setOnClickListener(v -> {
            viewModel.connectivityFilter = ViewModelImp.ONLINE;
            updateFilterViews();
            handleDataChanges();
        });

        filterConnectivityOfflineChip = view.findViewById(R.id.filter_connectivity_offline_chip);
        ((TextView) filterConnectivityOfflineChip.findViewById(R.id.chip_title)).setText(R.string.offline);
        filterConnectivityOfflineChip.setOnClickListener(v -> {
            viewModel.connectivityFilter = ViewModelImp.OFFLINE;
            updateFilterViews();
            handleDataChanges();
        });

        updateFilterViews();

        // The starred source gets its own empty state: a tip and an underlined link that asks the
        // host activity to switch to all targets. Swipe refresh is also turned off while the list
        // is empty.
        if (isOnlyStarred) {
            ((TextView) view.findViewById(R.id.empty_text)).setText(R.string.empty_starred);

            TextView tipView = view.findViewById(R.id.empty_text_2);
            ViewUtils.setVisible(tipView, true);
            tipView.setText(R.string.add_star_tip);

            TextView linkView = view.findViewById(R.id.empty_text_view);
            ViewUtils.setVisible(linkView, true);
            linkView.setText(R.string.view_all_objects);
            linkView.getPaint().setUnderlineText(true);
            linkView.setOnClickListener(v -> {
                if (getActivity() != null && getActivity() instanceof EmptyGoHandler) {
                    ((EmptyGoHandler) getActivity()).goFromEmpty();
                }
            });

            dataViewHelper.disableSwipeIfEmpty(true);
        }

        // The flag must be set before showData. The list itself stays unfilled until onResume
        // calls handleDataChanges.
        isViewCreated = true;
        showData();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Attaches the change callback and rebuilds at once, picking up any changes that arrived
        // while the fragment was paused.
        viewModel.callback = () -> handleDataChanges();
        handleDataChanges();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Changes after this point are not applied until the next onResume.
        viewModel.callback = null;
    }

    /**
     * Sets the visibility that depends only on the fixed mode flags. Items that depend on
     * selection or filter state are set in onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_targets, menu);

        menu.findItem(R.id.search).setVisible(!isOnlySelected && !isSearchResults);
        menu.findItem(R.id.view).setVisible(!isSearchResults);
        menu.findItem(R.id.filter).setVisible(!isOnlySelected);
        menu.findItem(R.id.select_all).setVisible(!isOnlySelected);
        menu.findItem(R.id.report).setVisible(!isSelectMode);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Records the selection state this menu was built for. showData compares against it to
        // decide whether the menu must be rebuilt.
        updateViewMenuItem(menu.findItem(R.id.view));
        menu.findItem(R.id.filter).setTitle(viewModel.isFilterActive ? R.string.disable_filter : R.string.filter);
        menu.findItem(R.id.select).setVisible(!isOnlySelected && !getSelection().isActivated() && !isSelectMode);
        menu.findItem(R.id.clear_selection).setVisible(getSelection().isActivated() || isSelectMode);
        isMenuSelectionActivated = getSelection().isActivated();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clear_selection:
                clearAndDeactivateSelection();
                return true;
            case R.id.filter:
                switchFilter();
                return true;
            case R.id.report:
                // Reports on every on-screen target, including all filtered nested targets of the
                // visible groups.
                SelectReportTypeActivity.openTargets(requireContext(), getOnScreenTargetIds());
                return true;
            case R.id.search:
                // Passes the select mode and the current selection to the search screen. In select
                // mode, the returned ids replace the selection in onActivityResult.
                SearchTargetsActivity.openForResult(this, REQUEST_CODE_SEARCH, isSelectMode, getSelection().getSelected());
                break;
            case R.id.select:
                setSelectionActivated(true);
                return true;
            case R.id.select_all:
                // Adds every on-screen target id to the selection without clearing what was
                // already selected, then turns selection on.
                getSelection().selectAll(getOnScreenTargetIds());
                setSelectionActivated(true);
                return true;
            case R.id.view:
                // Flips tree or list mode and saves the choice under this mode's own preference
                // key.
                isInTreeMode = !isInTreeMode;
                prefs.edit().putBoolean(pref_is_in_tree_mode, isInTreeMode).apply();
                updateViewMenuItem(item);
                handleDataChanges();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each toggle resets the filter to All, whether the panel is opening or closing.
     */
    private void switchFilter() {
        viewModel.isFilterActive = !viewModel.isFilterActive;
        viewModel.dropFilter();
        updateFilterViews();
        handleDataChanges();
        // The menu item's title tells whether the filter is on.
        requireActivity().invalidateOptionsMenu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful search in select mode changes anything. The selection is then replaced
        // by the ids returned under "ids".
        if (requestCode == REQUEST_CODE_SEARCH && resultCode == Activity.RESULT_OK && isSelectMode) {
            getSelection().deselectAll();
            getSelection().selectAll(data.getLongArrayExtra("ids"));
            handleDataChanges();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Prefers the host activity's selection, so the fragment and its host share one selection.
     * Otherwise it falls back to the base class's selection.
     */
    SelectionDriver getSelection() {
        if (getActivity() != null && getActivity() instanceof SelectionHost) {
            return ((SelectionHost) getActivity()).getSelection();
        }
        return super.getSelection();
    }

    void updateViewMenuItem(MenuItem item) {
        // The item names the mode the user would switch to: in tree mode it reads "list".
        item.setTitle(isInTreeMode ? R.string.list : R.string.tree);
        item.setIcon(isInTreeMode ?
                R.drawable.ic_view_list_black_24dp :
                R.drawable.ic_file_tree_black_24dp);
    }

    void updateFilterViews() {
        ViewUtils.setVisible(filterContainer, viewModel.isFilterActive);
        if (viewModel.isFilterActive) {
            // Expands the app bar so a newly shown filter panel is not left scrolled off screen.
            filterAppBarLayout.setExpanded(true);
        }

        // Exactly one chip is activated, matching the current connectivity filter.
        filterConnectivityAllChip.setActivated(viewModel.connectivityFilter == ViewModelImp.ALL);
        filterConnectivityOnlineChip.setActivated(viewModel.connectivityFilter == ViewModelImp.ONLINE);
        filterConnectivityOfflineChip.setActivated(viewModel.connectivityFilter == ViewModelImp.OFFLINE);
    }

    void showData() {
        // In the map and select modes neither the map button nor the selection panel shows.
        // Elsewhere, the selection panel replaces the map button while selection is on, except in
        // the selected source, which keeps the map button and never shows the panel.
        ViewUtils.setVisible(mapButton, (isOnlySelected || !getSelection().isActivated()) && !isMap && !isSelectMode);
        ViewUtils.setVisible(selectionPanel, !isOnlySelected && getSelection().isActivated() && !isMap && !isSelectMode);
        selectionToolbar.setTitle(String.valueOf(getSelection().getSelectedCount()));
        // Rebuilds the menu only when the selection was switched on or off since it was last
        // prepared.
        if (isMenuSelectionActivated != getSelection().isActivated()) requireActivity().invalidateOptionsMenu();
        // The helper picks the progress, error, empty or list view from the loading and error
        // flags and the current row count.
        dataViewHelper.handleChanges(viewModel.dataSource.isLoading() || viewModel.dataSource.isPreparing(), viewModel.dataSource.isError(), adapter.getItemCount());
        // Redraws every row, because the data list was rebuilt in place.
        adapter.notifyDataSetChanged();
    }

    /**
     * The steps run in this order. First fill from the map targets or the data source, then apply
     * the search, then the connectivity filter. Next count each remaining group, then apply the
     * selected-only rule, which needs those counts. Finally refresh the views and notify the host.
     */
    void handleDataChanges() {
        data.clear();

        if (isMap) {
            data.addAll(mapTargets);
        } else {
            if (isInTreeMode) {
                // In tree mode a non-top group gets a back row first, then its child groups, then
                // its own targets, each limited to starred ones in the starred source.
                Target.Tree.Group currentGroup = viewModel.dataSource.getData().getGroup(viewModel.currentGroupId);
                if (currentGroup != null) {
                    data.add(new BackItem(currentGroup.childesPath));
                }
                data.addAll(viewModel.dataSource.getData().getGroupGroups(viewModel.currentGroupId, isOnlyStarred));
                data.addAll(viewModel.dataSource.getData().getGroupTargets(viewModel.currentGroupId, isOnlyStarred));

                // A size of 1 means only the back row was added, so an Empty placeholder follows
                // it. This check runs before searching and filtering, so rows removed later do not
                // add the placeholder.
                if (currentGroup != null && data.size() == 1) {
                    data.add(new Empty());
                }
            } else {
                // List mode drops the tree history, so switching back to tree mode starts at the
                // top level.
                resetTreeState();
                data.addAll(viewModel.dataSource.getData().getTargets(isOnlyStarred));
            }
        }

        if (isSearchResults) {
            for (ListIterator<Object> i = data.listIterator(); i.hasNext(); ) {
                Object object = i.next();
                // Queries shorter than three characters show nothing
                if (searchQuery.length() < 3) {
                    i.remove();
                } else if (object instanceof Target) {
                    Target target = (Target) object;
                    // A target stays if any enabled field contains the query after lowercasing.
                    // With the query "car", a name "My Car" matches.
                    boolean isMatchedAnything = (searchBy.imei && target.imei.toLowerCase().contains(searchQuery)) ||
                            (searchBy.name && target.name.toLowerCase().contains(searchQuery)) ||
                            (searchBy.group && target.path.toLowerCase().contains(searchQuery));

                    if (!isMatchedAnything) {
                        i.remove();
                    }
                }
            }
        }

        if (viewModel.isFilterActive) {
            for (ListIterator<Object> i = data.listIterator(); i.hasNext(); ) {
                Object obj = i.next();
                if ((obj instanceof Target && viewModel.isTargetFiltered((Target) obj)) ||
                        (obj instanceof Target.Tree.Group && viewModel.isGroupFiltered((Target.Tree.Group) obj))) {
                    i.remove();
                }
            }
        }

        // Counts are taken only for groups still in the list after searching and filtering. They
        // are recomputed from scratch on every rebuild.
        groupCounts.clear();
        groupSelectedCounts.clear();
        for (Object obj : data) {
            if (obj instanceof Target.Tree.Group) {
                long id = ((Target.Tree.Group) obj).id;
                putGroupCounts(id, getFilteredGroupNestedTargets(id));
            }
        }

        // The selected source keeps only groups with at least one selected nested target and
        // targets that are selected themselves. Back and Empty rows are kept.
        if (isOnlySelected) {
            for (ListIterator<Object> i = data.listIterator(); i.hasNext(); ) {
                Object object = i.next();
                if (object instanceof Target.Tree.Group) {
                    Integer count = groupSelectedCounts.get(((Target.Tree.Group) object).id, 0);
                    if (count == 0) i.remove();
                } else if (object instanceof Target) {
                    Target target = (Target) object;
                    if (!getSelection().isSelected(target.id)) i.remove();
                }
            }
        }

        // isAdded is also checked, because a data-source change can arrive when the fragment has
        // no host.
        if (isViewCreated && isAdded()) showData();

        // Runs after every rebuild, so the host can refresh its own selection-dependent views.
        if (getActivity() != null && getActivity() instanceof SelectionHost) {
            ((SelectionHost) getActivity()).handleDataChanges();
        }
    }

    /**
     * Fetches a group's nested targets, limited to starred ones in the starred source, and then
     * drops those hidden by the connectivity filter.
     */
    private List<Target> getFilteredGroupNestedTargets(long groupId) {
        return filterTargets(viewModel.dataSource.getData().getGroupNestedTargets(groupId, isOnlyStarred));
    }

    /**
     * Removes hidden targets from the given list itself and returns that same list.
     */
    private List<Target> filterTargets(List<Target> targets) {
        for (ListIterator<Target> i = targets.listIterator(); i.hasNext(); ) {
            Target target = i.next();
            if (viewModel.isTargetFiltered(target)) {
                i.remove();
            }
        }

        return targets;
    }

    /**
     * Stores the total, then removes unselected targets from the same list, so the remaining size
     * is the selected count. For example, 4 nested targets with 1 selected store 4 and 1. The list
     * passed in is changed.
     */
    private void putGroupCounts(long groupId, List<Target> nestedTargets) {
        groupCounts.put(groupId, nestedTargets.size());

        for (ListIterator<Target> i = nestedTargets.listIterator(); i.hasNext(); ) {
            Target target = i.next();
            if (!getSelection().isSelected(target.id)) {
                i.remove();
            }
        }

        groupSelectedCounts.put(groupId, nestedTargets.size());
    }

    /**
     * Saves the current group and scroll position before switching, so back() can return to the
     * same spot. The new group always opens scrolled to the top.
     */
    private void next(long groupId) {
        BackStackItem item = new BackStackItem();
        item.groupId = viewModel.currentGroupId;
        item.state = recyclerView.getLayoutManager() != null ?
                recyclerView.getLayoutManager().onSaveInstanceState() : null;
        viewModel.backStack.push(item);

        viewModel.currentGroupId = groupId;
        handleDataChanges();
        recyclerView.scrollToPosition(0);
    }

    /**
     * Back navigation applies only in tree mode with at least one group on the stack.
     */
    boolean canBack() {
        return isInTreeMode && !viewModel.backStack.isEmpty();
    }

    /**
     * Rebuilds the list before restoring the saved scroll state, so the state is applied to the
     * parent group's rows.
     */
    void back() {
        if (isInTreeMode && !viewModel.backStack.isEmpty()) {
            BackStackItem item = viewModel.backStack.pop();
            viewModel.currentGroupId = item.groupId;
            handleDataChanges();

            if (recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(item.state);
            }
        }
    }

    void resetTreeState() {
        viewModel.backStack.clear();
        viewModel.currentGroupId = 0L;
    }

    /**
     * The query is kept even before the view exists, and the next rebuild uses it.
     */
    void setSearchQuery(String query, SearchBy searchBy) {
        searchQuery = query.toLowerCase();
        this.searchBy = searchBy;

        if (isViewCreated) handleDataChanges();
    }

    /**
     * Copies the given targets into this fragment's own list.
     */
    void setMapTargets(ArrayList<Target> targets) {
        mapTargets.clear();
        mapTargets.addAll(targets);

        if (isViewCreated) handleDataChanges();
    }

    /**
     * Collects ids in order of first appearance: direct targets, plus every filtered nested target
     * of each group row. Duplicates are skipped, so a target shown both directly and inside a
     * listed group appears once.
     */
    private long[] getOnScreenTargetIds() {
        List<Long> ids = new ArrayList<>();
        for (Object obj : data) {
            if (obj instanceof Target) {
                Target target = (Target) obj;
                if (!ids.contains(target.id)) {
                    ids.add(target.id);
                }
            } else if (obj instanceof Target.Tree.Group) {
                for (Target target : getFilteredGroupNestedTargets(((Target.Tree.Group) obj).id)) {
                    if (!ids.contains(target.id)) {
                        ids.add(target.id);
                    }
                }
            }
        }

        long[] result = new long[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    /**
     * Rebuilds after the change so selection icons, panels and the menu follow the new state.
     */
    private void setSelectionActivated(boolean activated) {
        getSelection().setActivated(activated);
        handleDataChanges();
    }

    private void clearAndDeactivateSelection() {
        getSelection().deselectAll();
        setSelectionActivated(false);
    }

    /**
     * Row that shows the current group's childesPath text and steps back to the parent when
     * tapped.
     */
    private static class BackItem {
        final String value;

        private BackItem(String value) {
            this.value = value;
        }
    }

    /**
     * Marker row for a group that has no child groups or targets of its own.
     */
    private static class Empty {
    }

    /**
     * Maps each data item's runtime class to a view type. Groups are tested before Target.
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_UNKNOWN = 0;
        private static final int TYPE_GROUP = 10;
        private static final int TYPE_TARGET = 20;
        private static final int TYPE_BACK = 30;
        private static final int TYPE_EMPTY = 40;

        @Override
        public int getItemViewType(int position) {
            Object item = data.get(position);
            if (item instanceof Target.Tree.Group) return TYPE_GROUP;
            if (item instanceof Target) return TYPE_TARGET;
            if (item instanceof BackItem) return TYPE_BACK;
            if (item instanceof Empty) return TYPE_EMPTY;
            // Anything else is drawn as an empty Space.
            return TYPE_UNKNOWN;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_GROUP:
                    return new GroupViewHolder(parent);
                case TYPE_TARGET:
                    return new TargetViewHolder(parent);
                case TYPE_BACK:
                    return new BackViewHolder(parent);
                case TYPE_EMPTY:
                    return new EmptyViewHolder(parent);
            }

            return new StubViewHolder(parent);
        }

        /**
         * Binds only when the item and holder types agree. Empty and stub rows have nothing to
         * bind.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object item = data.get(position);

            if (item instanceof Target.Tree.Group && holder instanceof GroupViewHolder) {
                ((GroupViewHolder) holder).bindData((Target.Tree.Group) item);
            }

            if (item instanceof Target && holder instanceof TargetViewHolder) {
                ((TargetViewHolder) holder).bindData((Target) item);
            }

            if (item instanceof BackItem && holder instanceof BackViewHolder) {
                ((BackViewHolder) holder).bindData((BackItem) item);
            }
        }
    }

    private static class StubViewHolder extends RecyclerView.ViewHolder {
        StubViewHolder(@NonNull ViewGroup parent) {
            super(new Space(parent.getContext()));
        }
    }

    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.placeholder_empty, parent, false));

            ((ImageView) itemView.findViewById(R.id.empty_image)).setImageResource(R.drawable.ic_car_black_24dp);
        }
    }

    private class BackViewHolder extends RecyclerView.ViewHolder {
        final TextView valueView = itemView.findViewById(R.id.value);

        BackViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_back, parent, false));

            itemView.findViewById(R.id.clickable_area).setOnClickListener(v -> back());
        }

        void bindData(BackItem item) {
            valueView.setText(item.value);
        }
    }

    /**
     * group is set on each bind, and the click listeners read it at click time, so they act on the
     * currently bound group.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder {
        Target.Tree.Group group;

        final ImageView imageView = itemView.findViewById(R.id.image);
        final TextView nameView = itemView.findViewById(R.id.name);
        final ImageView starView = itemView.findViewById(R.id.star);
        final ImageView selectionView = itemView.findViewById(R.id.selection);
        final TextView pathView = itemView.findViewById(R.id.path);
        final TextView groupsCountView = itemView.findViewById(R.id.groups_count);
        final TextView targetsCountView = itemView.findViewById(R.id.targets_count);
        final View targetsOnlineView = itemView.findViewById(R.id.targets_online);
        final TextView targetsOnlineCountView = itemView.findViewById(R.id.targets_online_count);

        final MarkedBackgroundHelper backgroundHelper;

        GroupViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_target_group, parent, false));

            // Long-press toggles the group's selection except in the map and select modes. There
            // it returns false, so the long-press is not consumed.
            itemView.setOnLongClickListener(v -> {
                if (!isMap && !isSelectMode) {
                    toggleSelected();
                    return true;
                } else {
                    return false;
                }
            });

            itemView.setOnClickListener((o) -> next(group.id));

            // Stars every target in the group unless all are already starred, in which case it
            // unstars them all. For example, 3 of 5 starred stars all 5.
            starView.setOnClickListener((o) -> getBackend().setStarredToGroup(group.id, group.targetsStarredCount != group.targetsCount));

            selectionView.setOnClickListener((o) -> toggleSelected());

            backgroundHelper = new MarkedBackgroundHelper(itemView, R.drawable.bg_rect_transparent_blue);
        }

        void bindData(Target.Tree.Group g) {
            group = g;

            ViewCompat.setBackgroundTintList(imageView,
                    ResProvider.getTintColorStateList(imageView.getContext(), group.id));
            // Top-level groups, with a parentGroupId of 0, get a different icon and hide the path
            // line.
            imageView.setImageResource(g.parentGroupId == 0 ?
                    R.drawable.ic_domain_black_24dp : R.drawable.ic_folder_black_24dp);
            ViewUtils.setVisible(starView, group.targetsCount > 0);
            starView.setImageResource(ResProvider.getStarredDrawableId(group.targetsCount, group.targetsStarredCount));
            ViewUtils.setVisible(selectionView, (getSelection().isActivated() && !isMap) || isSelectMode);
            // The selection icon and the marked background come from this rebuild's filtered
            // counts, not from the group's raw totals.
            selectionView.setImageResource(ResProvider.getSelectedDrawableId(groupCounts.get(group.id, 0), groupSelectedCounts.get(group.id, 0)));
            backgroundHelper.setMarked(!isOnlySelected && !isMap && groupSelectedCounts.get(group.id, 0) > 0);
            nameView.setText(group.name);
            ViewUtils.setVisible(pathView, group.parentGroupId > 0);
            pathView.setText(group.path);
            groupsCountView.setText(String.valueOf(group.groupsCount));
            targetsCountView.setText(String.valueOf(group.targetsCount));
            ViewUtils.setVisible(targetsOnlineView, group.targetsOnlineCount > 0);
            targetsOnlineCountView.setText(String.valueOf(group.targetsOnlineCount));
        }

        void toggleSelected() {
            List<Target> nestedTargets = getFilteredGroupNestedTargets(group.id);
            long[] nestedTargetIds = new long[nestedTargets.size()];
            for (int i = 0; i < nestedTargets.size(); i++) {
                nestedTargetIds[i] = nestedTargets.get(i).id;
            }

            // Selects every filtered nested target unless all of them are already selected. For
            // example, 2 of 5 selected becomes 5 of 5. In the selected source it always deselects.
            // Objects.equals compares the boxed counts by value.
            boolean needSelect = !Objects.equals(groupSelectedCounts.get(group.id, 0), groupCounts.get(group.id, 0)) && !isOnlySelected;
            if (needSelect) {
                getSelection().selectAll(nestedTargetIds);
                getSelection().setActivated(true);
            } else {
                getSelection().deselectAll(nestedTargetIds);
                // Selection mode ends once the last selected target is removed.
                if (getSelection().getSelectedCount() == 0) {
                    getSelection().setActivated(false);
                }
            }

            handleDataChanges();
        }
    }

    /**
     * Implemented by a host activity that handles target taps itself instead of opening the target
     * screen.
     */
    public interface OnTargetClickListener {
        void onTargetClick(Target target);
    }

    private class TargetViewHolder extends RecyclerView.ViewHolder {
        Target target;

        final ImageView imageView = itemView.findViewById(R.id.image);
        final TextView nameView = itemView.findViewById(R.id.name);
        final ImageView starView = itemView.findViewById(R.id.star);
        final ImageView selectionView = itemView.findViewById(R.id.selection);
        final ImageView onlineView = itemView.findViewById(R.id.online);
        final TextView pathView = itemView.findViewById(R.id.path);
        final TextView imeiView = itemView.findViewById(R.id.imei);
        final View noDataView = itemView.findViewById(R.id.no_data);
        final View blockedPersonView = itemView.findViewById(R.id.blocked_person);
        final View blockedNonpaymentView = itemView.findViewById(R.id.blocked_nonpayment);
        final ImageView alertView = itemView.findViewById(R.id.alert);
        final View noGpsView = itemView.findViewById(R.id.no_gps);
        final ImageView movingStatusView = itemView.findViewById(R.id.moving_status);
        final TextView timeView = itemView.findViewById(R.id.time);

        final MarkedBackgroundHelper backgroundHelper;

        TargetViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_target, parent, false));

            // The host's listener, if present, takes the tap. Otherwise the target's own screen
            // opens.
            itemView.setOnClickListener((o) -> {
                if (getActivity() instanceof TargetsFragment.OnTargetClickListener) {
                    ((OnTargetClickListener) getActivity()).onTargetClick(target);
                } else {
                    TargetActivity.open(requireContext(), target.id);
                }
            });

            // Toggles the star on this target through the backend.
            starView.setOnClickListener((o) -> getBackend().setStarredToTarget(target.id, !target.isStarred));

            itemView.setOnLongClickListener(v -> {
                if (!isMap && !isSelectMode) {
                    toggleSelected();
                    return true;
                } else {
                    return false;
                }
            });

            selectionView.setOnClickListener((o) -> toggleSelected());

            backgroundHelper = new MarkedBackgroundHelper(itemView, R.drawable.bg_rect_transparent_blue);
        }

        void bindData(Target obj) {
            target = obj;

            starView.setImageResource(ResProvider.getStarredDrawableId(target.isStarred));
            ViewUtils.setVisible(selectionView, (getSelection().isActivated() && !isMap) || isSelectMode);
            selectionView.setImageResource(ResProvider.getSelectedDrawableId(getSelection().isSelected(target.id)));
            backgroundHelper.setMarked(!isOnlySelected && !isMap && getSelection().isSelected(target.id));
            ViewCompat.setBackgroundTintList(imageView,
                    ResProvider.getTintColorStateList(imageView.getContext(), target.id));
            imageView.setImageResource(ResProvider.getTargetTypeDrawableId(target.type));
            // Online, moving and time indicators show only when the target has data and is not
            // blocked. The no-data marker shows in the opposite case.
            ViewUtils.setVisible(onlineView, target.status.hasData && target.status.isNotBlocked);
            ImageViewCompat.setImageTintList(onlineView,
                    ResProvider.getOnlineColorStateList(onlineView.getContext(), target.status.isOnline));
            nameView.setText(target.name);
            pathView.setText(target.path);
            ViewUtils.setVisible(imeiView, !TextUtils.isEmpty(target.imei));
            imeiView.setText(imeiView.getContext().getString(R.string.imei_format, target.imei));
            ViewUtils.setVisible(noDataView, !target.status.hasData);
            ViewUtils.setVisible(blockedPersonView, target.status.hasData && target.status.isBlockedPerson);
            ViewUtils.setVisible(blockedNonpaymentView, target.status.hasData && target.status.isBlockedPayment);
            // The alert icon shows for any alert level other than normal, tinted by that level.
            ViewUtils.setVisible(alertView, target.latestAlertLevel != Alert.LEVEL_NORMAL);
            ImageViewCompat.setImageTintList(alertView,
                    ResProvider.getAlertLevelColorStateList(target.latestAlertLevel));
            ViewUtils.setVisible(noGpsView, target.status.hasData && target.status.isNotBlocked && target.status.isNoGps);
            ViewUtils.setVisible(movingStatusView, target.status.hasData && target.status.isNotBlocked);
            movingStatusView.setImageResource(ResProvider.getTargetMovingStatusDrawableId(target.status.isMoving));
            // A receive time of 0 or less hides the time field, though the text is still
            // formatted.
            ViewUtils.setVisible(timeView, target.status.hasData && target.status.isNotBlocked && target.latestDataReceiveTime > 0);
            timeView.setText(getDateTimeFormatter().formatRelativeTodayTimeOrDate(target.latestDataReceiveTime));
        }

        void toggleSelected() {
            // Deselecting the last selected target turns selection off. Selecting any target turns
            // it on.
            if (getSelection().isSelected(target.id)) {
                getSelection().deselect(target.id);
                if (getSelection().getSelectedCount() == 0) {
                    getSelection().setActivated(false);
                }
            } else {
                getSelection().select(target.id);
                getSelection().setActivated(true);
            }

            handleDataChanges();
        }
    }
}
