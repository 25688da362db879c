/*
 * Queues deletions of evidence on the server and replays them. Each row holds an evidence server
 * id and the organization it belongs to. uploadDeleteEvidences starts one background pass at a
 * time, which sends a delete for every row of the current user's organization. A row is removed
 * when the server confirms the delete or answers that the evidence is not found; otherwise it
 * stays for a later pass. The pass returns once all calls are issued, without waiting for their
 * replies.
 */
package com.zalrafen.driviantasks.api.evidence;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIInterface;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;

import java.io.Serializable;
import java.util.Iterator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DeleteEvidence extends SugarRecord implements Serializable {

    @Expose
    private long serverId;
    @Expose
    private String organization;
    private static DeleteEvidenceOperation deleteEvidenceOperation;

    public static void uploadDeleteEvidences(Context context){

        // Starts a pass only when none exists yet or the previous one is no longer running.
        if(deleteEvidenceOperation == null){
            deleteEvidenceOperation = (DeleteEvidenceOperation)new DeleteEvidenceOperation().execute(context);
        }
        else {
            if(deleteEvidenceOperation.getStatus() != AsyncTask.Status.RUNNING){
                deleteEvidenceOperation = (DeleteEvidenceOperation)new DeleteEvidenceOperation().execute(context);
            }
        }
    }

    private static void delete(final Context context, final DeleteEvidence deleteEvidence){

        APIInterface apiService = APIService.getInstance(context);
        apiService.deleteEvidence(deleteEvidence.getServerId(), new Callback<String>() {
            @Override
            public void success(String body, Response response) {
                deleteEvidence.delete();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("Delete evidence", "Failure");

                // With no response, as on a network error, the row is kept so a later pass retries
                // it.
                if(error.getResponse() != null) {
                    String body = Utils.decodeRetrofitBody(error.getResponse().getBody());

                    // A not-found reply means nothing is left on the server to delete, so the
                    // queued row is dropped; any other error body leaves it queued.
                    if(body.contains("Not found")) {
                        Log.e("Not found", "Not found");
                        deleteEvidence.delete();
                    }
                }
            }
        });
    }

    private long getServerId() {
        return serverId;
    }

    public void setServerId(long serverID) {
        serverId = serverID;
    }

    /**
     * A row is sent only while this matches the current user's organization.
     */
    public void setOrganization(String organization) {
        this.organization = organization;
    }

    private static class DeleteEvidenceOperation extends AsyncTask<Context, Void, String> {

        @Override
        protected String doInBackground(Context... params) {
            Context context = params[0];
            User currentUser = User.getCurrentUser(context);

            // Without a user or an organization no pass is made, since the query filters by
            // organization.
            if(currentUser != null && currentUser.getOrganization() != null) {
                String organization = User.getCurrentUser(context).getOrganization();
                Iterator<DeleteEvidence> deleteEvidencesIterator = Select.from(DeleteEvidence.class).where(Condition.prop("organization").eq(organization)).iterator();
                while(deleteEvidencesIterator.hasNext()) {
                    DeleteEvidence deleteEvidence = deleteEvidencesIterator.next();
                    delete(context, deleteEvidence);
                }
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
