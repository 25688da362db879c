/*
 * Stores evidence records for tasks as Sugar ORM rows: both those returned by the server and those
 * captured offline and not yet sent. Offline rows are the ones with no resource uri.
 * uploadEvidences starts one background pass at a time, which posts each offline row of the
 * current user's organization, either as a photo upload or as a code. It then waits on a shared
 * semaphore for every reply. On success the server's copy is saved and the offline row deleted; on
 * failure the row stays for a later pass. Lookups by task, resource uri and local path read the
 * stored rows.
 */
package com.zalrafen.driviantasks.api.evidence;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Unique;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.api.APIInterface;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class Evidence extends SugarRecord {

    /**
     * The server's id arrives under the JSON name id.
     */
    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private String task;

    @Expose
    private String type;

    @Expose
    private String code;

    @Expose
    private String description;

    /**
     * Unique in the table. Offline rows all leave it null, and a SQLite unique column allows
     * several nulls.
     */
    @Expose
    @Unique
    private String resourceUri;

    @Expose
    private String urlAuthorization;

    @Expose
    private String localPath;

    @Expose
    private String organization;

    private static EvidenceOperation evidenceOperation;

    /**
     * Each reply of a pass, success or failure, releases one permit; the pass waits for as many as
     * it sent.
     */
    private static Semaphore sendSemaphore;


    /**
     * Returns null for a null task; otherwise returns an iterator over every row of that task,
     * which may be empty.
     */
    public static Iterator<Evidence> getEvidenceByTask(String task) {
        if(task == null) {
            return null;
        }
        else {
            return Select.from(Evidence.class).where(Condition.prop("task").eq(task)).iterator();
        }
    }

    public static Evidence getEvidenceByResourceURI(String resourceUri) {
        if(resourceUri == null) {
            return null;
        }
        else {
            // Sugar maps the field resourceUri to the column resource_uri, hence the snake-case
            // names in these queries.
            return Select.from(Evidence.class).where(Condition.prop("resource_uri").eq(resourceUri)).first();
        }
    }

    public static Evidence getEvidenceByLocalPath(String localPath) {
        return Select.from(Evidence.class).where(Condition.prop("local_path").eq(localPath)).first();
    }


    public static void uploadEvidences(Context context){

        if(evidenceOperation == null){
            // A pass starts only if none has run or the previous one is no longer running; calls
            // made during a running pass are ignored.
            evidenceOperation = (EvidenceOperation)new EvidenceOperation().execute(context);
        }
        else {
            if(evidenceOperation.getStatus() != AsyncTask.Status.RUNNING){
                evidenceOperation = (EvidenceOperation)new EvidenceOperation().execute(context);
            }
        }
    }

    private static class EvidenceOperation extends AsyncTask<Context, Void, String> {

        @Override
        protected String doInBackground(Context... params) {
            Context context = params[0];
            User currentUser = User.getCurrentUser(context);

            if(currentUser != null){
                Iterator<Evidence> evidenceIterator = getOfflineEvidences(context);
                sendSemaphore = new Semaphore(0);
                int sent = 0;

                while(evidenceIterator.hasNext()){
                    Evidence evidence = evidenceIterator.next();
                    // Types "0" and "1" are sent together with their image file, and any other
                    // type is sent as a code only. Every offline row therefore needs a non-null
                    // type, because it is compared directly.
                    if(evidence.getType().equals("0") || evidence.getType().equals("1")){
                        uploadPhotoEvidence(evidence, context);
                    }
                    else {
                        uploadCodeEvidence(evidence, context);
                    }
                    sent++;
                }
                // The rows stay offline until their replies are handled, so the pass ends only
                // then: a pass started meanwhile would post them again.
                sendSemaphore.acquireUninterruptibly(sent);
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Sends task, type and code without a file. On success the server's reply becomes a stored row
     * and the offline row is removed.
     */
    private static void uploadCodeEvidence(final Evidence evidence, Context context){
        APIInterface apiService = APIService.getInstance(context);
        apiService.postEvidence(evidence.getTask(), evidence.getType(), evidence.getCode(), new Callback<Evidence>() {
             @Override
             public void success(Evidence resEvidence, Response response) {
                 resEvidence.save();
                 evidence.delete();
                 sendSemaphore.release();
             }

             @Override
             public void failure(RetrofitError error) {
                 sendSemaphore.release();
             }
         }
        );
    }

    private static void uploadPhotoEvidence(final Evidence evidence, Context context){

        File file = new File(evidence.getLocalPath());
        TypedFile typedFile = new TypedFile("image/*", file);
        APIInterface apiService = APIService.getInstance(context);
        apiService.postEvidence(evidence.getTask(), typedFile, evidence.getType(), evidence.getDescription(), evidence.getCode(), new Callback<Evidence>() {
            @Override
            public void success(Evidence resEvidence, Response response) {
                // The path is copied onto the server's copy so the saved row still points at the
                // photo on the device.
                resEvidence.setLocalPath(evidence.getLocalPath());
                resEvidence.save();
                evidence.delete();
                sendSemaphore.release();
            }

            @Override
            public void failure(RetrofitError error) {
                sendSemaphore.release();
            }
        });
    }

    /**
     * Needs a current user, which the pass checks first. Selects rows that have a null resource
     * uri and belong to that user's organization.
     */
    private static Iterator<Evidence> getOfflineEvidences(Context context){
        String organization = User.getCurrentUser(context).getOrganization();
        return Select.from(Evidence.class).where(Condition.prop("resource_uri").isNull()).and(Condition.prop("organization").eq(organization)).iterator();
    }

    private String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getUrlAuthorization() {
        return urlAuthorization;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getServerId() {
        return serverId;
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public void setResourceUri(String resourceUri) {
        this.resourceUri = resourceUri;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Offline rows are uploaded only while this matches the current user's organization.
     */
    public void setOrganization(String organization) {
        this.organization = organization;
    }
}
