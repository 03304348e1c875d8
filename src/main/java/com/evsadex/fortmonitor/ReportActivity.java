/*
 * Lets the user set up and create one server-side report, then downloads the resulting file and
 * opens it in a viewer app. The backend sends a report definition, and handleReport turns it into
 * list, option, period and file wrappers held by a retained ViewModelImp; handleDataChanges
 * rebuilds the RecyclerView rows from those wrappers every time state changes. The create button
 * calls tryRequestCreateReport, whose result comes back through handleCreateReport, then
 * downloadReportFile, then tryOpenReportFile (reached from the completion receiver or from
 * onResume). The activity attaches its callbacks to the ViewModel in onResume and clears them in
 * onPause, so any result that arrives while paused is stored and shown on the next resume.
 */
package com.evsadex.fortmonitor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsadex.fortmonitor.backend.Result;
import com.evsadex.fortmonitor.backend.data.Report;
import com.evsadex.fortmonitor.backend.data.TimeRange;
import com.evsadex.fortmonitor.crash.CrashReporter;
import com.evsadex.fortmonitor.utils.SoftKeyBoardUtils;
import com.evsadex.fortmonitor.utils.UrlUtils;
import com.evsadex.fortmonitor.utils.ViewUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the report settings screen; every row's data lives in viewModel and survives recreation,
 * while views and holders are rebuilt.
 */
public class ReportActivity extends BaseActionBarBackActivity {

    /**
     * Every launch sets report id and title through getBaseIntent; only openWithTargets adds the
     * items type and item ids.
     */
    private static final String EXTRA_REPORT_ID = "report_id";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_ITEMS_TYPE = "items_type";
    private static final String EXTRA_ITEM_IDS = "item_ids";

    /**
     * The only items type the code handles; handleDataChanges maps it to the Report.TREE_OBJECTS
     * tree and any other value to the empty string.
     */
    private static final int ITEMS_TYPE_TARGETS = 0x0A;

    /**
     * Each code is passed to one selection activity and matched again in onActivityResult, so it
     * decides which tree receives the returned ids.
     */
    private static final int REQUEST_CODE_EVENTS = 345;
    private static final int REQUEST_CODE_DRIVERS = 346;
    private static final int REQUEST_CODE_GEO_FANCIES = 347;
    private static final int REQUEST_CODE_TARGETS = 348;

    /**
     * The object ids are not applied at once: handleDataChanges copies them into the objects tree
     * once, on the first render after the report definition has loaded.
     */
    public static void openWithTargets(Context context, Report report, long[] objectIds) {
        open(context, getBaseIntent(context, report)
                .putExtra(EXTRA_ITEMS_TYPE, ITEMS_TYPE_TARGETS)
                .putExtra(EXTRA_ITEM_IDS, objectIds)
        );
    }

    public static void open(Context context, Report report) {
        open(context, getBaseIntent(context, report));
    }

    /**
     * Shared by both open variants so every launch carries the report id and title that onCreate
     * reads.
     */
    private static Intent getBaseIntent(Context context, Report report) {
        return new Intent(context, ReportActivity.class)
                .putExtra(EXTRA_TITLE, report.name)
                .putExtra(EXTRA_REPORT_ID, report.id);
    }

    private static void open(Context context, Intent intent) {
        context.startActivity(intent);
    }

    /**
     * Screen states switched by handleDataChanges; loading and error can overlay content
     * independently of fetching.
     */
    private View fetchingView;
    private View loadingView;
    private View errorView;
    private View contentView;
    private RecyclerView recyclerView;
    private Adapter adapter;

    /**
     * Read again from the intent on every onCreate, while all other state comes from the
     * ViewModel.
     */
    private String reportId;
    private DownloadManager downloadManager;
    private ViewModelImp viewModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        reportId = getIntent().getStringExtra(EXTRA_REPORT_ID);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        // ViewModelProvider gives back the same ViewModelImp after recreation, so fetch flags,
        // selections and pending requests carry over.
        viewModel = new ViewModelProvider(this).get(ViewModelImp.class);

        fetchingView = findViewById(R.id.fetching);
        loadingView = findViewById(R.id.loading);
        errorView = findViewById(R.id.error);
        contentView = findViewById(R.id.content);

        adapter = new Adapter();
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Create and retry both run the same validation and request path.
        findViewById(R.id.create_button).setOnClickListener((v) -> tryRequestCreateReport());
        // Cancelling sets activeOperation to 0 so handleCreateReport drops the late result, and
        // sets downloadId to -1 so neither the receiver nor onResume opens a file that was already
        // enqueued.
        findViewById(R.id.progress_cancel).setOnClickListener((v) -> {
            viewModel.isLoading = false;
            viewModel.activeOperation = 0;
            viewModel.downloadId = -1;
            handleDataChanges();
        });
        findViewById(R.id.retry).setOnClickListener((v) -> tryRequestCreateReport());

