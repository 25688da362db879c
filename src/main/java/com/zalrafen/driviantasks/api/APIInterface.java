/*
 * Declares the REST calls for a Retrofit 1 RestAdapter. Each method pairs an HTTP verb and a path
 * under the adapter's endpoint with a Callback whose type sets what the response body is converted
 * into. Every method returns void, so the call runs asynchronously and its result or RetrofitError
 * reaches the callback. Path segments come from @Path arguments, filters from @Query and
 * @QueryMap, JSON bodies from @Body objects written by the adapter's converter, and uploads from
 * @Multipart parts. Several methods share one path and differ only in body or result type, so one
 * resource can be sent different payload shapes.
 */
package com.zalrafen.driviantasks.api;

import com.zalrafen.driviantasks.api.attachments.Attachment;
import com.zalrafen.driviantasks.api.attachments.AttachmentsListResponse;
import com.zalrafen.driviantasks.api.changeModes.ClockOutRequest;
import com.zalrafen.driviantasks.api.changeModes.RecordingTripRequest;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.expense.Expense;
import com.zalrafen.driviantasks.api.expense.ExpensesListResponse;
import com.zalrafen.driviantasks.api.expense.SalaryListResponse;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseTypesListResponse;
import com.zalrafen.driviantasks.api.forms.Form;
import com.zalrafen.driviantasks.api.forms.FormBody;
import com.zalrafen.driviantasks.api.forms.PostFormBody;
import com.zalrafen.driviantasks.api.location.LocationListResponse;
import com.zalrafen.driviantasks.api.location.LocationTypesListResponse;
import com.zalrafen.driviantasks.api.materials.Material;
import com.zalrafen.driviantasks.api.materials.MaterialListResponse;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.products.PostTaskProductBody;
import com.zalrafen.driviantasks.api.products.ProductListResponse;
import com.zalrafen.driviantasks.api.task.CancelTaskBody;
import com.zalrafen.driviantasks.api.task.CapacitiesListResponse;
import com.zalrafen.driviantasks.api.task.GroupsListResponse;
import com.zalrafen.driviantasks.api.task.PatchTaskUsersBody;
import com.zalrafen.driviantasks.api.task.PostCapacityBody;
import com.zalrafen.driviantasks.api.task.PostSkillBody;
import com.zalrafen.driviantasks.api.task.SkillsListResponse;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskCapacitiesListResponse;
import com.zalrafen.driviantasks.api.task.TaskCapacity;
import com.zalrafen.driviantasks.api.task.TaskListResponse;
import com.zalrafen.driviantasks.api.task.TaskStatus;
import com.zalrafen.driviantasks.api.task.TaskTypesListResponse;
import com.zalrafen.driviantasks.api.task.TaskUser;
import com.zalrafen.driviantasks.api.task.TaskUserBody;
import com.zalrafen.driviantasks.api.user.ModuleResponse;
import com.zalrafen.driviantasks.api.user.PermissionsResponse;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.user.UserListResponse;
import com.zalrafen.driviantasks.api.user.UserMetrics;
import com.zalrafen.driviantasks.api.vehicle.PositionHistory;
import com.zalrafen.driviantasks.api.vehicle.VehicleListResponse;
import com.zalrafen.driviantasks.api.workplan.WorkPlanResponse;
import com.zalrafen.driviantasks.api.workplan.WorkPlanTaskListResponse;
import com.zalrafen.driviantasks.api.workplan.WorkPlanUserListResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

public interface APIInterface {
    // USER
    @GET("/users/me/")
    void getUser(Callback<User> callback);

    /**
     * The id fills the {id} segment, so 42 requests /users/42/permissions/.
     */
    @GET("/users/{id}/permissions/")
    void getPermissions(@retrofit.http.Path("id") long id, Callback<PermissionsResponse> callback);

    @GET("/modules/")
    void getModules(Callback<ModuleResponse> callback);

    /**
     * The boolean becomes the include_previous_tasks query parameter, so true appends
     * ?include_previous_tasks=true to /user_metrics/{id}/.
     */
    @GET("/user_metrics/{id}/")
    void getUserMetrics(@retrofit.http.Path("id") long userId, @Query("include_previous_tasks") boolean includePastTasks, Callback<UserMetrics> callback);

    /**
     * encode = false inserts the path text verbatim, so its slashes stay separators: a relative
     * path of users/7/ requests /users/7/ under the endpoint.
     */
    @GET("/{path}")
    void getUser(@retrofit.http.Path(value = "path", encode = false) String path, Callback<User> callback);

