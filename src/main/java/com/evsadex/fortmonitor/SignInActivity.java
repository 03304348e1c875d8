/*
 * Lets the user pick or manage a server and sign in against it, finishing with RESULT_OK only when
 * the backend reports success. The server list always starts with a built-in default entry,
 * followed by user-added servers stored as a JSON array in default shared preferences. The id of
 * the selected server is stored separately. Add and edit requests go to
 * SignInAddEditServerActivity, and its result is merged back in onActivityResult. Sign-in state
 * lives in a ViewModel so that a backend reply arriving while the screen is paused or being
 * recreated is held and handled on the next onResume.
 */
package com.evsadex.fortmonitor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.os.ConfigurationCompat;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.evsadex.fortmonitor.backend.Result;
import com.evsadex.fortmonitor.crash.CrashReporter;
import com.evsadex.fortmonitor.utils.SoftKeyBoardUtils;
import com.evsadex.fortmonitor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen with a server picker. Finishes with RESULT_OK only after the backend reports
 * result code SUCCESSFUL. Servers come from preferences plus a built-in default entry.
 */
public class SignInActivity extends BaseActivity {

	private static final int REQUEST_CODE_ADD_EDIT_SERVER = 3444; // See onActivityResult()
	private static final int REQUEST_CODE_FIRST_LAUNCH = 3446; // See onActivityResult()

	/**
	 * Starts this screen for a result, so the caller receives RESULT_OK only after a successful
	 * sign-in.
	 */
	public static void open(int requestCode, Activity activity){
		activity.startActivityForResult(new Intent(activity, SignInActivity.class), requestCode);
	}

	private static final String JSON_KEY_ID = "id";
	private static final String JSON_KEY_NAME = "name";
	private static final String JSON_KEY_ADDRESS = "address";

	// Available servers.
	private final ArrayList<Server> servers = new ArrayList<>();

	// Currently selected server.
	private Server currentServer = null;

	private static final String PREF_NAME_SERVERS = "sign_in_servers";
	private static final String PREF_NAME_CURRENT_SERVER_ID = "sign_in_current_server_id";
	private static final String DEFAULT_SERVER_ID = "default_server";
	private static final String DEBUG_SERVER_ID = "debug_server";

	/**
	 * Must be assigned before restoreServers and restoreSelectedServer run, since both read from
	 * it.
	 */
	private SharedPreferences prefs;

	private TextView serverSelectedTextView;
	private ImageSwitcher serverSelectedExpandMarkerSwitcher;
	private View serverSelectedSelector;
	private ServersAdapter serversAdapter;

