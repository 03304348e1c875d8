/*
 * Opens a report by letting the user browse two levels: report groups first, then the reports of
 * the chosen group. Report trees come from a backend DataSource that the ViewModel subscribes to
 * once and unsubscribes from when cleared. Changes reach handleDataChanges through changesHandler
 * only while the screen is resumed. In target mode, groups and reports without a targets tree are
 * hidden, and the target ids are passed on to ReportActivity. Back steps from a group to the group
 * list and restores its scroll position.
 */
package com.evsadex.fortmonitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsadex.fortmonitor.backend.ChangesHandler;
import com.evsadex.fortmonitor.backend.DataSource;
import com.evsadex.fortmonitor.backend.data.Report;

import java.util.ArrayList;
import java.util.List;

public class SelectReportTypeActivity extends BaseActionBarBackActivity {

    /**
     * The extras are private, so callers build intents only through open, openTarget and
     * openTargets.
     */
    private final static String EXTRA_ONLY_TARGETS = "only_targets";
    private final static String EXTRA_ITEM_IDS = "item_ids";

    public static void open(Context context) {
        open(
                context,
                getBaseIntent(context)
        );
    }

    public static void openTarget(Context context, long targetId) {
        // A single target is wrapped in a one-element array, so ReportActivity receives the same
        // extra shape as with several targets.
        openTargets(context, new long[]{targetId});
    }

    public static void openTargets(Context context, long[] targetIds) {
        open(
                context,
                getBaseIntent(context)
                        .putExtra(EXTRA_ONLY_TARGETS, true)
                        .putExtra(EXTRA_ITEM_IDS, targetIds)
        );
    }

    private static Intent getBaseIntent(Context context) {
        return new Intent(context, SelectReportTypeActivity.class);
    }

    private static void open(Context context, Intent intent) {
        context.startActivity(intent);
    }

    /**
     * An empty currentGroupName means the group list is shown. recyclerViewState holds the group
     * list's scroll state, saved on entering a group.
     */
    public static class ViewModelImp extends ViewModel {
        Runnable callback = null;
        DataSource<Report.Tree> dataSource = null;
        /**
         * One final instance is used for both subscribe and unsubscribe, so onCleared removes
         * exactly the handler that was added. It forwards to callback only while the screen is
         * resumed.
         */
        final ChangesHandler changesHandler = () -> {
            if (callback != null) callback.run();
        };
        /**
         * Limits the automatic request to once per ViewModel. Manual reloads through the helper
         * still call requestData.
         */
        boolean isNotRequestedYet = true;
        String currentGroupName = "";
        Parcelable recyclerViewState = null;

