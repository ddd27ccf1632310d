/*
 * Declares the Retrofit endpoints for the sync server, covering users, task lists, tasks, sub task
 * lists, sub tasks, subscription, probing, sync completion and error reports. Each method returns
 * a Call that the caller must execute or enqueue before any request is sent. Every call carries a
 * Device-Uuid header, and all calls except createUser and reportError also carry the Authorization
 * token. Create and delete calls send raw entity lists, while update calls wrap their payload in
 * request objects.
 */
package com.calsato.android.auth;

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

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface SyncApi {

    /**
     * Reads the account that belongs to the token.
     */
    @GET("users")
    Call<UserInfo> getUser(
            @Header("Authorization") String token,
            @Header("Device-Uuid") String deviceUuid);

    /**
     * Sends no Authorization header, so the account is identified only by the request body and the
     * device uuid.
     */
    @POST("users")
    Call<UserInfo> createUser(
            @Header("Device-Uuid") String deviceUuid,
            @Body CreateUserRequest request);

    @HTTP(method = "DELETE", path = "users")
    Call<ResponseBody> deleteUser(
            @Header("Authorization") String token,
            @Header("Device-Uuid") String deviceUuid);

    /**
     * Takes a plain list of task lists, and the reply returns the server's copies of the created
     * entries.
     */
    @POST("tasklists")
    Call<TaskListsSyncResponse> createTaskLists(
            @Header("Authorization") String token,
            @Header("Device-Uuid") String deviceUuid,
            @Body List<TaskList> taskLists);

    /**
     * Answers with a delta response instead of echoing the request, so local edits and server
     * changes travel in one round trip.
     */
    @PUT("tasklists")
    Call<TaskListsDeltaResponse> updateTaskLists(
            @Header("Authorization") String token,
            @Header("Device-Uuid") String deviceUuid,
            @Body UpdateTaskListsRequest request);

    @HTTP(method = "DELETE", path = "tasklists", hasBody = true)
    Call<TaskListsSyncResponse> deleteTaskLists(
            @Header("Authorization") String token,
            @Header("Device-Uuid") String deviceUuid,
            @Body List<TaskList> taskLists);

    /**
     * Same shape as createTaskLists, applied to tasks.
     */
    @POST("tasks")
    Call<TasksSyncResponse> createTasks(
            @Header("Authorization") String token,
            @Header("Device-Uuid") String deviceUuid,
            @Body List<Task> task);

    /**
     * Returns a delta of server-side task changes, like updateTaskLists.
     */
    @PUT("tasks")
    Call<TasksDeltaResponse> updateTasks(
            @Header("Authorization") String token,
            @Header("Device-Uuid") String deviceUuid,
            @Body UpdateTasksRequest request);

    /**
     * A DELETE with a body, for the same reason as deleteTaskLists.
     */
    @HTTP(method = "DELETE", path = "tasks", hasBody = true)
    Call<TasksSyncResponse> deleteTasks(
            @Header("Authorization") String token,
            @Header("Device-Uuid") String deviceUuid,
            @Body List<Task> task);

    /**
     * Creates sub task lists from a plain list body.
     */
    @POST("subtasklists")
    Call<SubTaskListsSyncResponse> createSubTaskLists(
            @Header("Authorization") String token,
            @Header("Device-Uuid") String deviceUuid,
            @Body List<SubTaskList> subTaskLists);

    /**
     * Creates sub tasks from a plain list body.
     */
    @POST("subtasks")
    Call<SubTasksSyncResponse> createSubTasks(
            @Header("Authorization") String token,
            @Header("Device-Uuid") String deviceUuid,
            @Body List<SubTask> subTask);

    /**
     * Returns a delta response for sub task lists.
     */
    @PUT("subtasklists")
    Call<SubTaskListsDeltaResponse> updateSubTaskLists(
            @Header("Authorization") String token,
            @Header("Device-Uuid") String deviceUuid,
            @Body UpdateSubTaskListsRequest request);

    /**
     * Returns a delta response for sub tasks, like the other update calls.
     */
    @PUT("subtasks")
    Call<SubTasksDeltaResponse> updateSubTasks(
            @Header("Authorization") String token,
            @Header("Device-Uuid") String deviceUuid,
            @Body UpdateSubTasksRequest request);

    /**
     * A DELETE with a body that carries the sub task lists to remove.
     */
    @HTTP(method = "DELETE", path = "subtasklists", hasBody = true)
    Call<SubTaskListsSyncResponse> deleteSubTaskLists(
            @Header("Authorization") String token,
            @Header("Device-Uuid") String deviceUuid,
            @Body List<SubTaskList> subTaskLists);

    /**
     * A DELETE with a body that carries the sub tasks to remove.
     */
    @HTTP(method = "DELETE", path = "subtasks", hasBody = true)
    Call<SubTasksSyncResponse> deleteSubTasks(
            @Header("Authorization") String token,
            @Header("Device-Uuid") String deviceUuid,
            @Body List<SubTask> subTasks);

    /**
     * The reply body is not used, so the EmptyResponse type only signals whether the call produced
     * a result.
     */
    @POST("subscription")
    Call<EmptyResponse> updateSubscription(
            @Header("Authorization") String token,
            @Header("Device-Uuid") String deviceUuid,
            @Body UpdateSubscriptionRequest request);

    /**
     * Answers with a ServerTime object.
     */
    @GET("probe")
    Call<ServerTime> probe(
            @Header("Authorization") String token,
            @Header("Device-Uuid") String deviceUuid);

    /**
     * Returns the raw ResponseBody without mapping it to a type.
     */
    @POST("sync_complete")
    Call<ResponseBody> syncComplete(
            @Header("Authorization") String token,
            @Header("Device-Uuid") String deviceUuid,
            @Body SyncCompleteRequest request);

    /**
     * Like createUser, this call needs no Authorization header, only the device uuid.
     */
    @POST("error")
    Call<ResponseBody> reportError(
            @Header("Device-Uuid") String deviceUuid,
            @Body ReportErrorRequest request);

}
