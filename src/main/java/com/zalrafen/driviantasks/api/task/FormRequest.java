/*
 * Queues form uploads: each stored row names a task whose form must be sent. uploadFormRequests
 * starts a background pass, unless one is running, that walks every queued row and patches the
 * task's form with its stored items. A row is deleted once the server accepts it, or once its task
 * or form no longer exists. A failed send leaves the row queued for the next pass.
 */
package com.zalrafen.driviantasks.api.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.forms.Form;
import com.zalrafen.driviantasks.api.forms.FormBody;
import com.zalrafen.driviantasks.api.forms.Item;
import com.zalrafen.driviantasks.api.user.User;

import java.io.Serializable;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FormRequest extends SugarRecord implements Serializable {

    /**
     * Last pass started, shared by all calls, so a new pass starts only when none is running.
     */
    private static UploadOperation uploadOperation;

    @Expose
    private int taskId;

    /**
     * No-argument constructor that SugarRecord uses when it rebuilds rows read from the database.
     */
    public FormRequest() {

    }

    public FormRequest(int taskId) {
        this.taskId = taskId;
    }

    /**
     * A null context starts nothing. A running pass is left alone, so a call made during it is
     * dropped rather than queued; a pending or finished pass is replaced.
     */
    public static void uploadFormRequests(Context context) {
        if (context != null) {
            if (FormRequest.uploadOperation == null) {
                FormRequest.uploadOperation = (UploadOperation) new UploadOperation().execute(context);
            } else if (FormRequest.uploadOperation.getStatus() != AsyncTask.Status.RUNNING) {
                FormRequest.uploadOperation = (UploadOperation) new UploadOperation().execute(context);
            }
        }
    }

    private static class UploadOperation extends AsyncTask<Context, Void, String> {

        @Override
        protected String doInBackground(Context... params) {
            Context context = params[0];
            Log.e("Form","Start 1");
            User currentUser = User.getCurrentUser(context);
            // With no logged-in user nothing is sent, and the rows wait for a later pass.
            if (currentUser != null) {
                List<FormRequest> formsRequests = Select.from(FormRequest.class).list();
                for (final FormRequest formRequest : formsRequests) {
                    Task task = Task.getTaskByID(formRequest.taskId);
                    if (task != null) {
                        Form form = task.getForm();
                        if (form != null) {
                            List<Item> items = Select.from(Item.class).where(Condition.prop("task_resource_uri").eq(task.getResourceUri())).list();
                            // The call is asynchronous, so the loop moves on before the server
                            // answers, and the row is deleted later in success. The form's server
                            // id is sent as text.
                            APIService.getInstance(context).patchForm(form.getServerId() + "", new FormBody(items), new Callback<Form>() {
                                @Override
                                public void success(Form form, Response response) {
                                    formRequest.delete();
                                }
                                @Override
                                public void failure(RetrofitError error) {
                                }
                            });
                        } else {
                            // With no form to patch, the request can never succeed, so it is
                            // dropped.
                            formRequest.delete();
                        }
                    } else {
                        formRequest.delete();
                    }
                }
            }
            Log.e("Form","Stop 1");
            return "Executed";
        }

        @Override
        protected void onPostExecute(String s) {
            Log.e("Status",s);
        }
    }
}
