/*
 * Lists the commands sent to and received from one target, whose id comes in the intent, over a
 * chosen date range. ViewModelImp keeps the range choice, the loaded commands and the load flags
 * across re-creation. requestData asks the backend and tags each request with a counter, so only
 * the answer to the newest request is applied. Results reach the screen through the ViewModel
 * callback, which is set only while the screen is resumed. handleDataChanges copies the commands
 * into the adapter, which draws incoming and outgoing commands with different layouts.
 */
package com.evsadex.fortmonitor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsadex.fortmonitor.backend.Result;
import com.evsadex.fortmonitor.backend.data.Command;
import com.evsadex.fortmonitor.backend.data.Target;
import com.evsadex.fortmonitor.backend.data.TimeRange;

import java.util.ArrayList;
import java.util.List;

public class CommandHistoryActivity extends BaseActionBarBackActivity {

    /**
     * Intent key for the target id; a missing extra gives 0.
     */
    private final static String EXTRA_TARGET_ID = "target_id";

    private ViewModelImp viewModel;
    private long targetId = 0;
    private TextView dateRangeTextView;
    private final Adapter adapter = new Adapter();
    private DataViewHelper dataViewHelper;

    /**
     * The target id picks the tint style and the title name, and selects the commands that are
     * requested.
     */
    public static void open(Context context, long targetId) {
        context.startActivity(new Intent(context, CommandHistoryActivity.class)
                .putExtra(EXTRA_TARGET_ID, targetId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(ViewModelImp.class);
        targetId = getIntent().getLongExtra(EXTRA_TARGET_ID, 0);
        // The style is applied before setContentView so the inflated views use it.
        getTheme().applyStyle(ResProvider.getTintStyleId(targetId), true);
        setContentView(R.layout.activity_command_history);
        setSupportActionBar(findViewById(R.id.toolbar));
        Target target = getBackend().getTargetsSource().getData().getTarget(targetId);
        // The title carries the target's name only if the targets source knows the target.
        if (target != null)
            setTitle(getString(R.string.command_history) + " [" + target.name + "]");
        dateRangeTextView = findViewById(R.id.date_time_range_selector_text);
        findViewById(R.id.date_time_range_selector).setOnClickListener(v -> DateRangeHelper.showSelectDialog(this, viewModel.timeRange, this::onDateRangeChanged));
        RecyclerView listView = findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        final int verticalSpacing = getResources().getDimensionPixelSize(R.dimen.activity_vertical_spacing);
        // Gives the first row top spacing and the last row bottom spacing, reading the item count
        // from the adapter field directly.
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position == 0) outRect.top = verticalSpacing;
                if (position == (adapter.getItemCount() - 1)) outRect.bottom = verticalSpacing;
            }
        });
        listView.setAdapter(adapter);
        // Its refresh action runs requestData.
        dataViewHelper = new DataViewHelper(findViewById(R.id.container), R.id.loading, R.id.error, R.id.empty,
                R.drawable.ic_unknown_black_24dp, R.id.swipe_refresh, this::requestData);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Draws the current state at once, then sends the first request only once per ViewModel,
        // so rotation or a return to the screen does not reload.
        viewModel.callback = this::handleDataChanges;
        handleDataChanges();
        if (viewModel.isNotRequestedYet) requestData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Results arriving while paused change only the ViewModel, and onResume redraws them.
        viewModel.callback = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The custom period chosen in EditPeriodActivity comes back here.
        DateRangeHelper.onActivityResult(requestCode, resultCode, data, this::onDateRangeChanged);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onDateRangeChanged(int presetId, long interval, TimeRange timeRange) {
        // A preset change reloads, and so does a different range under the custom preset.
        if (viewModel.presetId != presetId ||
                ((presetId == R.string.select_ellipsis) && !TimeRange.equals(viewModel.timeRange, timeRange))) {
            viewModel.presetId = presetId;
            viewModel.interval = interval;
            viewModel.timeRange = timeRange;
            viewModel.commands.clear();
            requestData();
        }
    }

    /**
     * Marks the load as started and shows it before the answer, which arrives through
     * handleResult.
     */
    private void requestData() {
        viewModel.isNotRequestedYet = false;
        viewModel.isError = false;
        viewModel.isLoading = true;

        // Interval presets rebuild the range from the interval before each request.
        if (viewModel.interval > 0) viewModel.timeRange = TimeRange.interval(viewModel.interval);

        // Each request takes the next id, captured in its callback. If request 1 is still pending
        // when request 2 starts, requestId is 2 and the late answer to 1 is ignored.
        final int request = ++viewModel.requestId;
        getBackend().requestCommands(targetId, viewModel.timeRange, (result, list) -> viewModel.handleResult(request, result, list));
        handleDataChanges();
    }

    /**
     * Redraws everything from the ViewModel: the range text, the state views and a fresh copy of
     * the commands in the adapter.
     */
    private void handleDataChanges() {
        if (viewModel.interval > 0) viewModel.timeRange = TimeRange.interval(viewModel.interval);
        dateRangeTextView.setText(DateRangeHelper.format(this, viewModel.presetId, viewModel.timeRange));
        dataViewHelper.handleChanges(viewModel.isLoading, viewModel.isError, viewModel.commands.size());
        adapter.items.clear();
        adapter.items.addAll(viewModel.commands);
        adapter.notifyDataSetChanged();
    }

    public static class ViewModelImp extends ViewModel {
        /**
         * Set by onResume and cleared by onPause.
         */
        Runnable callback = null;

        int presetId = R.string.current_day;
        TimeRange timeRange = TimeRange.today();
        long interval = 0;
        /**
         * Keeps onResume from requesting again once any request has been made.
         */
        boolean isNotRequestedYet = true;
        boolean isLoading = false, isError = false;
        final List<Command> commands = new ArrayList<>();
        int requestId = 0;

        /**
         * Only the answer to the latest request is taken, so a late answer for an earlier range is
         * dropped.
         */
        void handleResult(int request, int result, List<Command> list) {
            if (request != requestId) return;
            // A failed answer keeps the previous commands, but after a range change
            // onDateRangeChanged has already emptied them, so none are shown.
            isLoading = false;
            isError = result != Result.SUCCESSFUL;
            if (!isError && (list != null)) {
                commands.clear();
                commands.addAll(list);
            }
            if (callback != null) callback.run();
        }
    }

    public static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        public final List<Command> items = new ArrayList<>();

        /**
         * Input commands use view type 1 and the incoming layout; all others use 0 and the
         * outgoing layout.
         */
        @Override
        public int getItemViewType(int position) {
            return items.get(position).isInput ? 1 : 0;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(parent, viewType == 1 ? R.layout.item_command_in : R.layout.item_command_out);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.bindData(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private static class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Taken from the application in the constructor, because this static holder has no
             * activity reference.
             */
            final DateTimeFormatter dateTimeFormatter;
            ImageView imageView;
            TextView textView;
            TextView statusView;

            ViewHolder(ViewGroup parent, int layoutId) {
                super(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
                // Drawable alpha runs from 0 to 255, so 20 draws the row background as a faint
                // tint.
                itemView.findViewById(R.id.container).getBackground().setAlpha(20);
                imageView = itemView.findViewById(R.id.image);
                textView = itemView.findViewById(R.id.text);
                statusView = itemView.findViewById(R.id.status);
                dateTimeFormatter = ((FortMonitorApp) parent.getContext().getApplicationContext()).getDateTimeFormatter();
            }

            void bindData(Command command) {
                imageView.setImageResource(resolveDirectionAndChannelImageResource(command));
                textView.setText(command.text);
                statusView.setText(compileStatusText(command));
            }

            /**
             * Picks one of four icons from the direction and the channel: GPRS or SMS, in or out.
             */
            private int resolveDirectionAndChannelImageResource(Command command) {
                if (command.isInput)
                    return command.isGprsChannel ? R.drawable.ic_gprs_in_black_24dp : R.drawable.ic_sms_in_black_24dp;
                else
                    return command.isGprsChannel ? R.drawable.ic_gprs_out_black_24dp : R.drawable.ic_sms_out_black_24dp;
            }

            /**
             * Input rows show one time: the operation time if it is positive, else the creation
             * time. Output rows read the creation time as a state: negative means creation failed,
             * 0 means the command is still being created, and a positive value is shown with the
             * operation time, or with the sending text while that is 0. For example, creation 100
             * with operation 0 gives the formatted 100, a bar, then the sending text.
             */
            private String compileStatusText(Command command) {
                if (command.isInput) {
                    return dateTimeFormatter.formatDateTime(command.operationTimestamp > 0 ? command.operationTimestamp : command.creationTimestamp);
                } else {
                    if (command.creationTimestamp < 0) return itemView.getContext().getString(R.string.failed_create_command);
                    else if (command.creationTimestamp == 0) return itemView.getContext().getString(R.string.creating);
                    else return dateTimeFormatter.formatDateTime(command.creationTimestamp)
                                + " | "
                                + (command.operationTimestamp != 0 ? dateTimeFormatter.formatDateTime(command.operationTimestamp) : itemView.getContext().getString(R.string.sending));
                }
            }
        }
    }
}
