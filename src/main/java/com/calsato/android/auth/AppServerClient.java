/*
 * Wraps each endpoint of the sync server's Retrofit interface in a blocking call that returns the
 * parsed body or null. A client reads the device uuid and server address from preferences when
 * constructed, builds the Retrofit service on its first call and reuses it, and attaches the
 * device uuid to every request. The account calls (probe, create, get and delete user,
 * subscription) and the create, delete and delta calls for task lists, sub task lists, tasks and
 * sub tasks all follow the same execute, check and catch shape. Every call therefore has to run
 * off the main thread, as the syncers and senders in this package do.
 */
package com.calsato.android.auth;

import android.content.Context;
import android.util.Log;

import com.calsato.android.auth.dto.EmptyResponse;
import com.calsato.android.auth.dto.ServerTime;
import com.calsato.android.auth.dto.SubTaskListsDeltaResponse;
import com.calsato.android.auth.dto.SubTaskListsSyncResponse;
import com.calsato.android.auth.dto.SubTasksDeltaResponse;
import com.calsato.android.auth.dto.SubTasksSyncResponse;
import com.calsato.android.auth.dto.TaskListsDeltaResponse;
import com.calsato.android.auth.dto.TaskListsSyncResponse;
import com.calsato.android.auth.dto.TasksDeltaResponse;
import com.calsato.android.auth.dto.TasksSyncResponse;
import com.calsato.android.auth.dto.UserInfo;
import com.calsato.android.database.SubTask;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.Task;
import com.calsato.android.database.TaskList;
import com.calsato.android.sync.requests.CreateUserRequest;
import com.calsato.android.sync.requests.ReportErrorRequest;
import com.calsato.android.sync.requests.SyncCompleteRequest;
import com.calsato.android.sync.requests.UpdateSubTaskListsRequest;
import com.calsato.android.sync.requests.UpdateSubTasksRequest;
import com.calsato.android.sync.requests.UpdateSubscriptionRequest;
import com.calsato.android.sync.requests.UpdateTaskListsRequest;
import com.calsato.android.sync.requests.UpdateTasksRequest;
import com.calsato.android.util.AppPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

// client for the app server sync api
public class AppServerClient {

    /**
     * Root for every endpoint path, and Retrofit requires a base URL that ends in a slash. The
     * constructor may replace it, and whatever value is in force when getService first runs is
     * used for the rest of this instance's life.
     */
    private String baseUrl = "https://sync.example/api/v1/";

    /**
     * Read once per client and sent with every request, including createUser and reportError,
     * which take no auth token.
     */
    private String deviceUuid;
    /**
     * Null until the first call; getService fills it and later calls reuse it.
     */
    private SyncApi service;

    /**
     * Only reads preferences, so constructing a client does no network work; the HTTP stack is
     * built on first use.
     */
    public AppServerClient(Context context) {
        deviceUuid = AppPreferences.getDeviceUuid(context);
        // A setting can point the client at another server, such as a local stand-in.
        baseUrl = AppPreferences.getSyncServerUrl(context, baseUrl);
    }

    /**
     * Combines an OkHttp client with default settings, a Gson converter and the base URL, then
     * caches the generated SyncApi proxy in service so later calls on this instance skip the
     * setup.
     */
    private SyncApi getService() {
        if (service == null) {
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Dates cross the wire with second precision and a numeric zone offset such as +0000,
            // so milliseconds of a Date are dropped when it is written.
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            // Null fields are written as JSON null instead of being left out, so each sent entity
            // carries every field even when unset.
            gsonBuilder.serializeNulls();
            Gson gson = gsonBuilder.create();
            Retrofit.Builder builder =
                    new Retrofit.Builder();
            builder.baseUrl(baseUrl);
            // This Gson converts request bodies, including the database entities sent by the
            // create and delete calls, and parses the response DTOs; a malformed response body
            // surfaces as the JsonSyntaxException each call catches.
            builder.addConverterFactory(GsonConverterFactory.create(gson));
            builder.client(httpClient.build());
            Retrofit retrofit = builder.build();
            service = retrofit.create(SyncApi.class);
        }
        return service;
    }