	private View loginFormView;
	private View progressView;
	private EditText loginView;
	private EditText passwordView;
	private ViewModelImp viewModel = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);

		// The ViewModel outlives configuration changes, so progress, list expansion and any
		// pending result carry over to a recreated activity.
		viewModel = new ViewModelProvider(this).get(ViewModelImp.class);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Servers must be loaded before the selection is restored, because the selection is looked
		// up by id in this list.
		restoreServers();
		restoreSelectedServer();

		findViewById(R.id.server_selected).setOnClickListener(v -> toggleServersViewState());
		serverSelectedExpandMarkerSwitcher = findViewById(R.id.server_selected_expand_marker);
		serverSelectedSelector = findViewById(R.id.server_selected_selector);
		serverSelectedTextView = findViewById(R.id.server_selected_text);

		serversAdapter = new ServersAdapter();
		((RecyclerView) findViewById(R.id.server_selected_list)).setAdapter(serversAdapter);

		// Set up the login form.
		loginView = findViewById(R.id.login);

		passwordView = findViewById(R.id.password);
		passwordView.setOnEditorActionListener((textView, id, keyEvent) -> {
			if (id == EditorInfo.IME_ACTION_DONE) {
				attemptSignIn();
				return true;
			}
			return false;
		});

		findViewById(R.id.sign_in_button).setOnClickListener(view -> attemptSignIn());
		loginFormView = findViewById(R.id.login_form);
		progressView = findViewById(R.id.login_progress);

		findViewById(R.id.server_selected_add).setOnClickListener(v -> SignInAddEditServerActivity.newServer(REQUEST_CODE_ADD_EDIT_SERVER, this));

		// Brings the marker and the list visibility back in line with the retained expansion
		// state, since freshly inflated views start collapsed.
		serverSelectedExpandMarkerSwitcher.setDisplayedChild(viewModel.isServerListExpanded ? 1 : 0);
		ViewUtils.setVisible(serverSelectedSelector, viewModel.isServerListExpanded);
		updateServersContent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The callback is attached before the deferred flag is checked, so a result arriving
		// during onPause is replayed here exactly once.
		viewModel.callback = this::handleSignInResult;
		ViewUtils.setVisible(loginFormView, !viewModel.isProgress);
		ViewUtils.setVisible(progressView, viewModel.isProgress);
		if(viewModel.isDeferredHandleResult){
			handleSignInResult();
			viewModel.isDeferredHandleResult = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Detaching the callback means a reply that arrives while paused only sets
		// isDeferredHandleResult instead of touching views that may be gone.
		viewModel.callback = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE_ADD_EDIT_SERVER) {
			if(resultCode == Activity.RESULT_OK){
				// An id in the reply means an existing server was edited, and the matching entry
				// is updated in place. No id means a new server, which gets a random UUID and
				// becomes the selection.
				String id = data.getStringExtra(SignInAddEditServerActivity.ID);
				String name = data.getStringExtra(SignInAddEditServerActivity.NAME);
				String address = data.getStringExtra(SignInAddEditServerActivity.ADDRESS);
				if(id != null){
					for(Server server: servers){
						if(server.id.equals(id)){
							server.name = name;
							server.address = address;
							updateServersContent();
						}
					}
				}else{
					Server server = new Server();
					server.id = UUID.randomUUID().toString();
					server.name = name;
					server.address = address;
					servers.add(server);
					selectServer(server);
				}
				// Runs on both the edit and the add path, so the preferences always reflect the
				// list after any successful add or edit.
				storeServers();
			}
		} else if(requestCode == REQUEST_CODE_FIRST_LAUNCH){
			// Closes the sign-in screen as well when the launched activity reports anything other
			// than OK.
			if(resultCode != RESULT_OK){
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void restoreServers(){
		Server defaultServer = new Server();
		defaultServer.id = DEFAULT_SERVER_ID;
		defaultServer.name = getString(R.string.default_server_name);
		defaultServer.address = getString(R.string.default_server_address);
		servers.add(defaultServer);

		// The stored value is a JSON array of objects with id, name and address keys; an empty
		// string means nothing has been saved yet.
		String serversJson = prefs.getString(PREF_NAME_SERVERS, "");
		if(!serversJson.isEmpty()) {
			try {
				JSONArray serversJsonArray = new JSONArray(serversJson);
				for (int i = 0; i < serversJsonArray.length(); i++) {
					JSONObject serverObject = serversJsonArray.getJSONObject(i);
					Server server = new Server();
					server.id = serverObject.getString(JSON_KEY_ID);
					server.name = serverObject.getString(JSON_KEY_NAME);
					server.address = serverObject.getString(JSON_KEY_ADDRESS);
					servers.add(server);
				}
			}catch(JSONException ex){
				CrashReporter.report(ex);
			}
		}
	}

	private void restoreSelectedServer(){
		// Falls back to the default server id when nothing was saved. If the saved id no longer
		// matches any entry, the loop leaves currentServer null and index 0 is used.
		String currentServerId = prefs.getString(PREF_NAME_CURRENT_SERVER_ID, DEFAULT_SERVER_ID);
		for(Server server: servers){
			if(server.id.equals(currentServerId)){
				currentServer = server;
			}
		}
		if(currentServer == null){
			currentServer = servers.get(0);
		}
	}

	private void storeServers(){
		try{
			JSONArray serversJsonArray = new JSONArray();
			for(Server server: servers){
				// The default and debug entries are rebuilt in code rather than persisted, so they
				// are skipped here. Each restore re-adds the default exactly once.
				if(!DEFAULT_SERVER_ID.equals(server.id) && !DEBUG_SERVER_ID.equals(server.id)) { // Not stored;
					JSONObject serverObject = new JSONObject();
					serverObject.put(JSON_KEY_ID, server.id);
					serverObject.put(JSON_KEY_NAME, server.name);
					serverObject.put(JSON_KEY_ADDRESS, server.address);
					serversJsonArray.put(serverObject);
				}
			}
			prefs.edit().putString(PREF_NAME_SERVERS, serversJsonArray.toString()).apply();
		}catch(JSONException ex){
			CrashReporter.report(ex);
		}
	}

	/**
	 * Flips the expansion state rather than setting it, so the ImageSwitcher's showNext stays in
	 * step with the boolean only while its two children match the two states.
	 */
	private void toggleServersViewState(){
		viewModel.isServerListExpanded = !viewModel.isServerListExpanded;
		serverSelectedExpandMarkerSwitcher.showNext();
		ViewUtils.setVisible(serverSelectedSelector, viewModel.isServerListExpanded);
	}

	private void updateServersContent(){
		serverSelectedTextView.setText(currentServer.name);
		serversAdapter.notifyDataSetChanged();
	}

	private void selectServer(Server server){
		currentServer = server;
		// Selecting a server also flips the list's expansion, so picking from an open list
		// collapses it.
		toggleServersViewState();
		updateServersContent();
		// Persists the selection so that restoreSelectedServer picks the same server on the next
		// launch.
		prefs.edit().putString(PREF_NAME_CURRENT_SERVER_ID, currentServer.id).apply();
	}

	private static class Server {
		String id;
		String name;
		String address;
	}

	private class ServersAdapter extends RecyclerView.Adapter<ServerViewHolder>{

		@Override
		public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ServerViewHolder(parent);
		}

		@Override
		public void onBindViewHolder(ServerViewHolder holder, int position) {
			holder.bindData(servers.get(position));
		}

		@Override
		public int getItemCount() {
			return servers.size();
		}
	}

	private class ServerViewHolder extends RecyclerView.ViewHolder {

		final TextView nameView;
		final TextView addressView;
		final RadioButton checkView;
		final View moreView;
		Server server;

		ServerViewHolder(ViewGroup parent) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sign_in_server, parent, false));
			nameView = itemView.findViewById(R.id.name);
			addressView = itemView.findViewById(R.id.address);
			checkView = itemView.findViewById(R.id.check);
			moreView = itemView.findViewById(R.id.more);
			// The holder's server field is set in bindData, so each click acts on whichever server
			// the row currently shows, not the one it was created for.
			itemView.setOnClickListener(view -> selectServer(server));
			moreView.setOnClickListener(view -> {
				PopupMenu popupMenu = new PopupMenu(SignInActivity.this, view);
				popupMenu.inflate(R.menu.item_sign_in_server);
				popupMenu.setOnMenuItemClickListener(menuItem -> {
					switch(menuItem.getItemId()){
						case R.id.server_delete: {
							new AlertDialog.Builder(SignInActivity.this)
									.setTitle(R.string.delete)
									.setMessage(R.string.delete_server_confirm_message)
									.setNegativeButton(R.string.cancel, null)
									.setPositiveButton(R.string.delete, (dialogInterface, i) -> {
										// After removal, if the deleted server was selected, the
										// selection moves to index 0, which is still the default
										// server.
										servers.remove(server);
										if(server == currentServer){
											selectServer(servers.get(0));
										}
										updateServersContent();
										storeServers();
									})
									.show();
							break;
						}
						case R.id.server_edit: {
							// The result comes back to onActivityResult with this id, which routes
							// it to the update-in-place branch.
							SignInAddEditServerActivity.editServer(REQUEST_CODE_ADD_EDIT_SERVER, SignInActivity.this, server.id, server.name, server.address);
							break;
						}
						default:
							return false;
					}
					return true;
				});
				popupMenu.show();
			});
		}

		void bindData(Server item){
			server = item;
			nameView.setText(item.name);
			addressView.setText(item.address);
			checkView.setChecked(item == currentServer);
			// Default and debug entries hide the row menu, which keeps them from being edited or
			// deleted.
			ViewUtils.setVisible(moreView, !item.id.equals(DEFAULT_SERVER_ID) && !item.id.equals(DEBUG_SERVER_ID));
		}
	}

	private void attemptSignIn() {
		// Blocks a second request while one is already in flight, for example a double tap or the
		// Done key pressed during progress.
		if (viewModel.isProgress) {
			return;
		}

		// Reset errors.
		loginView.setError(null);
		passwordView.setError(null);

		// Store values at the time of the login attempt.
		String login = loginView.getText().toString();
		String password = passwordView.getText().toString();
		// The server is captured now, so changing the selection during the request does not affect
		// which server the backend uses.
		String serverName = currentServer.name;
		String serverAddress = currentServer.address;

		boolean cancel = false;
		View focusView = null;

		// Check that login and password are entered.
		if (TextUtils.isEmpty(login)) {
			loginView.setError(getString(R.string.please_enter_login));
			focusView = loginView;
			cancel = true;
		}else if (TextUtils.isEmpty(password)) {
			passwordView.setError(getString(R.string.please_enter_password));
			focusView = passwordView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt sign in and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			View curFocusView = this.getCurrentFocus();
			if(curFocusView != null){
				SoftKeyBoardUtils.hide(curFocusView);
			}
			// Show a progress spinner, and kick off a background task to
			// perform the user sign in attempt.
			showProgress(true);

			// Language of the primary locale is passed to the backend.
			String language = ConfigurationCompat.getLocales(getResources().getConfiguration()).get(0).getLanguage();

			// The ViewModel, not the activity, receives the reply, so the result survives rotation
			// and is delivered or deferred depending on whether a callback is attached.
			getBackend().signIn(serverName, serverAddress, login, password, language, viewModel::handleResult);
		}
	}

	private void showProgress(final boolean value) {
		// Recorded in the ViewModel so that onResume can restore form and spinner visibility
		// without animating.
		viewModel.isProgress = value;
		setVisibilityWithAnimation(loginFormView, !value);
		setVisibilityWithAnimation(progressView, value);
	}

	private void setVisibilityWithAnimation(final View view, final boolean visible) {
		// The view is made visible first so that a fade-in can be seen. The end listener applies
		// the final visibility again, which hides a view once it has faded out.
		ViewUtils.setVisible(view, visible);
		view.animate().alpha(visible ? 1f : 0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				ViewUtils.setVisible(view, visible);
			}
		});
	}

	/**
	 * SUCCESSFUL means success; any code without a case shows the generic unknown-error dialog.
	 */
	private void handleSignInResult(){
		// Success marks the backend as activated before returning RESULT_OK to the caller. Every
		// other code ends the progress state and shows a titled error dialog.
		if(viewModel.resultCode == Result.SUCCESSFUL) {
			getBackend().setActivated(true);
			setResult(Activity.RESULT_OK);
			finish();
		}else{
			showProgress(false);
			int errorTextResId;
			int errorMessageResId;
			switch (viewModel.resultCode){
				case Result.ERROR_BLOCKED_BY_ADMIN:
					errorTextResId = R.string.blocking_error;
					errorMessageResId = R.string.admin_blocking_error_message;
					break;
				case Result.ERROR_BLOCKED_BY_BILLING:
					errorTextResId = R.string.blocking_error;
					errorMessageResId = R.string.billing_blocking_error_message;
					break;
				case Result.ERROR_NETWORK:
					errorTextResId = R.string.network_error;
					errorMessageResId = R.string.network_error_message;
					break;
				case Result.ERROR_SIGN_IN_DATA_NOT_VALID:
					errorTextResId = R.string.auth_error;
					errorMessageResId = R.string.auth_error_message;
					break;
				case Result.ERROR_NOT_ALLOWED_USING_MOBILE:
					errorTextResId = R.string.not_allowed_error;
					errorMessageResId = R.string.not_allowed_using_mobile_error_message;
					break;
				default:
					errorTextResId = R.string.error;
					errorMessageResId = R.string.unknown_error;
					break;
			}
			new AlertDialog.Builder(this)
					.setTitle(errorTextResId)
					.setMessage(errorMessageResId)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
	}

	public static class ViewModelImp extends ViewModel {
		/**
		 * Set only while the activity is resumed. handleResult uses it to decide between calling
		 * back now and deferring.
		 */
		Runnable callback = null;
		boolean isServerListExpanded = false;
		boolean isProgress = false;
		boolean isDeferredHandleResult = false;
		/**
		 * Holds the latest backend result code so that a deferred replay can still read it after
		 * the activity is recreated.
		 */
		int resultCode = Result.SUCCESSFUL;

		void handleResult(int resultCode, Void result){
			this.resultCode = resultCode;
			// Reads the field once into a local, so the null check and the call use the same
			// reference.
			Runnable callback = this.callback;
			if(callback != null){
				callback.run();
			}else{
				isDeferredHandleResult = true;
			}
		}
	}
}
