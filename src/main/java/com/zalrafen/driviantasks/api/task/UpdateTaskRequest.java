/*
 * Queues task description edits on the device and sends them later as PATCH calls.
 * uploadUpdateTaskRequest starts a background operation unless one is running; that operation
 * loads every queued row, sends each description for its task id, and deletes a row only when its
 * PATCH succeeds, so failed edits stay queued for a later call.
 */
package com.zalrafen.driviantasks.api.task;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.query.Select;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UpdateTaskRequest extends SugarRecord {

    @Expose private int taskId;
    @Expose private String description;

    private static UpdateTaskOperation updateTaskOperation;

    public UpdateTaskRequest() {
    }

    public UpdateTaskRequest(int taskId, String description) {
        this.taskId = taskId;
        this.description = description;
    }

    public static void uploadUpdateTaskRequest(Context context) {
        // A call made while the previous operation is still running starts nothing.
        if (updateTaskOperation == null) {
            updateTaskOperation = (UpdateTaskOperation) new UpdateTaskOperation().execute(context);
        } else if (updateTaskOperation.getStatus() != AsyncTask.Status.RUNNING) {
            updateTaskOperation = (UpdateTaskOperation) new UpdateTaskOperation().execute(context);
        }
    }

    private static class UpdateTaskOperation extends AsyncTask<Context, Void, String> {
        protected String doInBackground(Context... params) {
            Context context = params[0];
            final User currentUser = User.getCurrentUser(context);
            // With no signed-in user nothing is sent and every row stays queued.
            if(currentUser != null){
                // Every row is read, with no filter by organization or user.
                List<UpdateTaskRequest> updateTaskRequests = Select.from(UpdateTaskRequest.class).list();
                for(final UpdateTaskRequest updateTaskRequest : updateTaskRequests) {
                    Map<String,Object> body = new HashMap<>();
                    body.put("description", updateTaskRequest.getDescription());
                    // Asynchronous: the loop does not wait for replies, so the operation can
                    // report Executed before any row is deleted.
                    APIService.getInstance(context).patchTask(updateTaskRequest.getTaskId(), body, new Callback<Task>() {
                        @Override
                        public void success(Task task, Response response) {
                            updateTaskRequest.delete();
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
                }
            }
            return "Executed";
        }

        protected void onPostExecute(String result) {
        }
    }

    private int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    private String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
