/*
 * Talks to a JSON-over-HTTP mobile API. Each request method builds a JSON body with the put
 * helpers and posts it through call() to the address plus "/api/mobile/v1/" plus a method name.
 * Most of these methods return a Result that pairs the code from parseResultCode with the object
 * built by a matching private parser, and each parser returns null when its key is absent. Any
 * client-side failure yields the one shared error object, so the code becomes ERROR_NETWORK and
 * the data null or a fallback value. Timestamps go out in seconds and most come back multiplied
 * into milliseconds. The target and geofence trees arrive as flat lists, and recursive passes then
 * fill in their group paths and counts.
 */
package com.evsadex.fortmonitor.backend;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;

import com.evsadex.fortmonitor.backend.data.Alert;
import com.evsadex.fortmonitor.backend.data.AlertAndTrack;
import com.evsadex.fortmonitor.backend.data.Balance;
import com.evsadex.fortmonitor.backend.data.Command;
import com.evsadex.fortmonitor.backend.data.CommandTemplate;
import com.evsadex.fortmonitor.backend.data.Driver;
import com.evsadex.fortmonitor.backend.data.GeoFancy;
import com.evsadex.fortmonitor.backend.data.GeoFancyLight;
import com.evsadex.fortmonitor.backend.data.NewsItem;
import com.evsadex.fortmonitor.backend.data.NotificationsConfiguration;
import com.evsadex.fortmonitor.backend.data.Position;
import com.evsadex.fortmonitor.backend.data.QuickReport;
import com.evsadex.fortmonitor.backend.data.Report;
import com.evsadex.fortmonitor.backend.data.SupportRequest;
import com.evsadex.fortmonitor.backend.data.Target;
import com.evsadex.fortmonitor.backend.data.TargetSpec;
import com.evsadex.fortmonitor.backend.data.TimeRange;
import com.evsadex.fortmonitor.backend.data.Track;
import com.evsadex.fortmonitor.crash.CrashReporter;
import com.evsadex.fortmonitor.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServerDriver {

	/**
	 * Content type for every request body; call() sends the serialized request JSON with it.
	 */
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/**
	 * One client is shared by every request this instance sends. The two-minute read timeout gives
	 * slow server methods, such as report generation, time to answer before call() treats the wait
	 * as a failure.
	 */
	private final OkHttpClient httpClient = new OkHttpClient.Builder().
			readTimeout(2, TimeUnit.MINUTES).
			build();
	/**
	 * Built once in the constructor and handed out by call() on every failure, so callers must not
	 * add keys to a response they receive.
	 */
	private final JSONObject networkErrorResponseJson = new JSONObject();

	ServerDriver() {

		// Integer.MAX_VALUE marks a request that failed on the client side. call() returns this
		// one shared object for every failure, and parseResultCode turns it into
		// ERROR_NETWORK. Every parser only reads it and finds none of its keys, so each
		// returns null.
		put(networkErrorResponseJson, "errorCode", Integer.MAX_VALUE);
	}

	/**
	 * Sends only the client id and returns just the result code, with null data.
	 */
	Result<Void> check(String apiAddress, String clientId) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "clientId", clientId);

		// A reply without an errorCode maps to ERROR_UNKNOWN and a failed call maps to
		// ERROR_NETWORK, so a SUCCESSFUL result needs errorCode 0 in the reply.
		JSONObject responseJson = call(apiAddress, "check", requestJson);
		return new Result<>(parseResultCode(responseJson), null);
	}

	/**
	 * Signs in with credentials and notification settings, and returns the session token that the
	 * other request methods take as their token argument.
	 */
	Result<String> signIn(String apiAddress,
						  String clientId,
						  String clientInfo,
						  String login,
						  String password,
						  String languageId,
						  String notificationsRegistrationId,
						  NotificationsConfiguration notificationsConfiguration) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "clientId", clientId);
		put(requestJson, "deviceInfo", clientInfo);
		put(requestJson, "login", login);
		put(requestJson, "password", password);
		put(requestJson, "lang", languageId);
		// The time zone is always sent as 0, unlike requestCreateReport, which sends the device
		// offset.
		put(requestJson, "timeZone", 0);
		// Adds both notification configuration blocks, current and older, built by the
		// NotificationsConfiguration overload of put.
		put(requestJson, notificationsRegistrationId, notificationsConfiguration);

		JSONObject responseJson = call(apiAddress, "signin", requestJson);
		// optString returns an empty string when "token" is missing, so on failure the data is ""
		// rather than null and callers must check the code.
		return new Result<>(parseResultCode(responseJson), responseJson.optString("token"));
	}

	/**
	 * Fire and forget: the reply is discarded, and a failure is only reported through call().
	 */
	void signOut(String apiAddress, String token) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);

		// The server answer, including any error code, is ignored here.
		call(apiAddress, "signout", requestJson);
	}

	Result<Balance> requestBalance(String apiAddress, String token) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);

		JSONObject responseJson = call(apiAddress, "balanceinfo", requestJson);
		return new Result<>(parseResultCode(responseJson), parseBalance(responseJson));
	}

	/**
	 * The parsed tree links each target to its group, gives each group a path, and fills the group
	 * counts. serverTime is returned next to it.
	 */
	Result<TargetsTreeAndServerTime> requestTargetsTree(String apiAddress, String token) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);

		JSONObject responseJson = call(apiAddress, "getlistsfortree", requestJson);
		// apiAddress is passed on because map icon addresses are built from it, unchanged, without
		// the protocol step that call() applies.
		return new Result<>(parseResultCode(responseJson), parseTargetsTree(responseJson, apiAddress));
	}

	/**
	 * The starred ids are sent as a JSON array under "starred", the same key parseTargetsTree
	 * reads back.
	 */
	void sendStarredTargetsIds(String apiAddress, String token, List<Long> starredTargetsIds) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);
		// new JSONArray over the list keeps its order, and duplicate ids are sent as given.
		put(requestJson, "starred", starredTargetsIds);

		call(apiAddress, "setstarred", requestJson);
	}

	/**
	 * Alerts for all targets; the resulting list is tagged with Alert.ID_ALL in place of a target
	 * id.
	 */
	Result<Alert.List> requestAlertsList(String apiAddress, String token, TimeRange timeRange) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);
		put(requestJson, timeRange);

		JSONObject responseJson = call(apiAddress, "getalarms", requestJson);
		// The list is tagged with the requested range, not a range taken from the reply.
		return new Result<>(parseResultCode(responseJson), parseAlertsList(responseJson, Alert.ID_ALL, timeRange));
	}

	/**
	 * lastDataTimestamp is sent as given, with no seconds conversion, unlike the other stamps in
	 * this class.
	 */
	Result<DataUpdates> requestDataUpdate(String apiAddress, String token, long lastDataTimestamp) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);
		put(requestJson, "lastData", lastDataTimestamp);

		JSONObject responseJson = call(apiAddress, "getfullupdateinfo", requestJson);
		return new Result<>(parseResultCode(responseJson), parseDataUpdate(responseJson));
	}

	/**
	 * Detail snapshot of one target, optionally as of a moment given in milliseconds.
	 */
	Result<TargetSpec> requestDetails(String apiAddress, String token, long targetId, long timestamp) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);
		put(requestJson, "objectId", targetId);

		// unix timestamp - количество секунд с 00:00:00 01 января 1970 года
		if (timestamp > 0) {
			// Only a positive timestamp is sent. For example 1500000 ms becomes dtStamp 1500, and
			// the overload below passes 0 so the key is left out.
			put(requestJson, "dtStamp", timestamp / 1000);
		}

		JSONObject responseJson = call(apiAddress, "getobjectinfo", requestJson);
		return new Result<>(parseResultCode(responseJson), parseTargetSpec(responseJson));
	}

	/**
	 * Current details, with no dtStamp in the request.
	 */
	Result<TargetSpec> requestDetails(String apiAddress, String token, long targetId) {

		return requestDetails(apiAddress, token, targetId, 0);
	}

	/**
	 * Same as the global alert list but for one target, sent as objectId, and the list is tagged
	 * with that id.
	 */
	Result<Alert.List> requestAlertsList(String apiAddress, String token, long targetId, TimeRange timeRange) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);
		put(requestJson, "objectId", targetId);
		put(requestJson, timeRange);

		JSONObject responseJson = call(apiAddress, "getobjectalarms", requestJson);
		return new Result<>(parseResultCode(responseJson), parseAlertsList(responseJson, targetId, timeRange));
	}

	/**
	 * Summary totals and events for one target over the range; the parser keeps targetId and
	 * timeRange on the report.
	 */
	Result<QuickReport> requestQuickReport(String apiAddress, String token, long targetId, TimeRange timeRange) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);
		put(requestJson, "objectId", targetId);
		put(requestJson, timeRange);

		JSONObject responseJson = call(apiAddress, "getobjectreport", requestJson);
		return new Result<>(parseResultCode(responseJson), parseQuickReport(responseJson, targetId, timeRange));
	}

	/**
	 * The track's points and parkings for one target over the range.
	 */
	Result<Track> requestTrack(String apiAddress, String token, long targetId, TimeRange timeRange) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);
		put(requestJson, "objectId", targetId);
		put(requestJson, timeRange);

		JSONObject responseJson = call(apiAddress, "gettrack", requestJson);
		return new Result<>(parseResultCode(responseJson), parseTrack(responseJson, targetId, timeRange));
	}

	/**
	 * Looks up one alert by id. The track in the same reply is tagged with the alert's own target
	 * and time range, not with values passed in.
	 */
	Result<AlertAndTrack> requestAlertAndTrack(String apiAddress, String token, long alertId) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);
		put(requestJson, "alarmid", alertId);

		JSONObject responseJson = call(apiAddress, "getalarmtrack", requestJson);
		return new Result<>(parseResultCode(responseJson), parseAlertAndTrack(responseJson));
	}

	/**
	 * Full geofences with shape points and colour; companyId is always sent as 0.
	 */
	Result<List<GeoFancy>> requestGeoFancies(String apiAddress, String token) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);
		put(requestJson, "companyId", 0);

		JSONObject responseJson = call(apiAddress, "getgeozoneslist", requestJson);
		return new Result<>(parseResultCode(responseJson), parseGeoFancies(responseJson));
	}

	/**
	 * Sends the same two configuration blocks as signIn, using the session token in place of
	 * credentials.
	 */
	void sendNotificationsConfiguration(String apiAddress,
										String token,
										String notificationsRegistrationId,
										NotificationsConfiguration notificationsConfiguration) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);
		put(requestJson, notificationsRegistrationId, notificationsConfiguration);

		call(apiAddress, "configurenotifications", requestJson);
	}

	/**
	 * Parses alert JSON given as text, with no network call. Malformed text is reported and gives
	 * null.
	 */
	Alert parseAlert(String alertJsonString) {

		Alert alert = null;
		try {
			JSONObject alertJson = new JSONObject(alertJsonString);
			alert = parseAlert(alertJson);
		} catch (JSONException e) {
			CrashReporter.report(e);
		}
		return alert;
	}

	/**
	 * News list; entries that are not JSON objects are skipped.
	 */
	Result<List<NewsItem>> requestNews(String apiAddress, String token) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);

		JSONObject responseJson = call(apiAddress, "getnewslist", requestJson);
		return new Result<>(parseResultCode(responseJson), parseNews(responseJson));
	}

	/**
	 * Text form of parseNewsItem. A JSONException from malformed text is reported and turns into a
	 * null result.
	 */
	NewsItem parseNewsItem(String newsItemJsonString) {

		NewsItem newsItem = null;
		try {
			JSONObject newsItemJson = new JSONObject(newsItemJsonString);
			newsItem = parseNewsItem(newsItemJson);
		} catch (JSONException e) {
			CrashReporter.report(e);
		}
		return newsItem;
	}

	/**
	 * Report templates grouped by the server; each group gets its position in the array as its id.
	 */
	Result<Report.Tree> requestReportsTree(String apiAddress, String token) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);

		JSONObject responseJson = call(apiAddress, "getreportslist", requestJson);
		return new Result<>(parseResultCode(responseJson), parseReportsTree(responseJson));
	}

	Result<List<Report.Event>> requestReportEvents(String apiAddress, String token) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);

		JSONObject responseJson = call(apiAddress, "getreporteventslist", requestJson);
		return new Result<>(parseResultCode(responseJson), parseReportEvents(responseJson));
	}

	/**
	 * Driver list for report settings: only id and name per driver are kept.
	 */
	Result<List<Driver>> requestDrivers(String apiAddress, String token) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);

		JSONObject responseJson = call(apiAddress, "getreportdriverslist", requestJson);
		return new Result<>(parseResultCode(responseJson), parseDrivers(responseJson));
	}

	/**
	 * Lighter geofence listing: only id, group and name per geofence, arranged into groups with
	 * paths and counts.
	 */
	Result<GeoFancyLight.Tree> requestGeoFanciesTree(String apiAddress, String token) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);

		JSONObject responseJson = call(apiAddress, "getgeozoneslistsfortree", requestJson);
		return new Result<>(parseResultCode(responseJson), parseGeoFanciesTree(responseJson));
	}

	/**
	 * Asks the server to build a report file and returns a link to it. Tree selections and setting
	 * values arrive as name-value pairs.
	 */
	Result<String> requestCreateReport(String apiAddress,
									   String token,
									   String templateId,
									   String format,
									   TimeRange timeRange,
									   List<Pair<String, long[]>> treesValues,
									   List<Pair<String, Object>> settingsOptionsValues) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);
		put(requestJson, "reportid", templateId);
		put(requestJson, "fileformat", format);
		// The offset is converted from milliseconds to whole hours with truncation toward zero, so
		// +5:30 (19800000 ms) is sent as 5 and -3:30 as -3. It uses the current offset, including
		// daylight saving, not the offset over the report range.
		put(requestJson, "timezoneoffset", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000);
		put(requestJson, timeRange);

		JSONObject treesJson = new JSONObject();
		// Each pair becomes one key holding an id array. A repeated name overwrites the earlier
		// pair, because JSONObject.put replaces existing keys.
		for (Pair<String, long[]> treeValues : treesValues) {
			put(treesJson, treeValues.first, treeValues.second);
		}
		put(requestJson, "trees", treesJson);

		JSONObject settingsOptionsJson = new JSONObject();
		// Setting values are put as whatever Object they hold, so booleans, numbers and strings
		// keep their JSON types.
		for (Pair<String, Object> settingOptionValues : settingsOptionsValues) {
			put(settingsOptionsJson, settingOptionValues.first, settingOptionValues.second);
		}
		put(requestJson, "settings", settingsOptionsJson);

		JSONObject responseJson = call(apiAddress, "generatereport", requestJson);
		// parseReportLink prefixes the raw address, so even a failed call returns a non-null
		// string; check the code first.
		return new Result<>(parseResultCode(responseJson), parseReportLink(responseJson, apiAddress));
	}

	/**
	 * Maps each SupportRequest field to its server key; the result carries only a code.
	 */
	Result<Void> sendSupportRequest(String apiAddress, String token, SupportRequest supportRequest) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);
		put(requestJson, "organisationName", supportRequest.organization);
		put(requestJson, "senderEmail", supportRequest.mail);
		put(requestJson, "ticketText", supportRequest.problem);
		put(requestJson, "userName", supportRequest.name);
		put(requestJson, "position", supportRequest.position);
		put(requestJson, "phone", supportRequest.phone);
		put(requestJson, "carMark", supportRequest.carMark);
		put(requestJson, "stateNumber", supportRequest.stateNumber);

		JSONObject responseJson = call(apiAddress, "supportticket", requestJson);
		return new Result<>(parseResultCode(responseJson), null);
	}

	/**
	 * Command history for one target. The range goes under its own two key names here, not through
	 * the TimeRange overload of put.
	 */
	Result<List<Command>> requestCommands(String apiAddress,
										  String token,
										  long targetId,
										  TimeRange timeRange) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);
		put(requestJson, "objectId", targetId);
		// Milliseconds to seconds by integer division, so sub-second parts are dropped: 1999 ms
		// becomes 1.
		put(requestJson, "startPeriodTimeStamp", timeRange.startTimestamp / 1000);
		put(requestJson, "endPeriodTimeStamp", timeRange.endTimestamp / 1000);

		JSONObject responseJson = call(apiAddress, "commands/list", requestJson);
		return new Result<>(parseResultCode(responseJson), parseCommands(responseJson));
	}

	/**
	 * Fetches commands changed since startUpdateTime (milliseconds), sent as whole seconds under
	 * lastDateTimeStamp.
	 */
	Result<List<Command>> requestCommandsUpdate(String apiAddress,
												String token,
												long targetId,
												long startUpdateTime) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);
		put(requestJson, "objectId", targetId);
		put(requestJson, "lastDateTimeStamp", startUpdateTime / 1000);

		JSONObject responseJson = call(apiAddress, "commands/updatedlist", requestJson);
		return new Result<>(parseResultCode(responseJson), parseCommands(responseJson));
	}

	/**
	 * Sends one text command and returns the command record that the server echoes back under
	 * "command".
	 */
	Result<Command> sendCommand(String apiAddress,
								String token,
								long targetId,
								boolean isGprsChannel,
								String message) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);
		put(requestJson, "objectId", targetId);
		// The channel is 2 for GPRS and 1 otherwise, and jsonToCommand reads 2 back as GPRS.
		put(requestJson, "channel", isGprsChannel ? 2 : 1);
		put(requestJson, "text", message);

		JSONObject responseJson = call(apiAddress, "commands/send", requestJson);
		return new Result<>(parseResultCode(responseJson), parseCommand(responseJson));
	}

	/**
	 * Canned command texts available for one target.
	 */
	Result<List<CommandTemplate>> requestCommandTemplates(String apiAddress,
														  String token,
														  long targetId) {

		JSONObject requestJson = new JSONObject();
		put(requestJson, "token", token);
		put(requestJson, "objectId", targetId);

		JSONObject responseJson = call(apiAddress, "commands/templates", requestJson);
		return new Result<>(parseResultCode(responseJson), parseCommandTemplates(responseJson));
	}

	/**
	 * Every request method goes through here so they all share httpClient.
	 */
	private JSONObject call(String apiAddress, String method, JSONObject requestJson) {

		return call(httpClient, apiAddress, method, requestJson);
	}

	/**
	 * Posts the body synchronously and parses the reply. Any exception on the way, such as an I/O
	 * error, a timeout, a missing body, a non-JSON body or a main-thread network error on Android,
	 * is reported and replaced by networkErrorResponseJson.
	 */
	private JSONObject call(OkHttpClient client, String apiAddress, String method, JSONObject requestJson) {

		JSONObject responseJson;
		try {
			// The body is the request object's compact JSON text.
			RequestBody requestBody = RequestBody.create(JSON, requestJson.toString());
			// For example method "commands/send" posts to the protocol-prefixed address followed
			// by "/api/mobile/v1/commands/send". FORCE_NETWORK makes OkHttp skip any cached
			// answer.
			Request request = new Request.Builder().
					url(UrlUtils.withHttpProtocol(apiAddress) + "/api/mobile/v1/" + method).
					post(requestBody).
					cacheControl(CacheControl.FORCE_NETWORK).
					build();
			// execute() blocks until the reply arrives or the read timeout ends, so this must run
			// off the main thread. An HTTP error status with a JSON body is still parsed as a
			// normal reply.
			Response response = client.newCall(request).execute();
			// A null body throws here and ends in the catch like any other failure.
			String responseString = Objects.requireNonNull(response.body()).string();
			responseJson = new JSONObject(responseString);
		} catch (Exception e) {
			CrashReporter.report(e);
			responseJson = networkErrorResponseJson;
		}
		return responseJson;
	}

	/**
	 * Each put overload wraps JSONObject.put. A rejected value is reported and left out, so the
	 * request still goes out, only without that key.
	 */
	private void put(JSONObject json, String name, Object value) {

		try {
			json.put(name, value);
		} catch (JSONException e) {
			CrashReporter.report(e);
		}
	}

	private void put(JSONObject json, String name, int value) {

		try {
			json.put(name, value);
		} catch (JSONException e) {
			CrashReporter.report(e);
		}
	}

	private void put(JSONObject json, String name, long value) {

		try {
			json.put(name, value);
		} catch (JSONException e) {
			CrashReporter.report(e);
		}
	}

	private void put(JSONObject json, String name, boolean value) {

		try {
			json.put(name, value);
		} catch (JSONException e) {
			CrashReporter.report(e);
		}
	}

	/**
	 * The long array is wrapped as a JSON array of numbers in the same order.
	 */
	private void put(JSONObject json, String name, long[] value) {

		try {
			json.put(name, new JSONArray(value));
		} catch (JSONException e) {
			CrashReporter.report(e);
		}
	}

	/**
	 * The list is wrapped as a JSON array, one element per item.
	 */
	private void put(JSONObject json, String name, List<?> value) {

		try {
			json.put(name, new JSONArray(value));
		} catch (JSONException e) {
			CrashReporter.report(e);
		}
	}

	/**
	 * Writes the range under four keys; the two numeric stamps are whole seconds.
	 */
	private void put(JSONObject json, TimeRange value) {

		// unix timestamp - количество секунд с 00:00:00 01 января 1970 года
		put(json, "startStamp", value.startTimestamp / 1000);
		put(json, "stopStamp", value.endTimestamp / 1000);
		// start and stop always carry the same fixed text, so only the two numeric stamps carry
		// the actual range.
		put(json, "start", "0001-01-01 00:00:00");
		put(json, "stop", "0001-01-01 00:00:00");
	}

	/**
	 * Writes two blocks into one request, a v2 block with one flag per alert level and an older
	 * block with one on/off flag and a single level.
	 */
	private void put(JSONObject json, String notificationsRegistrationId, NotificationsConfiguration value) {

		// The v2 block copies the flags one to one.
		JSONObject configurationV2Json = new JSONObject();
		put(configurationV2Json, "registrationId", notificationsRegistrationId);
		put(configurationV2Json, "criticalAlertsEnabled", value.criticalAlertsEnabled);
		put(configurationV2Json, "seriousAlertsEnabled", value.seriousAlertsEnabled);
		put(configurationV2Json, "inessentialAlertsEnabled", value.inessentialAlertsEnabled);
		put(configurationV2Json, "informationalAlertsEnabled", value.informationalAlertsEnabled);
		put(configurationV2Json, "newsEnabled", value.newsEnabled);
		put(json, "notificationsConfiguration_v2", configurationV2Json);

		// The older block folds the four flags into alertsEnabled and the most important enabled
		// level. For example serious plus informational gives true and LEVEL_SEVERE, and nothing
		// enabled gives false and LEVEL_NORMAL.
		JSONObject configurationJson = new JSONObject();
		put(configurationJson, "registrationId", notificationsRegistrationId);
		put(configurationJson, "alertsEnabled", value.criticalAlertsEnabled || value.seriousAlertsEnabled || value.inessentialAlertsEnabled || value.informationalAlertsEnabled);
		// самый важный из включённых уровней
		int alertsLevelInt;
		if (value.criticalAlertsEnabled) {
			alertsLevelInt = Alert.LEVEL_CRITICAL;
		} else if (value.seriousAlertsEnabled) {
			alertsLevelInt = Alert.LEVEL_SEVERE;
		} else if (value.inessentialAlertsEnabled) {
			alertsLevelInt = Alert.LEVEL_INSIGNIFICANT;
		} else if (value.informationalAlertsEnabled) {
			alertsLevelInt = Alert.LEVEL_INFO;
		} else {
			alertsLevelInt = Alert.LEVEL_NORMAL;
		}
		put(configurationJson, "alertsLevel", alertsLevelInt);
		put(configurationJson, "newsEnabled", value.newsEnabled);
		put(json, "notificationsConfiguration", configurationJson);
	}

	private int parseResultCode(JSONObject json) {

		// A missing errorCode reads as -1 and falls to the default. Server code 0 maps to SUCCESSFUL,
		// codes 1 to 9 map to the ERROR_ codes of -10 times the code (4 gives -40), and any other
		// code, including -1, maps to ERROR_UNKNOWN.
		int errorCode = json.optInt("errorCode", -1);
		if (errorCode == Integer.MAX_VALUE) {
			// запрос не выполнен на стороне клиента
			return Result.ERROR_NETWORK;
		} else {
			switch (errorCode) {
				case 0:
					return Result.SUCCESSFUL;
				case 1:
					return Result.ERROR_SIGN_IN_DATA_NOT_VALID;
				case 2:
					return Result.ERROR_TOKEN_NOT_VALID;
				case 3:
					return Result.ERROR_CLIENT_NOT_VALID;
				case 4:
					return Result.ERROR_SERVER_INTERNAL;
				case 5:
					return Result.ERROR_NO_PERMISSION;
				case 6:
					return Result.ERROR_INVALID_INPUT_DATA;
				case 7:
					return Result.ERROR_NOT_ALLOWED_USING_MOBILE;
				case 8:
					return Result.ERROR_BLOCKED_BY_BILLING;
				case 9:
					return Result.ERROR_BLOCKED_BY_ADMIN;
				default:
					return Result.ERROR_UNKNOWN;
			}
		}
	}

	/**
	 * A Balance is built only when the "balance" key exists; otherwise the data is null.
	 */
	private Balance parseBalance(JSONObject json) {

		if (json.has("balance")) {
			Balance balance = new Balance();
			balance.value = json.optDouble("balance");
			balance.currency = json.optString("currency");
			balance.daysLeft = json.optLong("daysLeft");
			// Negative days left are clamped, so -3 is stored as 0.
			if (balance.daysLeft < 0) {
				balance.daysLeft = 0;
			}
			// isLowDaysLeftLimit is read as a number, not a boolean, and stored as received.
			balance.isLowDaysLeftLimit = json.optLong("isLowDaysLeftLimit");
			balance.paymentUrl = json.optString("paymentUrl");
			balance.isSupportRequestSupported = json.optBoolean("showsupportticket", false);
			return balance;
		} else {
			return null;
		}
	}

	/**
	 * Builds the flat target and group lists, then fills paths and counts. The reply counts as a
	 * tree if any one of companies, groups or objects is present.
	 */
	private TargetsTreeAndServerTime parseTargetsTree(JSONObject json, String apiAddress) {

		if (json.has("companies") || json.has("groups") || json.has("objects")) {
			TargetsTreeAndServerTime targetsTreeAndServerTime = new TargetsTreeAndServerTime();
			List<Long> starredTargetsIds = new ArrayList<>();
			// Starred ids are read before the targets so that each target's isStarred is known
			// while it is built; a non-numeric entry becomes 0.
			JSONArray starredJsonArray = json.optJSONArray("starred");
			JSONObject jsonObject;
			if (starredJsonArray != null) {
				for (int i = 0; i < starredJsonArray.length(); i++) {
					starredTargetsIds.add(starredJsonArray.optLong(i, 0));
				}
			}
			JSONArray targetsJsonArray = json.optJSONArray("objects");
			if (targetsJsonArray != null) {
				for (int i = 0; i < targetsJsonArray.length(); i++) {
					jsonObject = targetsJsonArray.optJSONObject(i);
					if (jsonObject == null) {
						continue;
					}
					Target target = new Target();
					target.id = jsonObject.optLong("id", 0);
					target.groupId = jsonObject.optLong("groupId", 0);
					target.name = jsonObject.optString("name", "");
					target.type = parseTargetType(jsonObject.optInt("iconType", 0));
					target.imei = jsonObject.optString("IMEI", "");
					target.latestAlertLevel = parseAlertLevel(jsonObject.optInt("status", 0));
					target.status = parseTargetStatus(jsonObject.optInt("move", 0));
					// lastDataStamp arrives in seconds and is stored in milliseconds. A missing
					// lat or lon becomes Position.NONE, which lies outside any valid coordinate.
					target.latestDataReceiveTime = jsonObject.optLong("lastDataStamp", 0) * 1000;
					target.position.latitude = jsonObject.optDouble("lat", Position.NONE);
					target.position.longitude = jsonObject.optDouble("lon", Position.NONE);
					// The icon address is the raw apiAddress plus the icon name; a missing name
					// leaves the address ending in "/icons/objects/".
					target.mapIcon = apiAddress + "/icons/objects/" + jsonObject.optString("icon");
					target.isRotateMapIcon = jsonObject.optBoolean("rotateIcon", false);
					target.rotateMapIconAngle = jsonObject.optDouble("direction", 0);
					// A linear search over the starred list for each target.
					target.isStarred = starredTargetsIds.contains(target.id);
					targetsTreeAndServerTime.targetsTree.targets.add(target);
				}
			}
			// Groups are read after the targets, but their links are resolved only in the fill
			// pass below, so array order does not matter.
			JSONArray groupsJsonArray = json.optJSONArray("groups");
			if (groupsJsonArray != null) {
				for (int i = 0; i < groupsJsonArray.length(); i++) {
					jsonObject = groupsJsonArray.optJSONObject(i);
					if (jsonObject == null) {
						continue;
					}
					Target.Tree.Group group = new Target.Tree.Group();
					group.parentGroupId = jsonObject.optLong("parentGroupId", 0);
					group.id = jsonObject.optLong("id", 0);
					group.name = jsonObject.optString("name", "");
					targetsTreeAndServerTime.targetsTree.groups.add(group);
				}
			}
			// The walk starts at parent id 0, so only groups reachable from a group whose parent
			// is 0 get paths and counts. The totals returned for the root are not kept.
			fillTargetsTreeCachedValues(targetsTreeAndServerTime.targetsTree, 0, "");
			// serverTime is kept as received, not multiplied by 1000 like lastDataStamp.
			targetsTreeAndServerTime.serverTime = json.optLong("serverTime", 0);
			return targetsTreeAndServerTime;
		} else {
			return null;
		}
	}

	/**
	 * Visits every group whose parent is groupIdToFill, sets its path, recurses into it, and
	 * counts the targets placed directly in it. It returns {direct subgroups, targets, online
	 * targets, starred targets} for the parent to add. Parent links must form a tree for the
	 * recursion to end.
	 */
	private int[] fillTargetsTreeCachedValues(Target.Tree targetsTree, long groupIdToFill, String pathToGroupIdToFill) {

		int groupsCount = 0;
		int targetsCount = 0;
		int targetsOnlineCount = 0;
		int targetsStarredCount = 0;
		for (Target.Tree.Group group : targetsTree.groups) {
			// Each call scans the whole group list, so the pass takes time proportional to the
			// number of groups reached times the group count.
			if (groupIdToFill == group.parentGroupId) {
				group.path = pathToGroupIdToFill;
				// childesPath is the group's own path plus its name, joined with " › " unless the
				// path is empty: root child A gets "A", and its child B gets path "A" and
				// childesPath "A › B".
				group.childesPath = group.path + (!TextUtils.isEmpty(group.path) ? " › " : "") + group.name;
				int[] cachedValues = fillTargetsTreeCachedValues(targetsTree, group.id, group.childesPath);
				// The counts are added with +=, onto whatever values the group objects start with.
				// The group count adds only direct subgroups: in A › B › C, A counts 1. The target
				// counts cover the whole subtree.
				group.groupsCount += cachedValues[0];
				group.targetsCount += cachedValues[1];
				group.targetsOnlineCount += cachedValues[2];
				group.targetsStarredCount += cachedValues[3];
				// Targets are matched to groups by groupId; a target whose group is never reached
				// keeps no path and is not counted.
				for (Target target : targetsTree.targets) {
					if (target.groupId == group.id) {
						target.path = group.childesPath;
						group.targetsCount++;
						// Online means having data, not being blocked and having the online digit
						// set, all three decoded by parseTargetStatus.
						if (target.status.hasData && target.status.isNotBlocked && target.status.isOnline) {
							group.targetsOnlineCount++;
						}
						if (target.isStarred) {
							group.targetsStarredCount++;
						}
					}
				}
				// The parent's totals include the whole subtree, because group.targetsCount
				// already holds the child results.
				groupsCount++;
				targetsCount += group.targetsCount;
				targetsOnlineCount += group.targetsOnlineCount;
				targetsStarredCount += group.targetsStarredCount;
			}
		}
		return new int[]{groupsCount, targetsCount, targetsOnlineCount, targetsStarredCount};
	}

	/**
	 * An incremental update: the changed targets, matched by oid, plus any new alerts. It is
	 * non-null if either allInfo or alarms is present.
	 */
	private DataUpdates parseDataUpdate(JSONObject json) {

		if (json.has("allInfo") || json.has("alarms")) {
			DataUpdates dataUpdates = new DataUpdates();
			JSONArray jsonArray = json.optJSONArray("allInfo");
			JSONObject jsonObject;
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.optJSONObject(i);
					if (jsonObject == null) {
						continue;
					}
					DataUpdates.TargetUpdate targetUpdate = new DataUpdates.TargetUpdate();
					targetUpdate.targetId = jsonObject.optLong("oid", 0l);
					targetUpdate.latestAlertLevel = parseAlertLevel(jsonObject.optInt("status", 0));
					targetUpdate.status = parseTargetStatus(jsonObject.optInt("move", 0));
					// As in the full tree, the data time is converted from seconds to
					// milliseconds, and missing coordinates become Position.NONE.
					targetUpdate.latestDataReceiveTime = jsonObject.optLong("lastDataStamp", 0) * 1000;
					targetUpdate.position.latitude = jsonObject.optDouble("lat", Position.NONE);
					targetUpdate.position.longitude = jsonObject.optDouble("lon", Position.NONE);
					targetUpdate.rotateMapIconAngle = jsonObject.optDouble("direction", 0);
					dataUpdates.targetUpdates.add(targetUpdate);
				}
			}
			// parseAlerts returns null when "alarms" is absent; the alert list then stays as the
			// DataUpdates object built it.
			List<Alert> alerts = parseAlerts(json);
			if (alerts != null) {
				dataUpdates.alerts.addAll(alerts);
			}
			// The server time is stored as received, in the server's own units, not multiplied.
			dataUpdates.serverTimestamp = json.optLong("serverTime", 0);
			return dataUpdates;
		} else {
			return null;
		}
	}

	/**
	 * Details exist only if the reply carries objectId. Properties are kept even with empty text,
	 * but sensors are not.
	 */
	private TargetSpec parseTargetSpec(JSONObject json) {

		if (json.has("objectId")) {
			TargetSpec targetSpec = new TargetSpec();
			targetSpec.id = json.optLong("objectId", 0);
			JSONArray propertiesJsonArray = json.optJSONArray("properties");
			JSONObject jsonObject;
			if (propertiesJsonArray != null) {
				for (int i = 0; i < propertiesJsonArray.length(); i++) {
					jsonObject = propertiesJsonArray.optJSONObject(i);
					if (jsonObject == null) {
						continue;
					}
					TargetSpec.Property property = new TargetSpec.Property();
					property.name = jsonObject.optString("name", "");
					property.value = jsonObject.optString("val", "");
					targetSpec.properties.add(property);
				}
			}
			JSONArray sensorsJsonArray = json.optJSONArray("sensors");
			if (sensorsJsonArray != null) {
				for (int i = 0; i < sensorsJsonArray.length(); i++) {
					jsonObject = sensorsJsonArray.optJSONObject(i);
					if (jsonObject == null) {
						continue;
					}
					TargetSpec.Sensor sensor = new TargetSpec.Sensor();
					sensor.id = jsonObject.optLong("sid", 0);
					sensor.icon = jsonObject.optString("ico", "");
					sensor.name = jsonObject.optString("name", "");
					sensor.value = jsonObject.optString("val", "");
					sensor.latestAlertLevel = parseAlertLevel(jsonObject.optInt("st", 0));
					sensor.latestDataReceiveTime = jsonObject.optLong("infoTimeStamp", 0) * 1000;
					// A sensor with no name or no value is built and then dropped, so the list
					// holds only sensors that can be shown.
					if (TextUtils.isEmpty(sensor.name) || TextUtils.isEmpty(sensor.value)) {
						continue;
					}
					targetSpec.sensors.add(sensor);
				}
			}
			return targetSpec;
		} else {
			return null;
		}
	}

	/**
	 * Totals come from the "total" object and the events from "actions". If "total" exists but is
	 * not an object, the report still returns with its totals unset.
	 */
	private QuickReport parseQuickReport(JSONObject json, long targetId, TimeRange timeRange) {

		if (json.has("total")) {
			QuickReport quickReport = new QuickReport(targetId, timeRange);
			// Durations are stored as received, while event start stamps are multiplied by 1000
			// below.
			JSONObject jsonObject = json.optJSONObject("total");
			if (jsonObject != null) {
				quickReport.distance = jsonObject.optDouble("distance", 0);
				quickReport.movingDuration = jsonObject.optLong("moveTime", 0);
				quickReport.parkingDuration = jsonObject.optLong("parkingTime", 0);
				quickReport.fuelConsumption = jsonObject.optDouble("fuel", 0);
				quickReport.fuelCharge = jsonObject.optDouble("refielings", 0);
				quickReport.fuelDischarge = jsonObject.optDouble("drains", 0);
			}
			JSONArray eventsJsonArray = json.optJSONArray("actions");
			JSONObject eventJsonObject;
			if (eventsJsonArray != null) {
				for (int i = 0; i < eventsJsonArray.length(); i++) {
					eventJsonObject = eventsJsonArray.optJSONObject(i);
					if (eventJsonObject == null) {
						continue;
					}
					QuickReport.Event event = new QuickReport.Event();
					event.name = eventJsonObject.optString("actionName", "");
					// The type is found by matching English or Russian words, checked in this
					// order: driving, parking, refuelling, drain. "Parking / Drain" becomes
					// TYPE_PARKING, and a name matching none of them leaves the type as the event
					// object set it.
					if (event.name.contains("Driving") || event.name.contains("Движение")) {
						event.type = QuickReport.Event.TYPE_MOVING;
					} else if (event.name.contains("Parking") || event.name.contains("Стоянка")) {
						event.type = QuickReport.Event.TYPE_PARKING;
					} else if (event.name.contains("Refueling") || event.name.contains("Заправка")) {
						event.type = QuickReport.Event.TYPE_CHARGE;
					} else if (event.name.contains("Drain") || event.name.contains("Слив")) {
						event.type = QuickReport.Event.TYPE_DISCHARGE;
					}
					// The event start goes from seconds to milliseconds; duration below is kept in
					// the server's units.
					event.timestamp = eventJsonObject.optLong("startStamp", 0) * 1000;
					event.distance = eventJsonObject.optDouble("distance", 0);
					event.duration = eventJsonObject.optLong("duration", 0);
					event.fuelConsumption = eventJsonObject.optDouble("fuel", 0);
					event.address = eventJsonObject.optString("address", "");
					event.fuelVolume = eventJsonObject.optDouble("actionDoubleValue", 0);
					quickReport.events.add(event);
				}
			}
			return quickReport;
		} else {
			return null;
		}
	}

	/**
	 * Builds a track only if "track" is a JSON object. Points come from inside it, but stops are
	 * read from the top level of the reply.
	 */
	private Track parseTrack(JSONObject json, long targetId, TimeRange timeRange) {

		JSONObject trackJsonObject = json.optJSONObject("track");
		if (trackJsonObject != null) {
			Track track = new Track(targetId, timeRange);
			JSONArray pointsJsonArray = trackJsonObject.optJSONArray("coords");

			JSONObject jsonObject;
			if (pointsJsonArray != null) {
				for (int i = 0; i < pointsJsonArray.length(); i++) {
					jsonObject = pointsJsonArray.optJSONObject(i);
					if (jsonObject == null) {
						continue;
					}
					Track.Point point = new Track.Point();
					// Missing point coordinates default to 0, not Position.NONE as in the target
					// parsers.
					point.position.latitude = jsonObject.optDouble("lat", 0);
					point.position.longitude = jsonObject.optDouble("lon", 0);
					point.alertLevel = parseAlertLevel(jsonObject.optInt("st", 0));
					point.distance = jsonObject.optDouble("dst", 0);
					point.rotation = jsonObject.optDouble("dir", 0);
					point.timestamp = jsonObject.optLong("dtStamp", 0) * 1000;
					track.points.add(point);
				}
			}
			// Parkings are read from the reply itself, not from trackJsonObject, so both arrays
			// must sit where this code reads them.
			JSONArray parkingsJsonArray = json.optJSONArray("stops");
			if (parkingsJsonArray != null) {
				for (int i = 0; i < parkingsJsonArray.length(); i++) {
					jsonObject = parkingsJsonArray.optJSONObject(i);
					if (jsonObject == null) {
						continue;
					}
					Track.Parking parking = new Track.Parking();
					parking.position.latitude = jsonObject.optDouble("lat", 0);
					parking.position.longitude = jsonObject.optDouble("lon", 0);
					// The parking start arrives in seconds and is stored in milliseconds, as point
					// times are. The duration is stored as received.
					parking.startTimestamp = jsonObject.optLong("dtStamp", 0) * 1000;
					parking.duration = jsonObject.optLong("duration", 0);
					track.parkings.add(parking);
				}
			}
			return track;
		} else {
			return null;
		}
	}

	/**
	 * Needs an "alarm" object and a "track" key; either missing gives null.
	 */
	private AlertAndTrack parseAlertAndTrack(JSONObject json) {

		JSONObject alertJsonObject = json.optJSONObject("alarm");
		if (alertJsonObject != null && json.has("track")) {
			AlertAndTrack alertAndTrack = new AlertAndTrack();
			alertAndTrack.alert = parseAlert(alertJsonObject);
			// The track reuses the alert's own target and time range. It can still be null if
			// "track" exists but is not an object.
			alertAndTrack.track = parseTrack(json, alertAndTrack.alert.targetId, alertAndTrack.alert.timeRange);
			return alertAndTrack;
		} else {
			return null;
		}
	}

	/**
	 * Full geofences with type, size, colour and a point list; entries that are not objects are
	 * skipped.
	 */
	private List<GeoFancy> parseGeoFancies(JSONObject json) {

		if (json.has("zones")) {
			List<GeoFancy> geoFancies = new ArrayList<>();
			JSONArray jsonArray = json.optJSONArray("zones");
			JSONObject jsonObject;
			JSONArray pointsJsonArray;
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.optJSONObject(i);
					if (jsonObject == null) {
						continue;
					}
					GeoFancy geoFancy = new GeoFancy();
					// A missing type reads as -1, and note the capitalised "Id" and "Name" keys
					// used for geofences.
					geoFancy.type = jsonObject.optInt("type", -1);
					geoFancy.id = jsonObject.optLong("Id", 0);
					geoFancy.name = jsonObject.optString("Name", "");
					geoFancy.size = jsonObject.optInt("radius", 0);
					// A missing colour falls back to "#000000", opaque black.
					geoFancy.color = Color.parseColor(jsonObject.optString("color", "#000000"));
					pointsJsonArray = jsonObject.optJSONArray("points");
					if (pointsJsonArray != null) {
						for (int j = 0; j < pointsJsonArray.length(); j++) {
							JSONObject pointJsonObject = pointsJsonArray.optJSONObject(j);
							if (pointJsonObject == null) {
								continue;
							}
							Position position = new Position();
							position.latitude = pointJsonObject.optDouble("lat", 0);
							position.longitude = pointJsonObject.optDouble("lon", 0);
							geoFancy.points.add(position);
						}
					}
					geoFancies.add(geoFancy);
				}
			}
			return geoFancies;
		} else {
			return null;
		}
	}

	/**
	 * Wraps the parsed alerts with the target id and the range that the caller requested.
	 */
	private Alert.List parseAlertsList(JSONObject json, long targetId, TimeRange timeRange) {

		List<Alert> alerts = parseAlerts(json);
		if (alerts != null) {
			Alert.List alertsList = new Alert.List(targetId, timeRange);
			alertsList.alerts = alerts;
			return alertsList;
		} else {
			return null;
		}
	}

	/**
	 * A present but non-array "alarms" value gives an empty list, not null.
	 */
	private List<Alert> parseAlerts(JSONObject json) {

		if (json.has("alarms")) {
			JSONArray alertsJsonArray = json.optJSONArray("alarms");
			List<Alert> alerts = new ArrayList<>();
			JSONObject jsonObject;
			Alert alert;
			if (alertsJsonArray != null) {
				for (int i = 0; i < alertsJsonArray.length(); i++) {
					// A null entry comes back from parseAlert as null and is skipped, so the list
					// holds only parsed alerts.
					jsonObject = alertsJsonArray.optJSONObject(i);
					alert = parseAlert(jsonObject);
					if (alert != null) {
						alerts.add(alert);
					}
				}
			}
			return alerts;
		} else {
			return null;
		}
	}

	/**
	 * Returns null for a null object, which lets the list parsers drop non-object entries.
	 */
	private Alert parseAlert(JSONObject json) {

		if (json != null) {
			Alert alert = new Alert();
			alert.id = json.optLong("id", 0);
			alert.text = json.optString("text", "");
			alert.level = parseAlertLevel(json.optInt("prior", 0));
			// Start and end arrive in seconds and are stored in milliseconds on the alert's own
			// time range.
			alert.timeRange.startTimestamp = json.optLong("atimeStamp", 0) * 1000;
			alert.timeRange.endTimestamp = json.optLong("ztimeStamp", 0) * 1000;
			alert.targetId = json.optLong("oid", 0);
			alert.sensorIcon = json.optString("iconName", "");
			alert.sensorName = json.optString("sensName", "");
			return alert;
		} else {
			return null;
		}
	}

	/**
	 * Same shape as parseAlerts: an empty list when "news" exists but is not an array.
	 */
	private List<NewsItem> parseNews(JSONObject json) {

		if (json.has("news")) {
			JSONArray jsonArray = json.optJSONArray("news");
			List<NewsItem> dataList = new ArrayList<>();
			JSONObject jsonObject;
			NewsItem newsItem;
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.optJSONObject(i);
					newsItem = parseNewsItem(jsonObject);
					if (newsItem != null) {
						dataList.add(newsItem);
					}
				}
			}
			return dataList;
		} else {
			return null;
		}
	}

	/**
	 * The news timestamp goes from seconds to milliseconds; missing text fields become empty
	 * strings.
	 */
	private NewsItem parseNewsItem(JSONObject json) {

		if (json != null) {
			NewsItem newsItem = new NewsItem();
			newsItem.id = json.optLong("id", 0);
			newsItem.title = json.optString("title", "");
			newsItem.text = json.optString("text", "");
			newsItem.timestamp = json.optLong("timestamp", 0) * 1000;
			return newsItem;
		} else {
			return null;
		}
	}

	/**
	 * Groups keep server order; nulls from parseReportsTreeGroup are dropped.
	 */
	private Report.Tree parseReportsTree(JSONObject json) {

		if (json.has("groups")) {
			Report.Tree tree = new Report.Tree();
			JSONArray jsonArray = json.optJSONArray("groups");
			JSONObject jsonObject;
			Report.Tree.Group group;
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.optJSONObject(i);
					// The array index is passed as the group id, so ids follow server order and
					// can have gaps: [object, null, object] gives ids 0 and 2.
					group = parseReportsTreeGroup(jsonObject, i);
					if (group != null) {
						tree.groups.add(group);
					}
				}
			}
			return tree;
		} else {
			return null;
		}
	}

	/**
	 * Builds one report group and its reports; each report is tagged with the group's index-based
	 * id.
	 */
	private Report.Tree.Group parseReportsTreeGroup(JSONObject json, int id) {

		if (json != null) {
			Report.Tree.Group group = new Report.Tree.Group();
			group.id = id;
			group.name = json.optString("name", "");
			JSONArray jsonArray = json.optJSONArray("reports");
			JSONObject jsonObject;
			Report report;
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.optJSONObject(i);
					report = parseReportsTreeReport(jsonObject);
					if (report != null) {
						// The report gets its group id here, since the report JSON itself carries
						// none.
						report.groupId = group.id;
						group.reports.add(report);
					}
				}
			}
			return group;
		} else {
			return null;
		}
	}

	/**
	 * A report template: the names of the trees it needs and its setting options, parsed
	 * recursively.
	 */
	private Report parseReportsTreeReport(JSONObject json) {

		if (json != null) {
			Report report = new Report();
			report.id = json.optString("id", "");
			report.name = json.optString("name", "");
			JSONArray jsonArray = json.optJSONArray("trees");
			String tree;
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					tree = jsonArray.optString(i);
					if (tree != null) {
						report.trees.add(tree);
					}
				}
			}
			jsonArray = json.optJSONArray("settings");
			JSONObject jsonObject;
			Report.Option option;
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.optJSONObject(i);
					option = parseReportOption(jsonObject);
					if (option != null) {
						report.options.add(option);
					}
				}
			}
			return report;
		} else {
			return null;
		}
	}

	/**
	 * Parses one setting option and, through "childs", its nested options to any depth.
	 */
	private Report.Option parseReportOption(JSONObject json) {

		if (json != null) {
			Report.Option option = new Report.Option();
			option.id = json.optString("id", "");
			option.name = json.optString("name", "");
			option.type = json.optString("type", "");

			// одно и то же поле "value" читается под каждый возможный тип параметра
			option.booleanValue = json.optBoolean("value", false);
			option.intValue = json.optInt("value", 0);
			option.intMax = json.optInt("max", 0);
			option.intMin = json.optInt("min", 0);
			// For "value": 3.7, doubleValue is 3.7, intValue truncates to 3, idValue is "3.7", and
			// booleanValue stays false; the option's type decides which field is used.
			option.doubleValue = json.optDouble("value", 0);
			option.doubleMax = json.optDouble("max", 0);
			option.doubleMin = json.optDouble("min", 0);
			option.digits = json.optInt("digits", 0);
			option.idValue = json.optString("value", "");

			JSONArray jsonArray = json.optJSONArray("valueslist");
			JSONObject jsonObject;
			Report.Option.ValueVariant valueVariant;
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.optJSONObject(i);
					if (jsonObject != null) {
						valueVariant = new Report.Option.ValueVariant();
						valueVariant.id = jsonObject.optString("id");
						valueVariant.name = jsonObject.optString("name");
						option.valueVariants.add(valueVariant);
					}
				}
			}
			// Children are parsed by the same method, so option trees nest to any depth; null
			// children are skipped.
			jsonArray = json.optJSONArray("childs");
			JSONObject childJsonObject;
			Report.Option childOption;
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					childJsonObject = jsonArray.optJSONObject(i);
					childOption = parseReportOption(childJsonObject);
					if (childOption != null) {
						option.childOptions.add(childOption);
					}
				}
			}
			return option;
		} else {
			return null;
		}
	}

	/**
	 * Report event kinds: id and name only, with non-object entries skipped.
	 */
	private List<Report.Event> parseReportEvents(JSONObject json) {

		if (json.has("events")) {
			List<Report.Event> reportEvents = new ArrayList<>();
			JSONArray jsonArray = json.optJSONArray("events");
			JSONObject jsonObject;
			Report.Event reportEvent;
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.optJSONObject(i);
					reportEvent = parseReportEvent(jsonObject);
					if (reportEvent != null) {
						reportEvents.add(reportEvent);
					}
				}
			}
			return reportEvents;
		} else {
			return null;
		}
	}

	private Report.Event parseReportEvent(JSONObject json) {

		if (json != null) {
			Report.Event reportEvent = new Report.Event();
			reportEvent.id = json.optLong("id", 0);
			reportEvent.name = json.optString("name", "");
			return reportEvent;
		} else {
			return null;
		}
	}

	/**
	 * Same pattern as parseReportEvents, for drivers.
	 */
	private List<Driver> parseDrivers(JSONObject json) {

		if (json.has("drivers")) {
			List<Driver> drivers = new ArrayList<>();
			JSONArray jsonArray = json.optJSONArray("drivers");
			JSONObject jsonObject;
			Driver driver;
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.optJSONObject(i);
					driver = parseDriver(jsonObject);
					if (driver != null) {
						drivers.add(driver);
					}
				}
			}
			return drivers;
		} else {
			return null;
		}
	}

	private Driver parseDriver(JSONObject json) {

		if (json != null) {
			Driver driver = new Driver();
			driver.id = json.optLong("id", 0);
			driver.name = json.optString("name", "");
			return driver;
		} else {
			return null;
		}
	}

	/**
	 * Geofence counterpart of parseTargetsTree: it reads the flat geofence and group lists, then
	 * fills paths and counts from root id 0.
	 */
	private GeoFancyLight.Tree parseGeoFanciesTree(JSONObject json) {

		if (json.has("groups") || json.has("zones")) {
			GeoFancyLight.Tree tree = new GeoFancyLight.Tree();
			JSONArray jsonArray = json.optJSONArray("zones");
			JSONObject jsonObject;
			GeoFancyLight geoFancy;
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.optJSONObject(i);
					if (jsonObject == null) {
						continue;
					}
					geoFancy = new GeoFancyLight();
					geoFancy.id = jsonObject.optLong("Id", 0);
					geoFancy.groupId = jsonObject.optLong("GroupId", 0);
					geoFancy.name = jsonObject.optString("Name", "");
					tree.geoFancies.add(geoFancy);
				}
			}
			JSONArray groupsJsonArray = json.optJSONArray("groups");
			if (groupsJsonArray != null) {
				for (int i = 0; i < groupsJsonArray.length(); i++) {
					jsonObject = groupsJsonArray.optJSONObject(i);
					if (jsonObject == null) {
						continue;
					}
					GeoFancyLight.Tree.Group group = new GeoFancyLight.Tree.Group();
					group.parentGroupId = jsonObject.optLong("parentGroupId", 0);
					group.id = jsonObject.optLong("id", 0);
					group.name = jsonObject.optString("name", "");
					tree.groups.add(group);
				}
			}
			// The totals returned for the root are not kept; only the per-group fields and the
			// geofence paths matter.
			fillGeoFanciesTreeCachedValues(tree, 0, "");
			return tree;
		} else {
			return null;
		}
	}

	/**
	 * Same walk as fillTargetsTreeCachedValues. It returns {direct subgroups, geofences in the
	 * subtree}, adds them onto each group, and sets each geofence's path to its group's
	 * childesPath.
	 */
	private int[] fillGeoFanciesTreeCachedValues(GeoFancyLight.Tree geoFanciesTree, long groupIdToFill, String pathToGroupIdToFill) {

		int groupsCount = 0;
		int geoFanciesCount = 0;
		for (GeoFancyLight.Tree.Group group : geoFanciesTree.groups) {
			if (groupIdToFill == group.parentGroupId) {
				group.path = pathToGroupIdToFill;
				group.childesPath = group.path + (!TextUtils.isEmpty(group.path) ? " › " : "") + group.name;
				int[] cachedValues = fillGeoFanciesTreeCachedValues(geoFanciesTree, group.id, group.childesPath);
				group.groupsCount += cachedValues[0];
				group.geoFanciesCount += cachedValues[1];
				for (GeoFancyLight geoFancyLight : geoFanciesTree.geoFancies) {
					if (geoFancyLight.groupId == group.id) {
						geoFancyLight.path = group.childesPath;
						group.geoFanciesCount++;
					}
				}
				groupsCount++;
				geoFanciesCount += group.geoFanciesCount;
			}
		}
		return new int[]{groupsCount, geoFanciesCount};
	}

	/**
	 * Joins the raw address and the link text. With address "A" and link "/r/1" the result is
	 * "A/r/1", and with no link it is just "A".
	 */
	private String parseReportLink(JSONObject json, String apiAddress) {

		return apiAddress + json.optString("link", "");
	}

	/**
	 * Decodes the move code digit by digit. 211 gives has data, no GPS (hundreds digit 2), online
	 * (tens digit 1) and moving (units digit 1). 300 means no data, and 666 and 667 mean blocked.
	 */
	private Target.Status parseTargetStatus(int value) {

		Target.Status status = new Target.Status();
		status.hasData = value != 300;
		// Integer division, so 100 to 299 is split into no GPS for 2xx and GPS for 1xx; codes 666
		// and 667 read as neither online nor moving.
		status.isNoGps = value / 100 == 2;
		status.isOnline = (value % 100) / 10 == 1;
		status.isMoving = value % 10 == 1;
		status.isBlockedPayment = value == 666;
		status.isBlockedPerson = value == 667;
		status.isNotBlocked = !status.isBlockedPayment && !status.isBlockedPerson;
		return status;
	}

	/**
	 * Non-object entries are skipped; each object goes through jsonToCommand, which always builds
	 * a command.
	 */
	private List<Command> parseCommands(JSONObject json) {

		if (json.has("commands")) {
			List<Command> commands = new ArrayList<>();
			JSONArray jsonArray = json.optJSONArray("commands");
			JSONObject jsonObject;
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.optJSONObject(i);
					if (jsonObject == null) {
						continue;
					}
					commands.add(jsonToCommand(jsonObject));
				}
			}
			return commands;
		} else {
			return null;
		}
	}

	/**
	 * Null unless "command" is a JSON object.
	 */
	private Command parseCommand(JSONObject json) {

		if (json.has("command")) {
			JSONObject jsonObject = json.optJSONObject("command");
			if (jsonObject != null) {
				return jsonToCommand(jsonObject);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Shared by the list and single-command parsers, so both read the same field layout.
	 */
	private Command jsonToCommand(JSONObject json) {

		Command command = new Command();
		command.id = json.optLong("id");
		// Only the exact text "incoming" marks an input command; any other or missing direction
		// counts as output.
		command.isInput = json.optString("direction").equals("incoming");
		command.creationTimestamp = json.optLong("createDateTimeStamp", 0) * 1000;
		command.operationTimestamp = json.optLong("operationDateTimeStamp", 0) * 1000;
		command.isGprsChannel = json.optInt("channel") == 2;
		command.text = json.optString("text");
		return command;
	}

	private List<CommandTemplate> parseCommandTemplates(JSONObject json) {

		if (json.has("templates")) {
			List<CommandTemplate> commandTemplates = new ArrayList<>();
			JSONArray jsonArray = json.optJSONArray("templates");
			JSONObject jsonObject;
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.optJSONObject(i);
					if (jsonObject == null) {
						continue;
					}
					CommandTemplate commandTemplate = new CommandTemplate();
					commandTemplate.name = jsonObject.optString("name");
					commandTemplate.text = jsonObject.optString("text");
					commandTemplates.add(commandTemplate);
				}
			}
			return commandTemplates;
		} else {
			return null;
		}
	}

	/**
	 * Values from LEVEL_CRITICAL to LEVEL_NORMAL pass through unchanged, which relies on critical
	 * being the lowest number and normal the highest.
	 */
	private int parseAlertLevel(int value) {

		int alertLevel;
		if (Alert.LEVEL_CRITICAL <= value && value <= Alert.LEVEL_NORMAL) {
			alertLevel = value;
		} else {
			alertLevel = Alert.LEVEL_NORMAL; // любое неизвестное значение - уровень 5
		}
		return alertLevel;
	}

	/**
	 * Only icon codes 2, 4 and 5 have their own types; every other code, including the default 0,
	 * becomes TYPE_CAR.
	 */
	private int parseTargetType(int value) {

		int type;
		switch (value) {
			case 2:
				type = Target.TYPE_ARROW;
				break;
			case 4:
				type = Target.TYPE_TRACTOR;
				break;
			case 5:
				type = Target.TYPE_TRUCK;
				break;
			default:
				type = Target.TYPE_CAR;
		}
		return type;
	}

}
