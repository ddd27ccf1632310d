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

import i.c.c.f;
import i.c.c.g_2;

import java.io.IOException;
import java.util.List;

import n.l0.a;

import p.t;
import p.u;

// client for the app server sync api
public class AppServerClient {

    private String baseUrl = "https://sync.example/api/v1/";

    /**
     * The device UUID is read once, when the client is built, and sent with every call. A client
     * created before the UUID changes keeps sending the old value.
     */
    private String token;
    private SyncApi client;

    public AppServerClient(Context context) {
        token = AppPreferences.getDeviceUuid(context);
    }

    /**
     * The service is built on first use and then reused for the rest of this client's life. Each
     * sync class creates its own AppServerClient per run, so each run builds a fresh service.
     */
    private SyncApi getService() {
        if (client == null) {
            n.c0.a httpClient = new n.c0.a();
            a logging = new a();
            logging.d(a.a_2.BODY);
            g_2 gsonBuilder = new g_2();
            // Date fields are written and read with a numeric zone offset, such as +0100, because
            // the pattern ends in Z.
            gsonBuilder.d("yyyy-MM-dd'T'HH:mm:ssZ");
            gsonBuilder.c();
            f gson = gsonBuilder.b();
            u.b builder =
                    new u.b();
            builder.b(baseUrl);
            builder.a(p.z.a.a.f(gson));
            builder.f(httpClient.a());
            u retrofit = builder.d();
            client = retrofit.b(SyncApi.class);
        }
        return client;
    }