        // Skips the fetch when a previous instance already fetched or is still fetching; the
        // result goes to the ViewModel, so it lands even if this activity has since been
        // recreated.
        if (!viewModel.isReportFetched && !viewModel.isReportFetching) {
            viewModel.isReportFetching = true;
            getBackend().fetchReport(reportId, viewModel::handleReport);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ViewModel runs these only when they are non-null, so state changed while paused is
        // rendered by the handleDataChanges call here.
        viewModel.callback = this::handleDataChanges;
        handleDataChanges();
        viewModel.downloadCallback = this::downloadReportFile;
        // Set when the create request succeeded while the activity was paused; the download starts
        // now that downloadManager can be used.
        if (viewModel.deferredDownloadReport) {
            viewModel.deferredDownloadReport = false;
            downloadReportFile();
        }
        // The completion receiver is unregistered while paused, so a download that completed in
        // that time is handled here instead. One still under way is left to the receiver.
        if (viewModel.downloadId > 0) {
            try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(viewModel.downloadId))) {
                // An empty cursor counts as failed. Both successful and failed downloads go to
                // tryOpenReportFile, which clears the loading state; a download still running is
                // left alone.
                int status = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) : DownloadManager.STATUS_FAILED;
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) tryOpenReportFile();
            }
        }
        // Registered only after the query above, and unregistered in onPause, so the receiver only
        // fires while the activity is resumed.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the callbacks stops the ViewModel from calling into a paused or destroyed
        // activity; handleCreateReport then defers the download instead.
        viewModel.callback = null;
        viewModel.downloadCallback = null;
        unregisterReceiver(downloadCompleteReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the error screen and shows the settings again; only a second press
        // closes the activity.
        if (viewModel.isError) {
            viewModel.isError = false;
            handleDataChanges();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Selection activities return their ids under the "ids" extra; data is read only on
        // RESULT_OK, so a cancelled pick changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_EVENTS) {
                updateListOption(Report.TREE_EVENTS, data.getLongArrayExtra("ids"));
            }
            if (requestCode == REQUEST_CODE_DRIVERS) {
                updateListOption(Report.TREE_DRIVERS, data.getLongArrayExtra("ids"));
            }
            if (requestCode == REQUEST_CODE_GEO_FANCIES) {
                updateListOption(Report.TREE_GEO_FANCIES, data.getLongArrayExtra("ids"));
            }
            if (requestCode == REQUEST_CODE_TARGETS) {
                updateListOption(Report.TREE_OBJECTS, data.getLongArrayExtra("ids"));
            }
        }
        // Runs for every result, not only OK ones; DateRangeHelper decides for itself whether the
        // request code belongs to it.
        DateRangeHelper.onActivityResult(requestCode, resultCode, data, this::onPeriodChanged);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replaces the ids of every list with the matching tree id. The error mark is cleared only
     * when a non-empty selection arrives; a null or empty result leaves it set.
     */
    private void updateListOption(String optionId, long[] ids) {
        for (ListOptionWrapper listOption: viewModel.lists) {
            if (listOption.id.equals(optionId)) {
                listOption.ids = ids;
                if (listOption.isError && listOption.ids != null && listOption.ids.length > 0) {
                    listOption.isError = false;
                }
            }
        }
        handleDataChanges();
    }

    /**
     * Rebuilds the whole row list from viewModel on every call instead of patching it, so any
     * change to wrapper fields appears after one call. Content shows only once fetched and while
     * neither loading nor error is set.
     */
    private void handleDataChanges() {
        ViewUtils.setVisible(fetchingView, viewModel.isReportFetching);
        ViewUtils.setVisible(contentView, viewModel.isReportFetched && !viewModel.isLoading && !viewModel.isError);
        ViewUtils.setVisible(loadingView, viewModel.isLoading);
        ViewUtils.setVisible(errorView, viewModel.isError);

        if (viewModel.isReportFetched) {
            // Runs once per ViewModel, because the flag lives there; after recreation it does not
            // overwrite ids the user has changed since.
            if (viewModel.isPredefineItemsNotFilled) {
                viewModel.isPredefineItemsNotFilled = false;
                if (getIntent().hasExtra(EXTRA_ITEMS_TYPE)) {
                    String treeId = getIntent().getIntExtra(EXTRA_ITEMS_TYPE, ITEMS_TYPE_TARGETS) == ITEMS_TYPE_TARGETS
                            ? Report.TREE_OBJECTS : "";
                    for (ListOptionWrapper listOption: viewModel.lists) {
                        if (listOption.id.equals(treeId)) {
                            listOption.ids = getIntent().getLongArrayExtra(EXTRA_ITEM_IDS);
                        }
                    }
                }
            }
            // Row order: trees, divider, period, divider, options, divider, file. Example: 2 trees
            // and 3 options give 10 rows; no trees and no options give period, divider, file. The
            // single divider object is added several times, which works because rows are looked up
            // by position.
            adapter.data.clear();
            adapter.data.addAll(viewModel.lists);
            if (viewModel.lists.size() > 0) adapter.data.add(viewModel.divider);
            adapter.data.add(viewModel.period);
            adapter.data.add(viewModel.divider);
            adapter.data.addAll(viewModel.options);
            if (viewModel.options.size() > 0) adapter.data.add(viewModel.divider);
            adapter.data.add(viewModel.file);
        }
        // Called even before the fetch finishes, when data is still empty.
        adapter.notifyDataSetChanged();
    }

    /**
     * Every tree must have at least one id selected. Each empty tree is marked, not just the
     * first, and the list scrolls to the top because tree rows come first. On failure no request
     * is sent, but the marks are still rendered.
     */
    private void tryRequestCreateReport() {
        boolean isCanceled = false;
        for (ListOptionWrapper listOption: viewModel.lists) {
            if (listOption.ids == null || listOption.ids.length == 0) {
                listOption.isError = true;
                recyclerView.smoothScrollToPosition(0);
                isCanceled = true;
            }
        }
        if (!isCanceled) {
            // Sends the format code ("pdf" or "xls") for the chosen file row.
            String format = viewModel.file.ids[viewModel.file.selectedIndex];
            TimeRange timeRange = viewModel.period.timeRange;
            List<Pair<String, long[]>> trees = new ArrayList<>();
            for (ListOptionWrapper listOption: viewModel.lists) {
                if (listOption.ids != null) {
                    trees.add(new Pair<>(listOption.id, listOption.ids));
                }
            }
            List<Pair<String, Object>> parameters = new ArrayList<>();
            // Only enabled options are sent, so options under an unchecked switch are left out.
            // Values are sent as boolean, int seconds, double, or the selected variant id.
            for (OptionWrapper option: viewModel.options) {
                if (option.enabled) {
                    if (option instanceof SwitchOptionWrapper) {
                        parameters.add(new Pair<>(
                                option.id, ((SwitchOptionWrapper) option).value
                        ));
                    } else if (option instanceof DurationOptionWrapper) {
                        parameters.add(new Pair<>(
                                option.id, ((DurationOptionWrapper) option).value
                        ));
                    } else if (option instanceof NumberOptionWrapper) {
                        parameters.add(new Pair<>(
                                option.id, ((NumberOptionWrapper) option).value
                        ));
                    } else if (option instanceof SelectionOptionWrapper) {
                        SelectionOptionWrapper selection = (SelectionOptionWrapper) option;
                        parameters.add(new Pair<>(
                                option.id, selection.ids[selection.selectedIndex]
                        ));
                    }
                }
            }
            // Each request gets a new id, and the callback captures it; handleCreateReport uses a
            // result only while its id still equals activeOperation.
            final int operation = ++viewModel.operationId;
            getBackend().requestCreateReport(reportId, format, timeRange, trees, parameters,
                    (status, url) -> viewModel.handleCreateReport(operation, status, url));
            viewModel.activeOperation = operation;
            viewModel.isLoading = true;
            viewModel.isError = false;
        }
        handleDataChanges();
    }

    /**
     * The file name is the text after the last slash: "a/b/c.pdf" gives "c.pdf", and a string with
     * no slash is used whole because lastIndexOf returns -1. isLoading stays true until
     * tryOpenReportFile runs.
     */
    private void downloadReportFile() {
        String filename = viewModel.reportUrl.substring(viewModel.reportUrl.lastIndexOf("/") + 1);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(
                UrlUtils.withHttpProtocol(viewModel.reportUrl)
        ));
        request.setTitle(filename);
        viewModel.downloadId = downloadManager.enqueue(request);
    }

    /**
     * Acts only on the download whose id equals downloadId; other apps' downloads and cancelled
     * ones are ignored.
     */
    private final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (id == viewModel.downloadId) {
                    tryOpenReportFile();
                }
            }
        }
    };

    /**
     * Both the receiver and onResume can reach this method. The downloadId > 0 guard and the reset
     * to -1 below mean the file is opened at most once per download.
     */
    private void tryOpenReportFile() {
        if (viewModel.downloadId > 0) {
            Uri uri = downloadManager.getUriForDownloadedFile(viewModel.downloadId);
            String type = downloadManager.getMimeTypeForDownloadedFile(viewModel.downloadId);
            try {
                // noinspection all
                startActivity(
                        new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, type)
                                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                );

            } catch (ActivityNotFoundException e) {
                // Shown when no installed app handles ACTION_VIEW for this type; the loading state
                // is still cleared below.
                new AlertDialog.Builder(ReportActivity.this)
                        .setTitle(R.string.no_application).setMessage(R.string.no_application_message)
                        .setPositiveButton(R.string.ok, null).show();
            }
            viewModel.downloadId = -1;
            viewModel.isLoading = false;
            handleDataChanges();
        }
    }

    /**
     * A positive interval means a relative preset and becomes TimeRange.interval; otherwise the
     * explicit timeRange is stored. presetId is kept so DateRangeHelper.format can label the row.
     */
    private void onPeriodChanged(int presetId, long interval, TimeRange timeRange) {
        viewModel.period.presetId = presetId;
        viewModel.period.timeRange = interval > 0 ? TimeRange.interval(interval) : timeRange;
        handleDataChanges();
    }

    /**
     * Holds no views, only the two Runnables set and cleared by the activity, so it can outlive
     * the activity.
     */
    public static class ViewModelImp extends ViewModel {

        /**
         * Set in onResume and cleared in onPause; callback re-renders the screen and
         * downloadCallback starts the download.
         */
        Runnable callback = null;
        Runnable downloadCallback = null;

        /**
         * Fetching is set in onCreate before the backend call, and both flags change only in
         * handleReport.
         */
        boolean isReportFetched = false;
        boolean isReportFetching = false;
        /**
         * The same wrapper instances are placed in the adapter's data, so view holders edit
         * ViewModel state directly and the edits survive recreation.
         */
        final FileOptionWrapper file = new FileOptionWrapper();
        final PeriodOptionWrapper period = new PeriodOptionWrapper();
        final List<ListOptionWrapper> lists = new ArrayList<>();
        final List<OptionWrapper> options = new ArrayList<>();
        final Divider divider = new Divider();
        /**
         * Cleared on the first render after the fetch so the launch intent's ids are applied only
         * once.
         */
        boolean isPredefineItemsNotFilled = true;

        boolean isLoading = false;
        boolean isError = false;
        /**
         * operationId only grows; activeOperation holds the id of the request still awaited, or 0
         * when none is.
         */
        int operationId = 0;
        int activeOperation = 0;

        String reportUrl = null;
        boolean deferredDownloadReport = false;
        /**
         * -1 means no download is being tracked; tryOpenReportFile acts only on positive values.
         */
        long downloadId = -1;

        /**
         * A result is used only if the request that produced it is still the active one. Cancel
         * sets activeOperation to 0 and a new request gets a new id, so a late result from a
         * cancelled or replaced request is dropped.
         */
        void handleCreateReport(int operationId, int status, String reportUrl) {
            if (operationId == activeOperation) {
                // On success isLoading stays true until the file is downloaded and opened.
                if (status == Result.SUCCESSFUL) {
                    this.reportUrl = reportUrl;
                    // With no activity attached, the download waits until onResume sees
                    // deferredDownloadReport.
                    if (downloadCallback != null)
                        downloadCallback.run();
                    else
                        deferredDownloadReport = true;
                } else {
                    isLoading = false;
                    isError = true;
                    // If paused, the error screen appears when onResume calls handleDataChanges.
                    if (callback != null)
                        callback.run();
                }
            }
        }

        /**
         * The report counts as fetched even when the status is not SUCCESSFUL or data is null. In that
         * case no lists or options are added, and only the period and file rows are shown.
         */
        void handleReport(int status, Report data) {
            this.isReportFetching = false;
            this.isReportFetched = true;
            if (status == Result.SUCCESSFUL && data != null) {
                // Each tree starts with null ids, so the user must pick items for it (or the
                // launch intent must supply them) before create passes validation.
                for (String tree: data.trees) {
                    ListOptionWrapper listOption = new ListOptionWrapper();
                    listOption.id = tree;
                    this.lists.add(listOption);
                }
                // Top-level options start enabled; nesting decides the rest.
                fillOptions(data.options, true);
            }
            if (callback != null)
                callback.run();
        }

        /**
         * Flattens the option tree depth-first into options, so each checkbox's children follow it
         * directly. A child is enabled only when every checkbox above it is checked. Example:
         * checked A holds unchecked B, which holds C; A and B are enabled, C is disabled. Types
         * other than the four cases are skipped.
         */
        private void fillOptions(List<Report.Option> dataOptions, boolean parentChecked) {
            for (Report.Option dataOption: dataOptions) {
                switch (dataOption.type) {
                    case "timespan":
                        DurationOptionWrapper durationOption = new DurationOptionWrapper();
                        durationOption.value = dataOption.intValue;
                        durationOption.minValue = dataOption.intMin;
                        durationOption.maxValue = dataOption.intMax;
                        fillBaseFieldsAndAdd(durationOption, dataOption, parentChecked);
                        break;
                    case "number":
                        NumberOptionWrapper numberOption = new NumberOptionWrapper();
                        numberOption.value = dataOption.doubleValue;
                        numberOption.minValue = dataOption.doubleMin;
                        numberOption.maxValue = dataOption.doubleMax;
                        numberOption.digits = dataOption.digits;
                        fillBaseFieldsAndAdd(numberOption, dataOption, parentChecked);
                        break;
                    case "radiobutton":
                        SelectionOptionWrapper selectionOption = new SelectionOptionWrapper();
                        // selectedIndex stays 0 when no variant id matches idValue, and the last
                        // match wins if several do.
                        selectionOption.ids = new String[dataOption.valueVariants.size()];
                        selectionOption.names = new String[dataOption.valueVariants.size()];
                        for (int i = 0; i < dataOption.valueVariants.size(); i++) {
                            Report.Option.ValueVariant valueVariant = dataOption.valueVariants.get(i);
                            selectionOption.ids[i] = valueVariant.id;
                            selectionOption.names[i] = valueVariant.name;
                            if (valueVariant.id.equals(dataOption.idValue)) {
                                selectionOption.selectedIndex = i;
                            }
                        }
                        fillBaseFieldsAndAdd(selectionOption, dataOption, parentChecked);
                        break;
                    case "checkbox":
                        SwitchOptionWrapper switchOption = new SwitchOptionWrapper();
                        switchOption.value = dataOption.booleanValue;
                        // Only direct children are recorded; setChildOptionsEnabled recurses
                        // through them to reach deeper levels.
                        for (Report.Option childDataOption: dataOption.childOptions) {
                            switchOption.childIds.add(childDataOption.id);
                        }
                        fillBaseFieldsAndAdd(switchOption, dataOption, parentChecked);
                        fillOptions(dataOption.childOptions, parentChecked && switchOption.value);
                }
            }
        }

        private void fillBaseFieldsAndAdd(OptionWrapper option, Report.Option dataOption, boolean enabled) {
            option.id = dataOption.id;
            option.name = dataOption.name;
            option.enabled = enabled;
            options.add(option);
        }
    }

    /**
     * A row marker with no data; one shared instance fills every divider position.
     */
    private static class Divider {}

    /**
     * Fallback for unknown item types, so the adapter never returns null; it shows an empty Space.
     */
    private static class StubViewHolder extends RecyclerView.ViewHolder {

        StubViewHolder(@NonNull ViewGroup parent) {
            super(new Space(parent.getContext()));
        }
    }

    private static class DividerViewHolder extends RecyclerView.ViewHolder {

        @SuppressLint("InflateParams")
        DividerViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_settings_divider, parent, false));
        }
    }

    /**
     * Picks a row type by instanceof. The option wrapper subclasses do not extend one another, so
     * the order of the checks does not change the result; a plain OptionWrapper falls to
     * TYPE_UNKNOWN.
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_UNKNOWN = 0x00;
        private static final int TYPE_LIST_OPTION = 0x0A;
        private static final int TYPE_SWITCH_OPTION = 0x14;
        private static final int TYPE_DURATION_OPTION = 0x1E;
        private static final int TYPE_NUMBER_OPTION = 0x28;
        private static final int TYPE_SELECTION_OPTION = 0x32;
        private static final int TYPE_PERIOD_OPTION = 0x3C;
        private static final int TYPE_FILE_OPTION = 0x46;
        private static final int TYPE_DIVIDER = 0x50;

        /**
         * Filled only by handleDataChanges and holds references to the ViewModel's wrappers.
         */
        final List<Object> data = new ArrayList<>();

        @Override
        public int getItemViewType(int position) {
            Object item = data.get(position);
            if (item instanceof PeriodOptionWrapper) return TYPE_PERIOD_OPTION;
            if (item instanceof ListOptionWrapper) return TYPE_LIST_OPTION;
            if (item instanceof SwitchOptionWrapper) return TYPE_SWITCH_OPTION;
            if (item instanceof DurationOptionWrapper) return TYPE_DURATION_OPTION;
            if (item instanceof NumberOptionWrapper) return TYPE_NUMBER_OPTION;
            if (item instanceof SelectionOptionWrapper) return TYPE_SELECTION_OPTION;
            if (item instanceof FileOptionWrapper) return TYPE_FILE_OPTION;
            if (item instanceof Divider) return TYPE_DIVIDER;
            return TYPE_UNKNOWN;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_LIST_OPTION:
                    return new ListOptionViewHolder(parent);
                case TYPE_SWITCH_OPTION:
                    return new SwitchOptionViewHolder(parent);
                case TYPE_DURATION_OPTION:
                    return new DurationOptionViewHolder(parent);
                case TYPE_NUMBER_OPTION:
                    return new NumberOptionViewHolder(parent);
                case TYPE_SELECTION_OPTION:
                    return new SelectionOptionViewHolder(parent);
                case TYPE_PERIOD_OPTION:
                    return new PeriodOptionViewHolder(parent);
                case TYPE_FILE_OPTION:
                    return new FileOptionViewHolder(parent);
                case TYPE_DIVIDER:
                    return new DividerViewHolder(parent);
            }
            return new StubViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Binds only when item and holder kinds agree; divider and stub rows have nothing to
            // bind.
            Object item = data.get(position);
            if (item instanceof PeriodOptionWrapper && holder instanceof PeriodOptionViewHolder)
                ((PeriodOptionViewHolder) holder).bindData((PeriodOptionWrapper) item);
            if (item instanceof ListOptionWrapper && holder instanceof ListOptionViewHolder)
                ((ListOptionViewHolder) holder).bindData((ListOptionWrapper) item);
            if (item instanceof SwitchOptionWrapper && holder instanceof SwitchOptionViewHolder)
                ((SwitchOptionViewHolder) holder).bindData((SwitchOptionWrapper) item);
            if (item instanceof DurationOptionWrapper && holder instanceof DurationOptionViewHolder)
                ((DurationOptionViewHolder) holder).bindData((DurationOptionWrapper) item);
            if (item instanceof NumberOptionWrapper && holder instanceof NumberOptionViewHolder)
                ((NumberOptionViewHolder) holder).bindData((NumberOptionWrapper) item);
            if (item instanceof SelectionOptionWrapper && holder instanceof SelectionOptionViewHolder)
                ((SelectionOptionViewHolder) holder).bindData((SelectionOptionWrapper) item);
            if (item instanceof FileOptionWrapper && holder instanceof FileOptionViewHolder)
                ((FileOptionViewHolder) holder).bindData((FileOptionWrapper) item);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * ids is null until a selection or the launch intent fills it; isError is set by
     * tryRequestCreateReport and cleared by updateListOption.
     */
    private static class ListOptionWrapper {

        String id = "";
        long[] ids;
        boolean isError = false;
    }

    private class ListOptionViewHolder extends RecyclerView.ViewHolder {

        ListOptionWrapper listOption = null;

        @SuppressLint("InflateParams")
        final TextView nameView = itemView.findViewById(R.id.text1);
        /**
         * These helpers, and the background one below, turn the red mark on or off together from
         * isError in bindData.
         */
        final MarkedTextColorHelper nameTextColorHelper = new MarkedTextColorHelper(nameView, R.color.red);
        @SuppressLint("InflateParams")
        final TextView valueView = itemView.findViewById(R.id.text2);
        final MarkedTextColorHelper valueTextColorHelper = new MarkedTextColorHelper(valueView, R.color.red);

        final MarkedBackgroundHelper backgroundHelper;

        @SuppressLint("InflateParams")
        ListOptionViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_settings_text_text, parent, false));
            // listOption is set in bindData before the row can be clicked. The current ids go to
            // the picker, and the new ids come back through onActivityResult with the matching
            // request code; a tree id outside these four cases does nothing.
            itemView.setOnClickListener((v) -> {
                switch (listOption.id) {
                    case Report.TREE_OBJECTS:
                        SelectTargetsActivity.open(
                                ReportActivity.this,
                                listOption.ids,
                                REQUEST_CODE_TARGETS
                        );
                        break;
                    case Report.TREE_EVENTS:
                        SelectReportEventsActivity.open(
                                ReportActivity.this,
                                listOption.ids,
                                REQUEST_CODE_EVENTS
                        );
                        break;
                    case Report.TREE_DRIVERS:
                        SelectDriversActivity.open(
                                ReportActivity.this,
                                listOption.ids,
                                REQUEST_CODE_DRIVERS
                        );
                        break;
                    case Report.TREE_GEO_FANCIES:
                        SelectGeoFanciesActivity.open(
                                ReportActivity.this,
                                listOption.ids,
                                REQUEST_CODE_GEO_FANCIES
                        );
                }
            });
            backgroundHelper = new MarkedBackgroundHelper(itemView, R.drawable.bg_rect_transparent_red);
        }

        void bindData(ListOptionWrapper listOption) {
            this.listOption = listOption;
            nameView.setText(ResProvider.getReportTreeNameId(listOption.id));
            // Shows a count of 0 while no ids are selected.
            valueView.setText(getString(
                    R.string.selected_count,
                    listOption.ids != null ? listOption.ids.length : 0
            ));
            nameTextColorHelper.setMarked(listOption.isError);
            valueTextColorHelper.setMarked(listOption.isError);
            backgroundHelper.setMarked(listOption.isError);
        }
    }

    /**
     * enabled is false while some checkbox above this option is unchecked; disabled options are
     * left out of the create request.
     */
    private static class OptionWrapper {

        String id = "";
        String name = "";
        boolean enabled = true;
    }

    /**
     * childIds lists only direct children, matched against options by id.
     */
    private static class SwitchOptionWrapper extends OptionWrapper {

        boolean value;
        final ArrayList<String> childIds = new ArrayList<>();
    }

    private class SwitchOptionViewHolder extends RecyclerView.ViewHolder {

        SwitchOptionWrapper switchOption = null;

        @SuppressLint("InflateParams")
        final TextView nameView = itemView.findViewById(R.id.text1);
        @SuppressLint("InflateParams")
        final SwitchCompat switchView = itemView.findViewById(R.id.switch1);

        @SuppressLint("InflateParams")
        SwitchOptionViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_settings_text_switch, parent, false));
            // Toggles the switch and recomputes the enabled state of every descendant. Only flags
            // change, not the row list, so notifyDataSetChanged is enough.
            itemView.setOnClickListener((v) -> {
                switchOption.value = !switchOption.value;
                setChildOptionsEnabled(switchOption, switchOption.value);
                adapter.notifyDataSetChanged();
            });
        }

        void bindData(SwitchOptionWrapper option) {
            this.switchOption = option;
            nameView.setText(option.name);
            switchView.setChecked(option.value);
            itemView.setEnabled(option.enabled);
        }

        /**
         * A child gets the new state; a child switch passes on its own value ANDed with that
         * state. Example: turning A off disables B and C; turning A on enables B, and enables C
         * only if B is checked. Every option with a matching id is updated.
         */
        private void setChildOptionsEnabled(SwitchOptionWrapper switchOption, boolean enabled) {
            for (String childId: switchOption.childIds) {
                for (OptionWrapper option: viewModel.options) {
                    if (TextUtils.equals(childId, option.id)) {
                        option.enabled = enabled;
                        if (option instanceof SwitchOptionWrapper)
                            setChildOptionsEnabled(
                                    (SwitchOptionWrapper) option,
                                    ((SwitchOptionWrapper) option).value && enabled
                            );
                    }
                }
            }
        }
    }

    /**
     * value is in seconds, as the keypad conversion and formatDurationLong show, and stays within
     * minValue..maxValue after edits.
     */
    private static class DurationOptionWrapper extends OptionWrapper {

        int value;
        int minValue;
        int maxValue;
    }

    private class DurationOptionViewHolder extends RecyclerView.ViewHolder {

        DurationOptionWrapper option = null;

        @SuppressLint("InflateParams")
        final TextView nameView = itemView.findViewById(R.id.text1);
        @SuppressLint("InflateParams")
        final TextView valueView = itemView.findViewById(R.id.text2);

        @SuppressLint("InflateParams")
        DurationOptionViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_settings_text_text, parent, false));
            // A fresh keypad helper is made for each dialog, so entry always starts empty rather
            // than from the current value.
            itemView.setOnClickListener((v) -> {
                DurationDialogViewHelper helper = new DurationDialogViewHelper();
                new AlertDialog.Builder(ReportActivity.this)
                        .setView(helper.view)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            // Digits are stored least significant first, with weights 1, 10, 60,
                            // 600, 3600 and 36000 seconds. Example: keys 1,2,3,0 make "0321",
                            // giving 0 + 3*10 + 2*60 + 1*600 = 750 seconds, shown as 00:12:30. An
                            // empty entry gives 0, which applyNewValue then clamps.
                            int value = 0;
                            if (helper.value.length() > 0)
                                value += Character.getNumericValue(helper.value.charAt(0));
                            if (helper.value.length() > 1)
                                value += Character.getNumericValue(helper.value.charAt(1)) * 10;
                            if (helper.value.length() > 2)
                                value += Character.getNumericValue(helper.value.charAt(2)) * 60;
                            if (helper.value.length() > 3)
                                value += Character.getNumericValue(helper.value.charAt(3)) * 60 * 10;
                            if (helper.value.length() > 4)
                                value += Character.getNumericValue(helper.value.charAt(4)) * 60 * 60;
                            if (helper.value.length() > 5)
                                value += Character.getNumericValue(helper.value.charAt(5)) * 60 * 60 * 10;
                            applyNewValue(value);
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            });
        }

        void bindData(DurationOptionWrapper option) {
            this.option = option;
            nameView.setText(option.name);
            valueView.setText(getDateTimeFormatter().formatDurationLong(option.value));
            itemView.setEnabled(option.enabled);
        }

        /**
         * Clamps to the option's range: with min 60 and max 3600, an entry of 5940 is stored as
         * 3600. The row text updates through handleDataChanges.
         */
        private void applyNewValue(int value) {
            try {
                if (value < option.minValue)
                    value = option.minValue;
                else if (value > option.maxValue)
                    value = option.maxValue;
                option.value = value;
                handleDataChanges();
            } catch (NumberFormatException e) {
                CrashReporter.report(e);
            }
        }
    }

    /**
     * Works like a timer keypad: each new digit enters on the right and earlier digits shift left,
     * toward hours.
     */
    private class DurationDialogViewHelper {

        // Entered digits, least significant first (seconds, minutes, hours).
        final StringBuilder value = new StringBuilder();

        @SuppressLint("InflateParams")
        final View view = View.inflate(ReportActivity.this, R.layout.dialog_duration, null);

        DurationDialogViewHelper() {
            final TextView hoursView = view.findViewById(R.id.hours);
            final View hoursLabel = view.findViewById(R.id.hours_label);
            final TextView minutesView = view.findViewById(R.id.minutes);
            final View minutesLabel = view.findViewById(R.id.minutes_label);
            final TextView secondsView = view.findViewById(R.id.seconds);
            final View secondsLabel = view.findViewById(R.id.seconds_label);
            // Back removes the most recent digit (index 0). Input stops at six digits, and a 0 is
            // ignored while empty so the entry never starts with zero.
            final View.OnClickListener listener = (v) -> {
                if (v.getId() == R.id.num_pad_back) {
                    if (value.length() > 0)
                        value.deleteCharAt(0);
                } else if (value.length() < 6) {
                    switch (v.getId()) {
                        case R.id.num_pad_1:
                            value.insert(0, "1");
                            break;
                        case R.id.num_pad_2:
                            value.insert(0, "2");
                            break;
                        case R.id.num_pad_3:
                            value.insert(0, "3");
                            break;
                        case R.id.num_pad_4:
                            value.insert(0, "4");
                            break;
                        case R.id.num_pad_5:
                            value.insert(0, "5");
                            break;
                        case R.id.num_pad_6:
                            value.insert(0, "6");
                            break;
                        case R.id.num_pad_7:
                            value.insert(0, "7");
                            break;
                        case R.id.num_pad_8:
                            value.insert(0, "8");
                            break;
                        case R.id.num_pad_9:
                            value.insert(0, "9");
                            break;
                        case R.id.num_pad_0:
                            if (value.length() > 0)
                                value.insert(0, "0");
                    }
                }
                // All three fields are redrawn after every key, since one insert shifts digits
                // across fields.
                showValue(hoursView, hoursLabel, 4);
                showValue(minutesView, minutesLabel, 2);
                showValue(secondsView, secondsLabel, 0);
            };
            view.findViewById(R.id.num_pad_0).setOnClickListener(listener);
            view.findViewById(R.id.num_pad_1).setOnClickListener(listener);
            view.findViewById(R.id.num_pad_2).setOnClickListener(listener);
            view.findViewById(R.id.num_pad_3).setOnClickListener(listener);
            view.findViewById(R.id.num_pad_4).setOnClickListener(listener);
            view.findViewById(R.id.num_pad_5).setOnClickListener(listener);
            view.findViewById(R.id.num_pad_6).setOnClickListener(listener);
            view.findViewById(R.id.num_pad_7).setOnClickListener(listener);
            view.findViewById(R.id.num_pad_8).setOnClickListener(listener);
            view.findViewById(R.id.num_pad_9).setOnClickListener(listener);
            view.findViewById(R.id.num_pad_back).setOnClickListener(listener);
        }

        /**
         * The field's units digit is at offset and its tens digit at offset + 1; missing digits
         * show as 0. Example: "0321" at offset 2 shows "12". The field is activated once it holds
         * at least one digit.
         */
        private void showValue(TextView valueView, View labelView, int offset) {
            labelView.setActivated(value.length() > offset);
            valueView.setActivated(value.length() > offset);
            StringBuilder valueText = new StringBuilder("00");
            if (value.length() > offset) {
                valueText.setCharAt(1, value.charAt(offset));
            }
            if (value.length() > offset + 1) {
                valueText.setCharAt(0, value.charAt(offset + 1));
            }
            valueView.setText(valueText);
        }
    }

    /**
     * digits is the number of decimal places for input rounding and display.
     */
    private static class NumberOptionWrapper extends OptionWrapper {

        double value;
        double minValue;
        double maxValue;
        int digits;
    }

    private class NumberOptionViewHolder extends RecyclerView.ViewHolder {

        NumberOptionWrapper option = null;

        @SuppressLint("InflateParams")
        final TextView nameView = itemView.findViewById(R.id.text1);
        @SuppressLint("InflateParams")
        final TextView valueView = itemView.findViewById(R.id.text2);

        @SuppressLint("InflateParams")
        NumberOptionViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_settings_text_text, parent, false));
            itemView.setOnClickListener((v) -> {
                View dialogView = View.inflate(ReportActivity.this, R.layout.dialog_edit_text, null);
                EditText editTextView = dialogView.findViewById(R.id.edit_text);
                // The decimal key is offered only when the option allows decimal places.
                editTextView.setInputType(option.digits > 0
                        ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        : InputType.TYPE_CLASS_NUMBER
                );
                editTextView.setText(formatValue());
                final AlertDialog dialog = new AlertDialog.Builder(ReportActivity.this)
                        .setTitle(option.name).setView(dialogView)
                        .setPositiveButton(R.string.ok, (d, which) -> applyNewValue(editTextView))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                // The keyboard's done action applies the value and closes the dialog, like OK
                // does.
                editTextView.setOnEditorActionListener((v1, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        applyNewValue(editTextView);
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                });
                editTextView.requestFocus();
                // The keyboard is requested 100 ms after focus, not immediately.
                editTextView.postDelayed(() -> SoftKeyBoardUtils.show(editTextView), 100);
            });
        }

        void bindData(NumberOptionWrapper option) {
            this.option = option;
            nameView.setText(option.name);
            valueView.setText(formatValue());
            itemView.setEnabled(option.enabled);
        }

        /**
         * Empty input leaves the value unchanged. Otherwise the value is rounded HALF_UP to digits
         * places, then clamped: with 1 digit, "2.45" becomes 2.5. Text BigDecimal cannot parse is
         * reported and ignored.
         */
        private void applyNewValue(EditText editTextView) {
            String value = editTextView.getText().toString();
            if (!value.isEmpty()) {
                try {
                    double result = new BigDecimal(value)
                            .setScale(option.digits, RoundingMode.HALF_UP).doubleValue();
                    if (result < option.minValue)
                        result = option.minValue;
                    else if (result > option.maxValue)
                        result = option.maxValue;
                    option.value = result;
                    handleDataChanges();
                } catch (NumberFormatException e) {
                    CrashReporter.report(e);
                }
            }
        }

        /**
         * Builds "0" for no decimals, or "0." plus one '#' per place; '#' drops trailing zeros, so
         * with 2 places 3.5 shows "3.5" and 3.0 shows "3".
         */
        private String formatValue() {
            StringBuilder pattern = new StringBuilder("0");
            if (option.digits > 0) {
                pattern.append(".");
            }
            for (int i = 0; i < option.digits; i++) {
                pattern.append("#");
            }
            return new DecimalFormat(pattern.toString()).format(option.value);
        }
    }

    /**
     * ids and names are parallel arrays, and selectedIndex indexes both; the id is what the create
     * request sends.
     */
    private static class SelectionOptionWrapper extends OptionWrapper {

        String[] ids;
        String[] names;
        int selectedIndex;
    }

    private class SelectionOptionViewHolder extends RecyclerView.ViewHolder {

        SelectionOptionWrapper option = null;

        @SuppressLint("InflateParams")
        final TextView nameView = itemView.findViewById(R.id.text1);
        @SuppressLint("InflateParams")
        final TextView valueView = itemView.findViewById(R.id.text2);

        @SuppressLint("InflateParams")
        SelectionOptionViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_settings_text_text, parent, false));
            // Picking a choice stores its index, re-renders and closes the dialog at once, with no
            // OK step.
            itemView.setOnClickListener((v) -> new AlertDialog.Builder(ReportActivity.this)
                    .setTitle(option.name)
                    .setSingleChoiceItems(option.names, option.selectedIndex,
                            (dialog, which) -> {
                                option.selectedIndex = which;
                                handleDataChanges();
                                dialog.dismiss();
                            })
                    .show());
        }

        void bindData(SelectionOptionWrapper option) {
            this.option = option;
            nameView.setText(option.name);
            valueView.setText(option.names[option.selectedIndex]);
            itemView.setEnabled(option.enabled);
        }
    }

    /**
     * names (string resources) and ids (format codes) are parallel; index 0 is selected by
     * default.
     */
    private static class FileOptionWrapper {

        final int[] names = {R.string.document_pdf, R.string.table_excel};
        final String[] ids = {"pdf", "xls"};
        int selectedIndex = 0;
    }

    private class FileOptionViewHolder extends RecyclerView.ViewHolder {

        FileOptionWrapper option = null;

        @SuppressLint("InflateParams")
        final TextView valueView;

        @SuppressLint("InflateParams")
        FileOptionViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_settings_text_text, parent, false));
            TextView nameView = itemView.findViewById(R.id.text1);
            nameView.setText(R.string.file_type);
            valueView = itemView.findViewById(R.id.text2);
            // The names are resolved on each click because the wrapper stores resource ids, not
            // text.
            itemView.setOnClickListener((v) -> {
                String[] names = new String[option.names.length];
                for (int i = 0; i < option.names.length; i++)
                    names[i] = getString(option.names[i]);
                new AlertDialog.Builder(ReportActivity.this)
                        .setTitle(R.string.file_type)
                        .setSingleChoiceItems(names, option.selectedIndex, (dialog, which) -> {
                            option.selectedIndex = which;
                            handleDataChanges();
                            dialog.dismiss();
                        })
                        .show();
            });
        }

        void bindData(FileOptionWrapper option){
            this.option = option;
            valueView.setText(this.option.names[this.option.selectedIndex]);
        }
    }

    /**
     * Starts as the current day; onPeriodChanged replaces both fields together.
     */
    private static class PeriodOptionWrapper {

        int presetId = R.string.current_day;
        TimeRange timeRange = TimeRange.today();
    }

    private class PeriodOptionViewHolder extends RecyclerView.ViewHolder {

        PeriodOptionWrapper periodOption = null;

        @SuppressLint("InflateParams")
        final TextView valueView;

        @SuppressLint("InflateParams")
        PeriodOptionViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_settings_text_text, parent, false));
            TextView nameView = itemView.findViewById(R.id.text1);
            nameView.setText(R.string.period);
            valueView = itemView.findViewById(R.id.text2);
            // The dialog's choice returns through onPeriodChanged, as do results that
            // DateRangeHelper.onActivityResult handles.
            itemView.setOnClickListener((v) -> DateRangeHelper.showSelectDialog(
                    ReportActivity.this, periodOption.timeRange, ReportActivity.this::onPeriodChanged
            ));
        }

        void bindData(PeriodOptionWrapper option){
            periodOption = option;
            this.valueView.setText(DateRangeHelper.format(ReportActivity.this,
                    option.presetId, option.timeRange));
        }
    }
}