    @PATCH("/users/{id}/")
    void patchUser(@retrofit.http.Path("id") long userId, @Body Map<String, String> user, Callback<User> callback);

    @GET("/users/?can_be_in_team=True&ordering=name")
    void getUsers(@Query("id__neq") String id, @QueryMap Map<String, String> params, Callback<UserListResponse> callback);

    //ORGANIZATION
    @GET("/{path}")
    void getOrganization(@retrofit.http.Path(value = "path", encode = false) String path, Callback<Organization> callback);

    // GROUPS
    @GET("/groups/")
    void getGroups(@QueryMap Map<String, String> params, Callback<GroupsListResponse> callback);

    //LOCATION
    @GET("/locations/")
    void getLocations(@QueryMap Map<String, String> params, Callback<LocationListResponse> callback);

    /**
     * Same PATCH endpoint as patchLocation. The body holds only the map's string entries, so a
     * caller sends just the keys it puts in the map.
     */
    @PATCH("/locations/{id}/")
    void patchTaskLocation(@retrofit.http.Path("id") long locationId, @Body Map<String, String> taskLocation, Callback<Location> callback);

    @PATCH("/locations/{id}/")
    void patchLocation(@retrofit.http.Path("id") long locationId, @Body Map<String, String> location, Callback<Location> callback);

    @POST("/locations/")
    void postLocation(@Body Location location, Callback<Location> callback);

    // TASK
    @GET("/tasks/")
    void getTasks(@QueryMap(encodeValues = false) Map<String, String> params, Callback<TaskListResponse> callback);

    /**
     * The task id is a String here, unlike the long ids elsewhere. Because encodeValues is false,
     * params values go into the URL unencoded and must already be URL-safe.
     */
    @GET("/tasks/{id}/")
    void getTask(@retrofit.http.Path(value = "id") String taskId, @QueryMap(encodeValues = false) Map<String, String> params, Callback<Task> callback);

    /**
     * Object values let one patch mix strings, numbers and nested values. Whether null entries are
     * written depends on which APIService instance the call is made through.
     */
    @PATCH("/tasks/{id}/")
    void patchTask(@retrofit.http.Path("id") long taskId, @Body Map<String, Object> params, Callback<Task> callback);

    /**
     * A raw list body patches several tasks in one request against the collection path, and the
     * reply is parsed as a list of Task.
     */
    @PATCH("/tasks/")
    void patchTask(@Body ArrayList params, Callback<ArrayList<Task>> callback);

    /**
     * Same endpoint as the map-based patchTask, but with a typed body whose exposed fields decide
     * what is sent.
     */
    @PATCH("/tasks/{id}/")
    void patchTaskUsers(@retrofit.http.Path("id") long taskId, @Body PatchTaskUsersBody params, Callback<Task> callback);

    /**
     * Another PATCH on /tasks/{id}/; only the contents of CancelTaskBody distinguish it from the
     * other task patches.
     */
    @PATCH("/tasks/{id}/")
    void cancelTask(@retrofit.http.Path("id") long taskId, @Body CancelTaskBody body, Callback<Task> callback);

    @POST("/tasks/")
    void postTask(@Body Task task, Callback<Task> callback);

    @GET("/tasks/{id}/attachments/")
    void getTaskAttachments(@retrofit.http.Path("id") long taskId, Callback<AttachmentsListResponse> callback);

    @GET("/tasks/{id}/materials/")
    void getTaskMaterials(@retrofit.http.Path("id") long taskId, Callback<MaterialListResponse> callback);

    /**
     * A Callback of Object makes Gson parse the reply into generic maps and lists instead of a
     * model class.
     */
    @POST("/tasks/{taskId}/materials/")
    void postTaskMaterials(@retrofit.http.Path("taskId") long taskId, @Body Material material, Callback<Object> callback);

    /**
     * Both ids fill their own segments, so taskId 5 and materialId 9 patch /tasks/5/materials/9/.
     */
    @PATCH("/tasks/{taskId}/materials/{materialId}/")
    void patchTaskMaterials(@retrofit.http.Path("taskId") long taskId, @retrofit.http.Path("materialId") long materialId, @Body Map<String, String> material, Callback<Object> callback);

    @GET("/tasks/{id}/product-requirements/")
    void getTaskProducts(@retrofit.http.Path("id") long taskId, Callback<ProductListResponse> callback);