        @Override
        public void onCleared() {
            super.onCleared();
            if (dataSource != null) {
                dataSource.unsubscribeFromChanges(changesHandler);
            }
        }
    }
    private ViewModelImp viewModel;
    private DataViewHelper dataViewHelper;
    private RecyclerView recyclerView;
    private boolean onlyTargets = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_report_type);
        setSupportActionBar(findViewById(R.id.toolbar));
        onlyTargets = getIntent().getBooleanExtra(EXTRA_ONLY_TARGETS, false);
        viewModel = new ViewModelProvider(this).get(ViewModelImp.class);
        // Subscribes only when the ViewModel is new. A rotation reuses the existing subscription
        // instead of adding a second handler.
        if (viewModel.dataSource == null) {
            viewModel.dataSource = getBackend().getReportsSource();
            viewModel.dataSource.subscribeToChanges(viewModel.changesHandler);
        }
        adapter = new Adapter();
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        dataViewHelper = new DataViewHelper(
                findViewById(R.id.main_content),
                R.id.loading,
                R.id.error,
                R.id.empty,
                R.drawable.ic_folder_black_24dp,
                R.id.swipe_refresh,
                this::requestData
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewModel.callback = this::handleDataChanges;
        handleDataChanges();
        // If the source is already loading or in error, no request is made and the flag stays
        // true, so a later resume may still request.
        if (!viewModel.dataSource.isLoading() && !viewModel.dataSource.isError() && viewModel.isNotRequestedYet) {
            requestData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        viewModel.callback = null;
    }

    @Override
    public void onBackPressed() {
        // Inside a group, back returns to the group list and restores the scroll position saved
        // when the group was opened. At the top level, the activity closes.
        if (!TextUtils.isEmpty(viewModel.currentGroupName)) {
            viewModel.currentGroupName = "";
            handleDataChanges();
            if (recyclerView.getLayoutManager() != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(viewModel.recyclerViewState);
            }
        } else super.onBackPressed();
    }

    /**
     * The open group is matched by name, not by object, so it stays open when the data source
     * replaces its tree. If no group has that name any more, the list comes out empty. Reports
     * come from every group whose name matches.
     */
    private void handleDataChanges() {
        if (viewModel.dataSource.getData() != null) {
            adapter.data.clear();
            if (!TextUtils.isEmpty(viewModel.currentGroupName)) {
                for (Report.Tree.Group group : viewModel.dataSource.getData().groups) {
                    if (TextUtils.equals(group.name, viewModel.currentGroupName)) {
                        for (Report report : group.reports) {
                            // In target mode, a report without a targets tree is skipped, and a
                            // group is skipped unless it has such reports.
                            if (onlyTargets && !report.hasTargetsTree()) continue;
                            adapter.data.add(report);
                        }
                    }
                }
            } else {
                for (Report.Tree.Group group : viewModel.dataSource.getData().groups) {
                    if (onlyTargets && !group.hasReportsWithTargetsTree()) continue;
                    adapter.data.add(group);
                }
            }
        }
        adapter.notifyDataSetChanged();
        dataViewHelper.handleChanges(viewModel.dataSource.isLoading(), viewModel.dataSource.isError(), adapter.getItemCount());
    }

    private void requestData() {
        // The flag is cleared before requesting, so a reload started by the helper also stops the
        // automatic request in onResume.
        viewModel.isNotRequestedYet = false;
        viewModel.dataSource.requestData();
    }

    private Adapter adapter;
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The view types must stay distinct. An unknown item gets an empty Space row instead of a
         * failed cast.
         */
        private static final int TYPE_UNKNOWN = 0;
        private static final int TYPE_GROUP = 10;
        private static final int TYPE_REPORT = 20;

        final List<Object> data = new ArrayList<>();

        @Override
        public int getItemViewType(int position) {
            Object item = data.get(position);
            return (item instanceof Report.Tree.Group) ? TYPE_GROUP :
                    (item instanceof Report) ? TYPE_REPORT :
                            TYPE_UNKNOWN;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_GROUP: return new GroupViewHolder(parent);
                case TYPE_REPORT: return new ReportViewHolder(parent);
                default: return new StubViewHolder(parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object item = data.get(position);
            // Both item and holder types are checked, so a stub holder or a mismatched item is
            // left unbound.
            if ((item instanceof Report.Tree.Group) && (holder instanceof GroupViewHolder)) {
                ((GroupViewHolder) holder).bindData((Report.Tree.Group) item);
            }
            if ((item instanceof Report) && (holder instanceof ReportViewHolder)) {
                ((ReportViewHolder) holder).bindData((Report) item);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

    }
    private class GroupViewHolder extends RecyclerView.ViewHolder {

        Report.Tree.Group group = null;
        final TextView nameView = itemView.findViewById(R.id.name);

        GroupViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reports_group, parent, false));
            // The group list's scroll state is saved before the report list replaces it, so back
            // can restore it. The list then scrolls to the top of the new content.
            itemView.setOnClickListener((v) -> {
                viewModel.currentGroupName = group.name;
                viewModel.recyclerViewState = (recyclerView.getLayoutManager() != null) ? recyclerView.getLayoutManager().onSaveInstanceState() : null;
                handleDataChanges();
                recyclerView.scrollToPosition(0);
            });
        }

        void bindData(Report.Tree.Group group) {
            this.group = group;
            nameView.setText(group.name);
        }

    }

    private class ReportViewHolder extends RecyclerView.ViewHolder {

        Report report = null;
        final TextView nameView = itemView.findViewById(R.id.name);

        ReportViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reports_report, parent, false));
            itemView.setOnClickListener((v) -> {
                // In target mode, the ids from the start intent are forwarded. The activity then
                // finishes, so back from the report does not return to this picker.
                if (onlyTargets) ReportActivity.openWithTargets(SelectReportTypeActivity.this, report, getIntent().getLongArrayExtra(EXTRA_ITEM_IDS));
                else ReportActivity.open(SelectReportTypeActivity.this, report);
                finish();
            });
        }

        void bindData(Report report) {
            this.report = report;
            nameView.setText(report.name);
        }

    }

    private static class StubViewHolder extends RecyclerView.ViewHolder {

        StubViewHolder(ViewGroup parent) {
            // An empty Space stands in as the row view for items of unknown type.
            super(new Space(parent.getContext()));
        }

    }

}