    /**
     * Every call below follows the same contract. It returns body() only when response.isSuccessful() holds.
     * Otherwise it returns null, and also returns null after logging an IOException or the JSON
     * error. Callers cannot tell a rejected response from a network failure, so they must
     * null-check.
     */
    ServerTime probeServer(String authToken) {
        try {
            // execute() blocks the calling thread until the response arrives, and Android throws
            // on network access from the main thread, so every call here must come from a
            // background thread.
            Response<ServerTime> response = getService().probe(authToken, deviceUuid).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("probeServer: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("probeServer json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * Takes no auth token argument: the id token inside CreateUserRequest and the device uuid are
     * all that is sent, and the UserInfo comes back null on any failure.
     */
    UserInfo createUser(String idToken) {
        try {
            Response<UserInfo> response = getService().createUser(deviceUuid, new CreateUserRequest(idToken)).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("createUser: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("createUser json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * The auth token goes in before the device uuid here, as in getUser. createUser instead puts
     * the id token in the request body.
     */
    ResponseBody deleteUser(String authToken) {
        // The declared type is raw ResponseBody, so Retrofit hands the body back as is and no Gson
        // parsing runs on success.
        try {
            Response<ResponseBody> response = getService().deleteUser(authToken, deviceUuid).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("deleteUser: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("deleteUser json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * The UserInfo type carries the subscriptionValid and subscriptionExpiry fields that
     * SyncManager.onUserInfo checks before it starts a sync.
     */
    UserInfo getUser(String authToken) {
        try {
            Response<UserInfo> response = getService().getUser(authToken, deviceUuid).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("getUser: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("getUser json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * Unlike the other calls, this takes body() without checking isSuccessful() first. Errors are still caught
     * and logged, and then null is returned.
     */
    public ResponseBody syncComplete(String authToken, SyncCompleteRequest request) {
        try {
            // Retrofit leaves body() null for a non-2xx status, so a rejected request also yields
            // null here, just as in the checked calls.
            return getService().syncComplete(authToken, deviceUuid, request).execute().body();
        }
        catch(IOException e) { Log.e("appServerClient", String.format("syncComplete: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("syncComplete json error: %s", e.getMessage())); }
        return null;
    }


    /**
     * Like syncComplete, this skips the isSuccessful() check. A failed report is only logged, never retried.
     */
    public ResponseBody reportError(ReportErrorRequest request) {
        try {
            // Carries only the device uuid and the request, so an error can be reported without an
            // auth token; ReportErrorTask calls this from its background thread.
            return getService().reportError(deviceUuid, request).execute().body();
        }
        catch(IOException e) { Log.e("appServerClient", String.format("reportError: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("reportError json error: %s", e.getMessage())); }
        return null;
    }


    /**
     * The purchase token and sku travel in the request body, and the auth token and device uuid as
     * separate arguments.
     */
    EmptyResponse updateSubscription(String authToken, String purchaseToken, String sku) {
        try {
            // EmptyResponse carries no data, so a non-null return is the only sign that the server
            // accepted the purchase token and sku.
            Response<EmptyResponse> response = getService().updateSubscription(authToken, deviceUuid, new UpdateSubscriptionRequest(purchaseToken, sku)).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("updateSubscription: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("updateSubscription json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * Posts the whole list in one request body. Any batching is up to the caller, as
     * SubTaskListSyncer does for sub task lists in slices of 100.
     */
    TaskListsSyncResponse createTaskLists(String authToken, List<TaskList> taskLists) {
        try {
            // An empty list returns null without any request, which callers cannot tell from a
            // failed call. A null list throws NullPointerException, which is not among the caught
            // exceptions.
            if (taskLists.size() > 0) {
                Response<TaskListsSyncResponse> response = getService().createTaskLists(authToken, deviceUuid, taskLists).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("createTaskLists: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("createTaskLists json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * Sends the full entities rather than only their ids. In the sub task list counterpart, the
     * syncer deletes locally only the entries listed in the returned response.
     */
    TaskListsSyncResponse deleteTaskLists(String authToken, List<TaskList> taskLists) {
        try {
            // Same empty-list short cut as createTaskLists: no request is made and the result is
            // null.
            if (taskLists.size() > 0) {
                Response<TaskListsSyncResponse> response = getService().deleteTaskLists(authToken, deviceUuid, taskLists).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("deleteTaskLists: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("deleteTaskLists json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * Pushes local changes and asks for remote ones in one round trip, since the request pairs the
     * changed lists with sinceTime. In the sub task list counterpart, that value is the lastSynced
     * stored from the previous delta.
     */
    TaskListsDeltaResponse updateTaskLists(String authToken, List<TaskList> changedTaskLists, double sinceTime) {
        try {
            // There is no empty check here, so an empty change list still reaches the server and
            // can return the remote delta; SubTaskListSyncer relies on this when nothing changed
            // locally.
            Response<TaskListsDeltaResponse> response = getService().updateTaskLists(authToken, deviceUuid, new UpdateTaskListsRequest(changedTaskLists, sinceTime)).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("updateTaskLists: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("updateTaskLists json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * SubTaskListSyncer calls this with slices of at most 100 lists and stores the returned lists
     * with repo.updateBulk when the result is non-null.
     */
    SubTaskListsSyncResponse createSubTaskLists(String authToken, List<SubTaskList> subTaskLists) {
        try {
            if (subTaskLists.size() > 0) {
                Response<SubTaskListsSyncResponse> response = getService().createSubTaskLists(authToken, deviceUuid, subTaskLists).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("createSubTaskLists: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("createSubTaskLists json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * SubTaskListSyncer calls this once per slice of at most 100; a null result makes the syncer
     * skip its local delete for that slice and move on to the next one.
     */
    SubTaskListsSyncResponse deleteSubTaskLists(String authToken, List<SubTaskList> subTaskLists) {
        try {
            if (subTaskLists.size() > 0) {
                Response<SubTaskListsSyncResponse> response = getService().deleteSubTaskLists(authToken, deviceUuid, subTaskLists).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("deleteSubTaskLists: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("deleteSubTaskLists json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * The delta call behind SubTaskListSyncer.applyRemoteChanges. Its lastSynced becomes the next
     * sinceTime, and a null result stops the syncer's remaining update batches.
     */
    SubTaskListsDeltaResponse updateSubTaskLists(String authToken, List<SubTaskList> changedSubTaskLists, double sinceTime) {
        try {
            Response<SubTaskListsDeltaResponse> response = getService().updateSubTaskLists(authToken, deviceUuid, new UpdateSubTaskListsRequest(changedSubTaskLists, sinceTime)).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("updateSubTaskLists: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("updateSubTaskLists json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * Task counterpart of createTaskLists, with the same empty-list short cut and error handling;
     * it posts Task entities and returns a TasksSyncResponse.
     */
    TasksSyncResponse createTasks(String authToken, List<Task> tasks) {
        try {
            if (tasks.size() > 0) {
                Response<TasksSyncResponse> response = getService().createTasks(authToken, deviceUuid, tasks).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("createTasks: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("createTasks json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * Returns null both for an empty list and for any failed or rejected request, so a null tells
     * the caller only that no deletion was confirmed.
     */
    TasksSyncResponse deleteTasks(String authToken, List<Task> tasks) {
        try {
            if (tasks.size() > 0) {
                Response<TasksSyncResponse> response = getService().deleteTasks(authToken, deviceUuid, tasks).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("deleteTasks: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("deleteTasks json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * Wraps the changed tasks and sinceTime in UpdateTasksRequest; an empty list is still sent, so
     * remote task changes can be fetched with nothing to push.
     */
    TasksDeltaResponse updateTasks(String authToken, List<Task> changedTasks, double sinceTime) {
        try {
            Response<TasksDeltaResponse> response = getService().updateTasks(authToken, deviceUuid, new UpdateTasksRequest(changedTasks, sinceTime)).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("updateTasks: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("updateTasks json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * Any list size, including more than 100 sub tasks, goes out as a single request body; only a
     * non-empty list reaches the server.
     */
    SubTasksSyncResponse createSubTasks(String authToken, List<SubTask> subTasks) {
        try {
            if (subTasks.size() > 0) {
                Response<SubTasksSyncResponse> response = getService().createSubTasks(authToken, deviceUuid, subTasks).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("createSubTasks: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("createSubTasks json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * Mirrors deleteTasks for sub tasks: null means empty input, a non-2xx status, a network error
     * or an unparsable body.
     */
    SubTasksSyncResponse deleteSubTasks(String authToken, List<SubTask> subTasks) {
        try {
            if (subTasks.size() > 0) {
                Response<SubTasksSyncResponse> response = getService().deleteSubTasks(authToken, deviceUuid, subTasks).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("deleteSubTasks: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("deleteSubTasks json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * Sends UpdateSubTasksRequest even when changedSubTasks is empty, so the server's sub task
     * changes since sinceTime can still come back.
     */
    SubTasksDeltaResponse updateSubTasks(String authToken, List<SubTask> changedSubTasks, double sinceTime) {
        try {
            Response<SubTasksDeltaResponse> response = getService().updateSubTasks(authToken, deviceUuid, new UpdateSubTasksRequest(changedSubTasks, sinceTime)).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("updateSubTasks: %s", e.getMessage())); }
        catch(JsonSyntaxException e) { Log.e("appServerClient", String.format("updateSubTasks json error: %s", e.getMessage())); }
        return null;
    }

}
