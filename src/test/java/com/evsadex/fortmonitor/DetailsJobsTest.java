/*
 * Exercises the object details screen, period choice, sending commands and command history against
 * the local server after signing in as demo. openTarget signs in, opens object 101 through
 * TargetActivity.open and waits for its name and rows. It keeps the controller in the target field
 * so that a test can recreate the activity. Steps are clicks or dialog picks followed by idling
 * the main looper, and results from other screens are handed back with receiveResult as Android
 * would. Assertions read visible text through a recursive text helper and the server's last
 * recorded requests. Two tests drive the period dialog and the history adapter directly, with
 * EditPeriodActivity serving only as a host.
 */
package com.evsadex.fortmonitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evsadex.fortmonitor.backend.data.Command;
import com.evsadex.fortmonitor.backend.data.TimeRange;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Object details, choosing a period, sending a command and command history, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class DetailsJobsTest extends AppTestSupport {

    @Test
    public void objectDetailsShowHeaderSectionsAndMenu() {
        TargetActivity a = openTarget();
        assertEquals("IMEI: 356938035643809", ((TextView) a.findViewById(R.id.imei)).getText().toString());
        // Object 101 is online, moving and alerting, so these four status views show and the four
        // opposite ones stay hidden.
        for (int id : new int[]{R.id.status_online, R.id.status_motion, R.id.status_alert, R.id.status_date_time}) assertTrue(shown(a.findViewById(id)));
        for (int id : new int[]{R.id.status_offline, R.id.status_parking, R.id.status_no_data, R.id.status_blocked}) assertFalse(shown(a.findViewById(id)));
        // The toolbar background takes the tint color that ResProvider gives object 101.
        assertEquals(ResProvider.getTintColor(a, 101), ((ColorDrawable) a.findViewById(R.id.toolbar).getBackground()).getColor());
        // text() joins the visible texts line by line, so contains() checks for a heading anywhere
        // in the list.
        String main = text(a.findViewById(R.id.list));
        for (String s : new String[]{"Properties", "Sensors", "Trailer temperature", "Events", "Summary report"}) assertTrue(s, main.contains(s));
        assertFalse(main.contains("Model") || main.contains("Satellites")); // at most three rows a section
        clickRow(a.findViewById(R.id.list), "Sensors");
        // Opening a section replaces the main list with the full one, which hides the swipe
        // layout.
        assertFalse(shown(a.findViewById(R.id.swipe_refresh)));
        assertTrue(text(a.findViewById(R.id.all_container)).startsWith("Sensors") && text(a.findViewById(R.id.all_list)).contains("Satellites"));
        target.recreate(); // turned: the open list stays
        // recreate() builds a new activity instance, so the reference is fetched again from the
        // controller.
        a = target.get();
        assertTrue(text(a.findViewById(R.id.all_container)).startsWith("Sensors") && text(a.findViewById(R.id.all_list)).contains("Satellites"));
        a.onBackPressed();
        // Back closes the open section before anything else.
        assertTrue(shown(a.findViewById(R.id.swipe_refresh)) && !shown(a.findViewById(R.id.all_container)));
        a.findViewById(R.id.track_button).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getComponent().getClassName().endsWith("MapActivity"));
        shadowOf(a).clickMenuItem(R.id.starred); // 101 is starred for demo
        waitFor(() -> server.lastRequest("setstarred") != null);
        // Unstarring 101 sends a starred set without it.
        assertFalse(server.lastRequest("setstarred").optJSONArray("starred").toString().contains("101"));
        shadowOf(a).clickMenuItem(R.id.report);
        assertTrue(shadowOf(a).getNextStartedActivity().getComponent().getClassName().endsWith("SelectReportTypeActivity"));
    }

    @Test
    public void objectDetailsTellAnErrorAndRetry() throws Exception {
        TargetActivity a = openTarget();
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_refresh);
        // The first load must finish so that the later refreshing checks belong to the pull.
        waitFor(() -> !swipe.isRefreshing());
        server.stop();
        refresh(swipe);
        waitFor(() -> text(a.getWindow().getDecorView()).contains("Could not update the data"));
        // With the server stopped, the pull fails, the spinner stops and the error text shows.
        assertFalse(swipe.isRefreshing());
        a.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The snackbar action starts the refresh again at once.
        assertTrue(swipe.isRefreshing());
        // The retry fails too, so the snackbar with Retry returns.
        waitFor(() -> !swipe.isRefreshing() && text(a.getWindow().getDecorView()).contains("Retry"));
    }

    @Test
    public void choosingAPeriodPresetOrCustomReloadsTheEvents() throws Exception {
        TargetActivity a = openTarget();
        clickRow(a.findViewById(R.id.list), "Events");
        TextView range = a.findViewById(R.id.date_time_range_selector_text);
        // The range label ends with the preset's name in parentheses, and Today is the default.
        assertTrue(range.getText().toString().endsWith("(Today)"));
        choosePreset(a, R.string.last_24_hours);
        waitFor(() -> range.getText().toString().endsWith("(Last 24 hours)"));
        JSONObject q = server.lastRequest("getobjectalarms");
        // Last 24 hours spans 86 400 seconds; the delta of 1 allows for each stamp being rounded
        // to seconds.
        assertEquals(86400, q.optLong("stopStamp") - q.optLong("startStamp"), 1);
        EditPeriodActivity edit = choosePreset(a, R.string.select_ellipsis);
        // Select… opens EditPeriodActivity seeded with the current range in milliseconds, so its
        // start equals the request's startStamp times 1000.
        assertEquals(q.optLong("startStamp"), edit.getIntent().getLongExtra("start", 0) / 1000);
        edit.findViewById(R.id.start_date).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so (2024, 0, 15) is 15 January 2024.
        picker.updateDate(2024, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Expected start: the seeded time of day moved to 15 January 2024, which is day 15 of the
        // year, in the default zone and in seconds.
        long start = Instant.ofEpochMilli(edit.getIntent().getLongExtra("start", 0)).atZone(ZoneId.systemDefault()).withYear(2024).withDayOfYear(15).toEpochSecond();
        assertEquals(app.getDateTimeFormatter().formatDate(start * 1000), text(edit.findViewById(R.id.start_date).findViewById(R.id.text2)));
        handBack(a, edit);
        // The new request must both differ and have answered, which its event text shows.
        waitFor(() -> server.lastRequest("getobjectalarms") != q && text(a.findViewById(R.id.all_list)).contains("Engine started"));
        assertEquals(start, server.lastRequest("getobjectalarms").optLong("startStamp"));
        // A custom range drops the parenthesized preset name from the label.
        assertFalse(range.getText().toString().contains("("));
        // last week, then this week: last week's late answers are dropped, this week still loads
        choosePeriodsInTurn(a.findViewById(R.id.date_time_range_selector), 5, 4,
                () -> assertTrue(a.<SwipeRefreshLayout>findViewById(R.id.all_swipe_refresh).isRefreshing()));
    }

    @Test
    public void sendCommandShowsItAtOnceThenItsStatusAndPolls() {
        TargetActivity t = openTarget();
        shadowOf(t).clickMenuItem(R.id.send_command);
        Intent intent = shadowOf(t).getNextStartedActivity();
        assertEquals(SendCommandActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SendCommandActivity> c = launch(SendCommandActivity.class, intent);
        SendCommandActivity a = c.get();
        assertEquals("Send command [MAN TGX 18.440]", a.getTitle().toString());
        TextInputLayout input = a.findViewById(R.id.inputLayout);
        RecyclerView list = a.findViewById(R.id.list);
        // Both the template list and the first history poll must have arrived before the input is
        // used.
        waitFor(() -> server.lastRequest("commands/templates") != null && server.lastRequest("commands/updatedlist") != null);
        idle();
        // The start icon opens the template dialog, and item 4 fills the input with TEMP?.
        a.findViewById(com.google.android.material.R.id.text_input_start_icon).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        assertEquals("TEMP?", input.getEditText().getText().toString());
        synchronized (server) { // the stand-in answers only after this block
            a.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
            idle();
            // While the server holds its answer, the new command already shows as Creating…, and
            // the input is already cleared.
            assertEquals("TEMP?\nCreating…", row(list));
            assertEquals("", input.getEditText().getText().toString());
        }
        // Once answered, the row shows the creation time followed by Sending….
        waitFor(() -> row(list).startsWith("TEMP?\n") && row(list).endsWith(" | Sending…"));
        // The template command went out on channel 2.
        assertEquals(2, server.lastRequest("commands/send").optInt("channel"));
        a.findViewById(com.google.android.material.R.id.text_input_end_icon).performLongClick();
        input.getEditText().setText(" GETPOS ");
        a.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        // After a long press on the send icon, the typed text is sent trimmed to GETPOS, on
        // channel 1 instead of 2.
        waitFor(() -> "GETPOS".equals(server.lastRequest("commands/send").optString("text")));
        assertEquals(1, server.lastRequest("commands/send").optInt("channel"));
        JSONObject poll = server.lastRequest("commands/updatedlist");
        // Moving the looper clock 5 s on runs the delayed poll, which sends a new updatedlist
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> server.lastRequest("commands/updatedlist") != poll);
        c.pause();
        JSONObject last = server.lastRequest("commands/updatedlist");
        // While paused, 12 s of clock pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        int[] marker = {0}; // the backend sends its requests in order: a poll would come before this
        backend().requestCommandTemplates(101, (code, data) -> marker[0] = code);
        waitFor(() -> marker[0] != 0);
        // The very same object shows that no poll followed the pause.
        assertSame(last, server.lastRequest("commands/updatedlist"));
    }

    @Test
    public void commandHistoryForAPresetAndForCustomPeriods() throws Exception {
        TargetActivity t = openTarget();
        shadowOf(t).clickMenuItem(R.id.commands_history);
        CommandHistoryActivity a = next(t, CommandHistoryActivity.class);
        assertEquals("Command history [MAN TGX 18.440]", a.getTitle().toString());
        waitFor(() -> server.lastRequest("commands/list") != null);
        // By default, history is asked from today's local midnight, in seconds.
        assertEquals(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), server.lastRequest("commands/list").optLong("startPeriodTimeStamp"));
        choosePreset(a, R.string.last_24_hours);
        // Last 24 hours includes a position reply and the GETPOS command.
        waitFor(() -> text(a.findViewById(R.id.list)).contains("POS 50.40000,30.35000 SPD 0"));
        assertTrue(text(a.findViewById(R.id.list)).contains("GETPOS"));
        JSONObject q = server.lastRequest("commands/list");
        refresh(a.findViewById(R.id.swipe_refresh));
        // A pull sends a new commands/list request.
        waitFor(() -> server.lastRequest("commands/list") != q);
        EditPeriodActivity edit = choosePreset(a, R.string.select_ellipsis);
        // Done without edits hands back the range shown.
        handBack(a, edit); // the same range, now as a custom period
        waitFor(() -> !a.<TextView>findViewById(R.id.date_time_range_selector_text).getText().toString().contains("("));
        long start = edit.getIntent().getLongExtra("start", 0);
        // The handed-back start in milliseconds matches startPeriodTimeStamp in seconds.
        assertEquals(start / 1000, server.lastRequest("commands/list").optLong("startPeriodTimeStamp"));
        edit = choosePreset(a, R.string.select_ellipsis);
        edit.findViewById(R.id.start_time).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Setting the start time to 00:00 changes only the hour and minute of the start.
        picker.updateTime(0, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        handBack(a, edit);
        // Expected start: the earlier start with hour and minute set to 0 in the default zone.
        long midnight = Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).withHour(0).withMinute(0).toEpochSecond();
        waitFor(() -> server.lastRequest("commands/list").optLong("startPeriodTimeStamp") == midnight);
        choosePeriodsInTurn(a.findViewById(R.id.date_time_range_selector), 5, 4,
                () -> assertTrue(a.<SwipeRefreshLayout>findViewById(R.id.swipe_refresh).isRefreshing()));
    }

    @Test
    public void presetsGiveTheirRangesAndSelectHandsBackTheCustomOne() {
        Activity host = launch(EditPeriodActivity.class, new Intent(app, EditPeriodActivity.class)).get();
        List<String> got = new ArrayList<>();
        DateRangeHelper.OnChangedListener listener = (id, duration, r) ->
                got.add(host.getString(id) + " " + duration + (r == null ? "" : " " + r.startTimestamp + "-" + r.endTimestamp));
        LocalDate today;
        do { // again if the day ended meanwhile
            today = LocalDate.now();
            got.clear();
            for (int i = 0; i < 8; i++) {
                // Each preset is picked by position from a fresh dialog seeded with 5000–9000.
                DateRangeHelper.showSelectDialog(host, new TimeRange(5000, 9000), listener);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
            }
        } while (!today.equals(LocalDate.now()));
        // dayOfWeek() 1 is the default locale's first day of the week, so This week starts there.
        LocalDate week = today.with(WeekFields.of(Locale.getDefault()).dayOfWeek(), 1), month = today.withDayOfMonth(1);
        // Rolling presets give a duration and no range: 3 h is 10 800 000 and 24 h is 86 400 000.
        // Calendar presets give 0 and a range from local midnight to 23:59:59.999 of the last day.
        assertEquals(List.of("Last 3 hours 10800000", "Last 24 hours 86400000", "Today 0 " + days(today, today),
                "Yesterday 0 " + days(today.minusDays(1), today.minusDays(1)), "This week 0 " + days(week, week.plusDays(6)),
                "Last week 0 " + days(week.minusDays(7), week.minusDays(1)), "This month 0 " + days(month, month.plusMonths(1).minusDays(1)),
                "Last month 0 " + days(month.minusMonths(1), month.minusDays(1))), got);
        got.clear();
        DateRangeHelper.showSelectDialog(host, new TimeRange(5000, 9000), listener);
        choose(host.getString(R.string.select_ellipsis));
        // Select… starts EditPeriodActivity for a result.
        ShadowActivity.IntentForResult edit = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(EditPeriodActivity.class.getName(), edit.intent.getComponent().getClassName());
        // Neither a canceled result nor an OK result carrying only an end reaches the listener.
        DateRangeHelper.onActivityResult(edit.requestCode, Activity.RESULT_CANCELED, edit.intent, listener);
        DateRangeHelper.onActivityResult(edit.requestCode, Activity.RESULT_OK, new Intent().putExtra("end", 9000L), listener);
        DateRangeHelper.onActivityResult(edit.requestCode, Activity.RESULT_OK, edit.intent, listener);
        // Only the full result is passed on, with duration 0 and the range 5000–9000.
        assertEquals(List.of("Select… 0 5000-9000"), got);
    }

    @Test
    public void commandRowsShowTheStatusOfEachState() {
        Activity host = launch(EditPeriodActivity.class, new Intent(app, EditPeriodActivity.class)).get();
        DateTimeFormatter f = app.getDateTimeFormatter();
        // Two creation-or-operation times, 300 000 ms (five minutes) apart.
        long t1 = 1700000000000L, t2 = 1700000300000L;
        // Each case is isInput, creation stamp, operation stamp and the expected second line.
        // Inputs show the operation time, or the creation time when there is none. Outputs show a
        // failure for -1 and Creating… for 0; otherwise they show the creation time followed by
        // Sending… or by the operation time.
        Object[][] cases = {{true, t1, t2, f.formatDateTime(t2)}, {true, t1, 0L, f.formatDateTime(t1)},
                {false, -1L, 0L, "Could not create the command"}, {false, 0L, 0L, "Creating…"},
                {false, t1, 0L, f.formatDateTime(t1) + " | Sending…"}, {false, t1, t2, f.formatDateTime(t1) + " | " + f.formatDateTime(t2)}};
        CommandHistoryActivity.Adapter adapter = new CommandHistoryActivity.Adapter();
        // The raw cast lets the test call createViewHolder and bindViewHolder with a plain
        // ViewHolder.
        @SuppressWarnings("unchecked") RecyclerView.Adapter<RecyclerView.ViewHolder> rows = (RecyclerView.Adapter) adapter;
        RecyclerView parent = new RecyclerView(host);
        parent.setLayoutManager(new LinearLayoutManager(host));
        for (Object[] k : cases) {
            Command c = new Command();
            c.isInput = (Boolean) k[0];
            c.creationTimestamp = (Long) k[1];
            c.operationTimestamp = (Long) k[2];
            c.text = "X";
            // Each command is inserted at position 0 and only that row is bound, so earlier cases
            // stay in items but never affect the check.
            adapter.items.add(0, c);
            RecyclerView.ViewHolder holder = rows.createViewHolder(parent, rows.getItemViewType(0));
            rows.bindViewHolder(holder, 0);
            assertEquals("X\n" + k[3], text(holder.itemView));
        }
    }

    // ---- helpers ----

    private ActivityController<TargetActivity> target;

    private TargetActivity openTarget() {
        signIn("demo", "demo");
        // A bare Activity acts as the caller of TargetActivity.open, and the intent it started is
        // then launched.
        Activity from = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        TargetActivity.open(from, 101);
        target = launch(TargetActivity.class, shadowOf(from).getNextStartedActivity());
        TargetActivity a = target.get();
        // The wait covers both the object's name and the first loaded section.
        waitFor(() -> "MAN TGX 18.440".contentEquals(((TextView) a.findViewById(R.id.name)).getText())
                && text(a.findViewById(R.id.list)).contains("Refrigerated trailer"));
        return a;
    }

    /** Opens the period dialog of the screen and picks a preset; "Select…" gives the screen it opens. */
    private static EditPeriodActivity choosePreset(Activity a, int preset) {
        a.findViewById(R.id.date_time_range_selector).performClick();
        idle();
        choose(a.getString(preset));
        // Other presets return null.
        return preset == R.string.select_ellipsis ? next(a, EditPeriodActivity.class) : null;
    }

    private static void choose(String item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Items are matched by their string form.
        for (int i = 0; i < list.getCount(); i++) if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
            list.performItemClick(null, i, i);
            idle();
            return;
        }
        // The failure names the missing item.
        fail(item);
    }

    /** Done on the period screen; its result goes back to the screen that opened it, as Android hands it. */
    private static void handBack(Activity host, EditPeriodActivity edit) {
        edit.findViewById(R.id.done_button).performClick();
        // Done must finish the period screen.
        assertTrue(edit.isFinishing());
        // The period screen's result code and intent are delivered to the host, keyed by the
        // intent that started the period screen.
        shadowOf(host).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
    }

    private static String row(RecyclerView list) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        // Empty until the first row is laid out.
        return holder == null ? "" : text(holder.itemView);
    }

    /** A pull on the list: the layout calls its refresh listener. */
    private static void refresh(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // The layout only calls its listener after a real drag, so the private field is read by
        // reflection.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
    }

    private static String days(LocalDate first, LocalDate last) {
        // A day range runs from local midnight of the first day to 23:59:59.999 of the last, in
        // milliseconds.
        return first.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + "-" + last.atTime(23, 59, 59, 999_000_000).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickRow(View list, String title) {
        ViewGroup group = (ViewGroup) list;
        // Clicks the first direct child whose whole text equals the title, such as a section
        // header row.
        for (int i = 0; i < group.getChildCount(); i++) if (text(group.getChildAt(i)).equals(title)) {
            group.getChildAt(i).performClick();
            idle();
            return;
        }
        // The failure names the missing row.
        fail(title);
    }

    /** The texts shown in a view tree, one a line. */
    private static String text(View view) {
        // Hidden views and everything under them count as empty.
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = text(((ViewGroup) view).getChildAt(i));
                // Empty children are skipped, so no blank lines appear.
                if (!child.isEmpty()) s.append(s.length() > 0 ? "\n" : "").append(child);
            }
        }
        return s.toString();
    }
}
