/*
 * Lets the user type a command for one target, send it over GPRS or SMS, and see pending and sent
 * commands in one list. A ViewModelImp obtained through ViewModelProvider keeps the history,
 * pending commands, templates and channel flag across activity recreation. Backend results are
 * written into it and then its callback runs; the activity sets that callback to handleDataChanges
 * in onResume and clears it in onPause. While resumed, a Handler polls the backend every 5 seconds
 * for commands newer than the ViewModel's creation time. A dialog fragment reads the same
 * ViewModel's templates and puts the chosen template's text into the input field.
 */
package com.evsadex.fortmonitor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsadex.fortmonitor.backend.Result;
import com.evsadex.fortmonitor.backend.data.Command;
import com.evsadex.fortmonitor.backend.data.CommandTemplate;
import com.evsadex.fortmonitor.backend.data.Target;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SendCommandActivity extends BaseActionBarBackActivity {
    private static final String EXTRA_TARGET_ID = "target_id";

    /**
     * Starts this screen for one target; onCreate reads the extra back with a default of 0 when it
     * is absent.
     */
    public static void open(@NonNull Context context, long targetId) {
        context.startActivity(new Intent(context, SendCommandActivity.class).
                putExtra(EXTRA_TARGET_ID, targetId));
    }

    private TextInputLayout inputLayout;

    /**
     * Stays 0 until onCreate reads the intent extra; it is then used for the tint style, the title
     * lookup and every backend request.
     */
    private long targetId = 0;

    /**
     * The history screen's adapter is reused here; handleDataChanges rebuilds its items list from
     * the ViewModel on every change.
     */
    private final CommandHistoryActivity.Adapter adapter =
            new CommandHistoryActivity.Adapter();

    // region Persistent ViewModel

    private ViewModelImp viewModel = null;

    /**
     * The activity gets it with ViewModelProvider(this) and the dialog fragment with
     * ViewModelProvider(requireActivity()), so both share one instance scoped to the activity.
     */
    public static class ViewModelImp extends ViewModel {
        /**
         * Null while the activity is paused, so results that arrive then are stored in the lists
         * but trigger no view refresh.
         */
        Runnable callback = null;

        /**
         * Fixed when the ViewModel is created, so polling after a rotation still asks for commands
         * since the screen was first opened.
         */
        final long fromTimestamp = System.currentTimeMillis();

        /**
         * True selects GPRS and false SMS; a long press on the send icon flips it, and each new
         * command copies it.
         */
        boolean isGprs = true;
        final List<Command> commands = new ArrayList<>();

        /**
         * Holds commands not yet confirmed by the backend, newest at index 0.
         */
        final List<Command> pendingCommands = new ArrayList<>();

        final List<CommandTemplate> commandTemplates = new ArrayList<>();

        /**
         * Set to false before the request is made, so templates are requested at most once per
         * ViewModel, even if that request fails.
         */
        boolean templatesNotLoadedYet = true;

        /**
         * Only result SUCCESSFUL with a non-null list replaces the history, and it replaces it
         * wholesale. Any other result keeps the old list, but the callback still runs.
         */
        void handleUpdateResult(int result, @Nullable List<Command> newCommands) {
            if (result == Result.SUCCESSFUL && newCommands != null) {
                commands.clear();
                commands.addAll(newCommands);
            }

            Runnable callback = this.callback;
            if (callback != null) {
                callback.run();
            }
        }

        /**
         * On success, the local pending command (first) leaves the pending list and the backend's
         * command (second) goes to the front of the history. On failure, the command stays
         * pending, with creationTimestamp set to -1.
         */
        void handleSendResult(int result, @NonNull Pair<Command, Command> sentCommands) {
            if (result == Result.SUCCESSFUL) {
                pendingCommands.remove(sentCommands.first);
                this.commands.add(0, sentCommands.second);
            } else {
                sentCommands.first.creationTimestamp = -1;
            }

            Runnable callback = this.callback;
            if (callback != null) {
                callback.run();
            }
        }

        /**
         * Runs no callback, because the dialog reads the templates only when it builds itself.
         */
        void handleTemplatesResult(int result, @Nullable List<CommandTemplate> newTemplates) {
            if (result == Result.SUCCESSFUL && newTemplates != null) {
                commandTemplates.clear();
                commandTemplates.addAll(newTemplates);
            }
        }
    }

    // endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(this).get(ViewModelImp.class);

        targetId = getIntent().getLongExtra(EXTRA_TARGET_ID, 0);
        // The tint style is applied before setContentView, so the inflated layout picks it up.
        getTheme().applyStyle(ResProvider.getTintStyleId(targetId), true);
        setContentView(R.layout.activity_send_command);
        setSupportActionBar(findViewById(R.id.toolbar));

        Target target = getBackend().getTargetsSource().getData().getTarget(targetId);
        if (target != null) {
            setTitle(getString(R.string.send_command) + " [" + target.name + "]");
        }

        RecyclerView recyclerView = findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Reversed layout draws adapter position 0 at the bottom; pending commands come first,
        // newest first, so the newest command sits just above the input.
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        int verticalSpacing = getResources().getDimensionPixelSize(R.dimen.activity_vertical_spacing);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                // Adds activity_vertical_spacing to the outer edges of the first and last adapter
                // items. A single item gets both. The layout is reversed, so the first item is at
                // the bottom and the last at the top.
                int itemPosition = parent.getChildAdapterPosition(view);
                if (itemPosition == 0) {
                    outRect.bottom = verticalSpacing;
                }
                if (itemPosition == adapter.getItemCount() - 1) {
                    outRect.top = verticalSpacing;
                }
            }
        });
        recyclerView.setAdapter(adapter);

        inputLayout = findViewById(R.id.inputLayout);
        // Trimmed empty text is ignored. Otherwise the command goes to the front of the pending
        // list, is sent, the input is cleared and the list refreshed, so it shows before the
        // backend replies.
        inputLayout.setEndIconOnClickListener(v -> {
            EditText input = inputLayout.getEditText();
            if (input != null) {
                String commandText = input.getText().toString().trim();
                if (commandText.length() > 0) {
                    Command command = new Command();
                    command.isGprsChannel = viewModel.isGprs;
                    command.text = commandText;
                    viewModel.pendingCommands.add(0, command);
                    getBackend().sendCommand(targetId, command,
                            viewModel::handleSendResult);
                    input.setText("");
                    handleDataChanges();
                }
            }
        });
        // Returning true consumes the long press, so the send click does not also fire.
        inputLayout.setEndIconOnLongClickListener(v -> {
            viewModel.isGprs = !viewModel.isGprs;
            updateSendIcon();
            return true;
        });
        inputLayout.setStartIconOnClickListener(v -> {
            PickCommandDialogFragment dialog = new PickCommandDialogFragment();
            dialog.show(getSupportFragmentManager(), "pick_cmd");
        });
        updateSendIcon();
    }

    private final Handler handler = new Handler();

    /**
     * Reposts itself before polling, so polling repeats every 5000 ms until onPause removes it.
     */
    private final Runnable periodicUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 5000);
            getBackend().requestCommandsUpdate(targetId, viewModel.fromTimestamp,
                    viewModel::handleUpdateResult);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // The callback is attached before the refresh, so results stored while paused are shown
        // straight away.
        viewModel.callback = this::handleDataChanges;
        handleDataChanges();

        // post runs the first poll at once rather than 5 seconds later.
        handler.post(periodicUpdateRunnable);

        if (viewModel.templatesNotLoadedYet) {
            viewModel.templatesNotLoadedYet = false;
            getBackend().requestCommandTemplates(targetId,
                    viewModel::handleTemplatesResult);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        viewModel.callback = null;
        // Removing the runnable stops the self-reposting poll loop; without it polling would
        // continue in the background.
        handler.removeCallbacks(periodicUpdateRunnable);
    }

    @MainThread
    private void handleDataChanges() {
        // Pending commands go before history. For example, 1 pending and 3 sent commands give 4
        // items, with the pending one at position 0.
        adapter.items.clear();
        adapter.items.addAll(viewModel.pendingCommands);
        adapter.items.addAll(viewModel.commands);
        adapter.notifyDataSetChanged();
    }

    @MainThread
    private void updateSendIcon() {
        inputLayout.setEndIconDrawable(viewModel.isGprs ?
                R.drawable.ic_send_gprs_accent_24dp : R.drawable.ic_send_sms_accent_24dp);
    }

    @MainThread
    private void onCommandTemplateSelected(@NonNull String text) {
        // Throws if the input layout holds no EditText.
        Objects.requireNonNull(inputLayout.getEditText()).setText(text);
    }

    /**
     * Public, static and with an empty constructor, so the fragment manager can recreate it after
     * a configuration change.
     */
    public static class PickCommandDialogFragment extends DialogFragment {
        private ViewModelImp viewModel = null;

        private final ListAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return viewModel.commandTemplates.size();
            }

            @Override
            public Object getItem(int position) {
                return viewModel.commandTemplates.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).
                            inflate(R.layout.item_command_template, parent, false);
                }
                TextView textView = convertView.findViewById(R.id.text1);
                TextView nameView = convertView.findViewById(R.id.text2);
                CommandTemplate commandTemplate = viewModel.commandTemplates.get(position);
                nameView.setText(commandTemplate.name);
                textView.setText(commandTemplate.text);
                return convertView;
            }
        };

        /**
         * which indexes commandTemplates in the same order the adapter shows them; the host type
         * check guards the cast.
         */
        private final DialogInterface.OnClickListener clickListener = (dialog, which) -> {
            if (requireActivity() instanceof SendCommandActivity) {
                ((SendCommandActivity) requireActivity()).
                        onCommandTemplateSelected(viewModel.commandTemplates.get(which).text);
            }
        };

        public PickCommandDialogFragment() {
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Set here, before onCreateDialog and the adapter read it.
            viewModel = new ViewModelProvider(requireActivity()).get(ViewModelImp.class);
        }

        @NonNull
        @MainThread
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).
                    setTitle(R.string.command_reference);
            // An empty template list shows a message with an OK button instead of an empty list.
            if (viewModel.commandTemplates.isEmpty()) {
                builder.setMessage(R.string.no_available_commands).
                        setPositiveButton(R.string.ok, null);
            } else {
                builder.setAdapter(adapter, clickListener);
            }
            return builder.create();
        }
    }
}