    /**
     * Every call below follows the same contract. It returns a() only when response.d() holds.
     * Otherwise it returns null, and also returns null after logging an IOException or the JSON
     * error. Callers cannot tell a rejected response from a network failure, so they must
     * null-check.
     */
    ServerTime probeServer(String value) {
        try {
            t<ServerTime> response = getService().probeServer(value, token).i();
            if (response.d()) {
                return response.a();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("probeServer: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("probeServer json error: %s", e.getMessage())); }
        return null;
    }

    UserInfo createUser(String googleUserId) {
        try {
            t<UserInfo> response = getService().createUser(token, new CreateUserRequest(googleUserId)).i();
            if (response.d()) {
                return response.a();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("createUser: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("createUser json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * The user id goes in before the token here, as in getUser. createUser instead puts the id in
     * the request body.
     */
    n.h0 deleteUser(String googleUserId) {
        try {
            t<n.h0> response = getService().deleteUser(googleUserId, token).i();
            if (response.d()) {
                return response.a();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("deleteUser: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("deleteUser json error: %s", e.getMessage())); }
        return null;
    }

    UserInfo getUser(String googleUserId) {
        try {
            t<UserInfo> response = getService().getUser(googleUserId, token).i();
            if (response.d()) {
                return response.a();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("getUser: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("getUser json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * Unlike the other calls, this takes a() without checking d() first. Errors are still caught
     * and logged, and then null is returned.
     */
    public n.h0 syncComplete(String googleUserId, SyncCompleteRequest request) {
        try {
            return getService().syncComplete(googleUserId, token, request).i().a();
        }
        catch(IOException e) { Log.e("appServerClient", String.format("syncComplete: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("syncComplete json error: %s", e.getMessage())); }
        return null;
    }


    /**
     * Like syncComplete, this skips the d() check. A failed report is only logged, never retried.
     */
    public n.h0 reportError(ReportErrorRequest request) {
        try {
            return getService().reportError(token, request).i().a();
        }
        catch(IOException e) { Log.e("appServerClient", String.format("reportError: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("reportError json error: %s", e.getMessage())); }
        return null;
    }


    /**
     * The purchase token and sku travel in the request body, and the user id and device token as
     * separate arguments.
     */
    EmptyResponse updateSubscription(String googleUserId, String purchaseToken, String sku) {
        try {
            t<EmptyResponse> response = getService().updateSubscription(googleUserId, token, new UpdateSubscriptionRequest(purchaseToken, sku)).i();
            if (response.d()) {
                return response.a();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("updateSubscription: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("updateSubscription json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * An empty list returns null without touching the network. Null therefore means either
     * "nothing to send" or "call failed". A null list throws NullPointerException from size(), and
     * that exception is not caught here. The same holds for every create and delete method below.
     */
    TaskListsSyncResponse createTaskLists(String googleUserId, List<TaskList> taskLists) {
        try {
            if (taskLists.size() > 0) {
                t<TaskListsSyncResponse> response = getService().createTaskLists(googleUserId, token, taskLists).i();
                if (response.d()) {
                    return response.a();
                }
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("createTaskLists: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("createTaskLists json error: %s", e.getMessage())); }
        return null;
    }

    TaskListsSyncResponse deleteTaskLists(String googleUserId, List<TaskList> taskLists) {
        try {
            if (taskLists.size() > 0) {
                t<TaskListsSyncResponse> response = getService().deleteTaskLists(googleUserId, token, taskLists).i();
                if (response.d()) {
                    return response.a();
                }
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("deleteTaskLists: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("deleteTaskLists json error: %s", e.getMessage())); }
        return null;
    }

    /**
     * There is no empty-list guard on the update calls. The request is always sent, so remote
     * changes since sinceTime are fetched even when nothing changed locally.
     */
    TaskListsDeltaResponse updateTaskLists(String googleUserId, List<TaskList> changedTaskLists, double sinceTime) {
        try {
            t<TaskListsDeltaResponse> response = getService().updateTaskLists(googleUserId, token, new UpdateTaskListsRequest(changedTaskLists, sinceTime)).i();
            if (response.d()) {
                return response.a();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("updateTaskLists: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("updateTaskLists json error: %s", e.getMessage())); }
        return null;
    }

    SubTaskListsSyncResponse createSubTaskLists(String googleUserId, List<SubTaskList> subTaskLists) {
        try {
            if (subTaskLists.size() > 0) {
                t<SubTaskListsSyncResponse> response = getService().createSubTaskLists(googleUserId, token, subTaskLists).i();
                if (response.d()) {
                    return response.a();
                }
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("createSubTaskLists: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("createSubTaskLists json error: %s", e.getMessage())); }
        return null;
    }

    SubTaskListsSyncResponse deleteSubTaskLists(String googleUserId, List<SubTaskList> subTaskLists) {
        try {
            if (subTaskLists.size() > 0) {
                t<SubTaskListsSyncResponse> response = getService().deleteSubTaskLists(googleUserId, token, subTaskLists).i();
                if (response.d()) {
                    return response.a();
                }
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("deleteSubTaskLists: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("deleteSubTaskLists json error: %s", e.getMessage())); }
        return null;
    }

    SubTaskListsDeltaResponse updateSubTaskLists(String googleUserId, List<SubTaskList> changedSubTaskLists, double sinceTime) {
        try {
            t<SubTaskListsDeltaResponse> response = getService().updateSubTaskLists(googleUserId, token, new UpdateSubTaskListsRequest(changedSubTaskLists, sinceTime)).i();
            if (response.d()) {
                return response.a();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("updateSubTaskLists: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("updateSubTaskLists json error: %s", e.getMessage())); }
        return null;
    }

    TasksSyncResponse createTasks(String googleUserId, List<Task> tasks) {
        try {
            if (tasks.size() > 0) {
                t<TasksSyncResponse> response = getService().createTasks(googleUserId, token, tasks).i();
                if (response.d()) {
                    return response.a();
                }
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("createTasks: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("createTasks json error: %s", e.getMessage())); }
        return null;
    }

    TasksSyncResponse deleteTasks(String googleUserId, List<Task> tasks) {
        try {
            if (tasks.size() > 0) {
                t<TasksSyncResponse> response = getService().deleteTasks(googleUserId, token, tasks).i();
                if (response.d()) {
                    return response.a();
                }
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("deleteTasks: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("deleteTasks json error: %s", e.getMessage())); }
        return null;
    }

    TasksDeltaResponse updateTasks(String googleUserId, List<Task> changedTasks, double sinceTime) {
        try {
            t<TasksDeltaResponse> response = getService().updateTasks(googleUserId, token, new UpdateTasksRequest(changedTasks, sinceTime)).i();
            if (response.d()) {
                return response.a();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("updateTasks: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("updateTasks json error: %s", e.getMessage())); }
        return null;
    }

    SubTasksSyncResponse createSubTasks(String googleUserId, List<SubTask> subTasks) {
        try {
            if (subTasks.size() > 0) {
                t<SubTasksSyncResponse> response = getService().createSubTasks(googleUserId, token, subTasks).i();
                if (response.d()) {
                    return response.a();
                }
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("createSubTasks: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("createSubTasks json error: %s", e.getMessage())); }
        return null;
    }

    SubTasksSyncResponse deleteSubTasks(String googleUserId, List<SubTask> subTasks) {
        try {
            if (subTasks.size() > 0) {
                t<SubTasksSyncResponse> response = getService().deleteSubTasks(googleUserId, token, subTasks).i();
                if (response.d()) {
                    return response.a();
                }
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("deleteSubTasks: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("deleteSubTasks json error: %s", e.getMessage())); }
        return null;
    }

    SubTasksDeltaResponse updateSubTasks(String googleUserId, List<SubTask> changedSubTasks, double sinceTime) {
        try {
            t<SubTasksDeltaResponse> response = getService().updateSubTasks(googleUserId, token, new UpdateSubTasksRequest(changedSubTasks, sinceTime)).i();
            if (response.d()) {
                return response.a();
            }
        }
        catch(IOException e) { Log.e("appServerClient", String.format("updateSubTasks: %s", e.getMessage())); }
        catch(i.c.c.t e) { Log.e("appServerClient", String.format("updateSubTasks json error: %s", e.getMessage())); }
        return null;
    }

}