    @POST("/tasks/{taskId}/product-requirements/")
    void postTaskProducts(@retrofit.http.Path("taskId") long taskId, @Body PostTaskProductBody product, Callback<Object> callback);

    @PATCH("/tasks/{taskId}/product-requirements/{productId}/")
    void patchTaskProducts(@retrofit.http.Path("taskId") long taskId, @retrofit.http.Path("productId") long productId, @Body PostTaskProductBody product, Callback<Object> callback);

    // TASK EVIDENCES
    @Multipart
    @POST("/evidences/")
    void postEvidence(@Part("task") String taskId, @Part("type") String type, @Part("code") String code, Callback<Evidence> callback);

    /**
     * Multipart overload of the evidence post that also uploads a photo file and a description
     * part alongside task, type and code.
     */
    @Multipart
    @POST("/evidences/")
    void postEvidence(@Part("task") String taskId, @Part("photo") TypedFile file, @Part("type") String type, @Part("description") String description, @Part("code") String code, Callback<Evidence> callback);



    /**
     * Like getUser with a path, this fetches an evidence from a relative path that the caller
     * supplies whole.
     */
    @GET("/{path}")
    void getEvidence(@retrofit.http.Path(value = "path", encode = false) String path, Callback<Evidence> callback);

    /**
     * Deletes by numeric id. The reply is converted to a String for the callback.
     */
    @DELETE("/evidences/{id}/")
    void deleteEvidence(@retrofit.http.Path("id") long id, Callback<String> callback);

    // TASK TYPES
    @GET("/taskstypes/")
    void getTaskTypes(@QueryMap Map<String, String> params, Callback<TaskTypesListResponse> callback);

    // TASK STATUSES
    @POST("/taskstatus/")
    void postTaskStatus(@Body TaskStatus taskStatus, Callback<TaskStatus> callback);

    /**
     * Same endpoint as postTaskStatus but with a JSON array body, so several statuses go in one
     * request and the reply is read as a list.
     */
    @POST("/taskstatus/")
    void postOfflineTaskStatus(@Body List<TaskStatus> params, Callback<List<TaskStatus>> callback);

    //DRIVIAN MOBILE TRIP
    @Multipart
    @POST("/public_trips/")
    void postTrip(@PartMap Map<String, Object> params, @retrofit.http.Part("samples") TypedFile file, Callback<Object> objectCallback);

    // POSITION HISTORY
    @POST("/position_history/")
    void postPositionHistory(@Body PositionHistory positionHistory, Callback<PositionHistory> callback);

    /**
     * Array form of postPositionHistory: a list of positions in one request, answered with a list.
     */
    @POST("/position_history/")
    void postOfflinePositionHistory(@Body List<PositionHistory> positions, Callback<List<PositionHistory>> callback);

    // CLOCK OUT
    @POST("/clock_out/")
    void postClockOut(@Body ClockOutRequest clockOutRequest, Callback<ClockOutRequest> callback);

    // VEHICLES
    @GET("/vehicles/")
    void getVehicles(@QueryMap Map<String, String> params, Callback<VehicleListResponse> callback);

    // VEHICLE EXPENSES
    @GET("/vehicle-expenses/")
    void getExpenses(@QueryMap Map<String, String> params, Callback<ExpensesListResponse> callback);

    // EXPENSE TYPES
    @GET("/expensestype/")
    void getExpenseTypes(@QueryMap Map<String, String> params, Callback<ExpenseTypesListResponse> callback);

    /**
     * Writes use /vehicleexpenses/, while getExpenses and getSalary read from /vehicle-expenses/.
     */
    @POST("/vehicleexpenses/")
    void postVehicleExpense(@Body com.zalrafen.driviantasks.api.vehicle.VehicleExpense vehicleExpense, Callback<com.zalrafen.driviantasks.api.vehicle.VehicleExpense> callback);

    /**
     * Sends a VehicleExpense but parses the reply as an Expense.
     */
    @PATCH("/vehicleexpenses/{id}/")
    void patchExpense(@retrofit.http.Path("id") long id, @Body com.zalrafen.driviantasks.api.vehicle.VehicleExpense vehicleExpense, Callback<Expense> callback);

    @DELETE("/vehicleexpenses/{id}/")
    void deleteExpense(@retrofit.http.Path("id") long id, Callback<String> callback);

    //WORK PLANS
    @GET("/workplans/")
    void getWorkPlan(@QueryMap Map<String, String> params, Callback<WorkPlanResponse> callback);

