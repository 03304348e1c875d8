/*
 * Collects a server name and address, asks the backend to check the address, and returns the
 * values to the caller as extras only when the check succeeds. When it is opened with an id, the
 * screen is in edit mode and the id is passed back unchanged. Without an id it is in add mode and
 * returns no id, which the caller uses to tell the two cases apart. A retained ViewModel holds
 * progress and the check outcome, and replays a reply that arrived while paused on the next
 * onResume.
 */
package com.evsadex.fortmonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.evsadex.fortmonitor.backend.Result;
import com.evsadex.fortmonitor.utils.SoftKeyBoardUtils;
import com.evsadex.fortmonitor.utils.ViewUtils;

public class SignInAddEditServerActivity extends BaseActionBarBackActivity {

	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String ADDRESS = "address";

	public static void newServer(int requestCode, Activity activity){
		activity.startActivityForResult(new Intent(activity, SignInAddEditServerActivity.class), requestCode);
	}

	/**
	 * Passing the id puts the screen into edit mode, and the id is echoed back in the result.
	 */
	public static void editServer(int requestCode, Activity activity, String id, String name, String address){
		activity.startActivityForResult(new Intent(activity, SignInAddEditServerActivity.class)
				.putExtra(ID, id)
				.putExtra(NAME, name)
				.putExtra(ADDRESS, address), requestCode);
	}

	// UI references.
	private View editFormView;
	private View progressView;
	private EditText nameView;
	private EditText addressView;
	private String id;
	private ViewModelImp viewModel = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in_add_edit_server);

		viewModel = new ViewModelProvider(this).get(ViewModelImp.class);
		id = getIntent().getStringExtra(ID);
		// A missing id means a new server; this chooses the title here and leaves the ID extra out
		// of the result.
		setTitle(id == null ? R.string.new_server : R.string.edit_server);

		// Set up the editing form.
		nameView = findViewById(R.id.name);
		addressView = findViewById(R.id.address);
		addressView.setOnEditorActionListener((textView, actionId, keyEvent) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				attemptSave();
				return true;
			}
			return false;
		});

		findViewById(R.id.save_button).setOnClickListener(view -> attemptSave());
		editFormView = findViewById(R.id.edit_form);
		progressView = findViewById(R.id.check_progress);

		// The fields are pre-filled only on first creation, so text the user typed is not
		// overwritten after recreation.
		if(savedInstanceState == null){
			nameView.setText(getIntent().getStringExtra(NAME));
			addressView.setText(getIntent().getStringExtra(ADDRESS));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The callback is set before the deferred flag is checked, so a result received while
		// paused is handled once here.
		viewModel.callback = this::handleCheckResult;
		ViewUtils.setVisible(editFormView, !viewModel.isProgress);
		ViewUtils.setVisible(progressView, viewModel.isProgress);
		if(viewModel.isDeferredHandleResult){
			handleCheckResult();
			viewModel.isDeferredHandleResult = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		viewModel.callback = null;
	}

	private void attemptSave() {
		// Ignores further save attempts while a server check is still running.
		if (viewModel.isProgress) {
			return;
		}

		// Reset errors.
		nameView.setError(null);
		addressView.setError(null);

		// Store values at the time of the save attempt.
		String name = nameView.getText().toString();
		String address = addressView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check that name and address are entered.
		if (TextUtils.isEmpty(name)) {
			nameView.setError(getString(R.string.please_enter_server_name));
			focusView = nameView;
			cancel = true;
		}else if (TextUtils.isEmpty(address)) {
			addressView.setError(getString(R.string.please_enter_server_address));
			focusView = addressView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt save and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			View curFocusView = this.getCurrentFocus();
			if(curFocusView != null){
				SoftKeyBoardUtils.hide(curFocusView);
			}
			// Show a progress spinner, and kick off a background task to
			// check the server.
			showProgress(true);
			// Only the address is checked; the name is sent back to the caller without going to
			// the backend.
			getBackend().checkServer(address, viewModel::handleResult);
		}
	}

	private void showProgress(final boolean value) {
		viewModel.isProgress = value;
		ViewUtils.setVisible(editFormView, !value);
		ViewUtils.setVisible(progressView, value);
	}

	private void handleCheckResult(){
		// The result is built from the fields' current text rather than the values captured when
		// the check started.
		if(viewModel.isSuccessful) {
			Intent data = new Intent();
			// In add mode the ID extra is omitted, which tells SignInActivity to create a new
			// entry with a fresh UUID.
			if(id != null){
				data.putExtra(ID, id);
			}
			data.putExtra(NAME, nameView.getText().toString());
			data.putExtra(ADDRESS, addressView.getText().toString());
			setResult(Activity.RESULT_OK, data);
			finish();
		}else{
			// On failure the form returns with its contents intact so the user can correct the
			// address and retry.
			showProgress(false);
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(R.string.check_server_error_message)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
	}

	public static class ViewModelImp extends ViewModel {
		Runnable callback = null;
		boolean isProgress = false;
		boolean isDeferredHandleResult = false;
		boolean isSuccessful = false;

		void handleResult(int resultCode, Void result){
			// SUCCESSFUL is the only success code; any other value shows the check-failed dialog.
			isSuccessful = (resultCode == Result.SUCCESSFUL);
			// Reads the callback once, so clearing it from onPause cannot slip between the null
			// check and the call.
			Runnable callback = this.callback;
			if(callback != null){
				callback.run();
			}else{
				isDeferredHandleResult = true;
			}
		}
	}
}