    /**
     * The me=True query is fixed in the path, so only the work plan id varies per call.
     */
    @GET("/workplans/{id}/workplan_users/?me=True")
    void getWorkPlanUser(@retrofit.http.Path("id") long workPlanId, Callback<WorkPlanUserListResponse> callback);

    /**
     * The fixed query orders entries by index, sets the with_* flags and secondary_user, and asks
     * for up to 3000 entries in one page.
     */
    @GET("/workplans/{workplanId}/workplan_users/{workplanUserId}/workplan_user_tasks/?ordering=index&with_breaks=True&with_pickups=True&with_stops=True&secondary_user=True&page_size=3000")
    void getWorkPlanUserTasks(@retrofit.http.Path("workplanId") long workPlanId, @retrofit.http.Path("workplanUserId") long workPlanUserId, Callback<WorkPlanTaskListResponse> callback);

    // CAPACITIES
    @GET("/capacities/")
    void getCapacities(@QueryMap Map<String, String> params, Callback<CapacitiesListResponse> callback);

    /**
     * Reads the capacities attached to one task, e.g. id 12 requests /tasks/12/capacities/.
     */
    @GET("/tasks/{id}/capacities/")
    void getTaskCapacities(@retrofit.http.Path("id") long taskId, Callback<TaskCapacitiesListResponse> callback);

    @POST("/tasks/{taskId}/capacities/")
    void postTaskCapacity(@retrofit.http.Path("taskId") long taskId, @Body TaskCapacity taskCapacity, Callback<Object> callback);

    /**
     * Overload of postTaskCapacity on the same path. Java picks the overload from the static type
     * of the body argument.
     */
    @POST("/tasks/{taskId}/capacities/")
    void postTaskCapacity(@retrofit.http.Path("taskId") long taskId, @Body PostCapacityBody postCapacityBody, Callback<Object> callback);

    @PATCH("/tasks/{taskId}/capacities/{capacityId}/")
    void patchTaskCapacity(@retrofit.http.Path("taskId") long taskId, @retrofit.http.Path("capacityId") long capacityId, @Body TaskCapacity taskCapacity, Callback<Object> callback);

    // SKILLS
    @GET("/skills/")
    void getSkills(@QueryMap Map<String, String> params, Callback<SkillsListResponse> callback);

    @POST("/tasks/{taskId}/skills/")
    void postTaskSkill(@retrofit.http.Path("taskId") long taskId, @Body PostSkillBody postSkillBody, Callback<Object> callback);

    /**
     * The task user id is passed as a String and fills {id} directly.
     */
    @PATCH("/task_users/{id}/")
    void patchTaskUser(@retrofit.http.Path("id") String id, @Body TaskUserBody params, Callback<TaskUser> callback);

    /**
     * Creates a task user from the same body type that patchTaskUser sends.
     */
    @POST("/task_users/")
    void postTaskUser(@Body TaskUserBody params, Callback<TaskUser> callback);

    @GET("/location-types/")
    void getLocationTypes(@QueryMap Map<String, String> params, Callback<LocationTypesListResponse> callback);

    //ATTACHMENT
    @POST("/task_attachments/")
    @Multipart
    void postAttachment(@PartMap Map<String, Object> attachment, @Part("file") TypedFile file, Callback<Attachment> callback);

    //RECORDING TRIP
    @POST("/recording_trips/")
    void postRecordingTrip(@Body RecordingTripRequest recordingTripRequest, Callback<RecordingTripRequest> callback);

    //PRODUCT
    @GET("/products/")
    void getProducts(@QueryMap Map<String, String> productsParams, Callback<ProductListResponse> callback);

    //MATERIAL
    @GET("/materials/")
    void getMaterials(@QueryMap Map<String, String> materialsParams, Callback<MaterialListResponse> callback);

    //EXPENSES
    @GET("/vehicle-expenses/")
    void getSalary(@QueryMap Map<String, String> params, Callback<SalaryListResponse> callback);

    /**
     * The body and the reply are both read as PostFormBody.
     */
    @POST("/forms/")
    void postForm(@Body PostFormBody postFormBody, Callback<PostFormBody> callback);

    /**
     * The form id is a String. The reply is parsed as a Form, not as the FormBody that was sent.
     */
    @PATCH("/forms/{id}/")
    void patchForm(@retrofit.http.Path("id") String formId, @Body FormBody params, Callback<Form> callback);
}
