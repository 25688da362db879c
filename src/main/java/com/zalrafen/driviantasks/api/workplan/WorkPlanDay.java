/*
 * Stores one work plan per day in a local Sugar ORM table, keeping its entries as a JSON string.
 * createWorkPlanString and getWorkPlanTasks convert between that string and WorkPlanTask lists
 * using only @Expose fields. The filter, removal and save helpers all work on top of that round
 * trip. saveWorkPlanDay replaces any existing row for the same day, and clearOldWorkPlanInfo
 * prunes days older than a cutoff.
 */
package com.zalrafen.driviantasks.api.workplan;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.task.Task;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WorkPlanDay extends SugarRecord implements Serializable {
    /**
     * Looked up by exact text. clearOldWorkPlanInfo also needs this text to parse as an integer
     * once its dashes are removed.
     */
    @Expose
    private String day;

    /**
     * JSON array of WorkPlanTask entries, as written by createWorkPlanString.
     */
    @Expose
    private String workPlan;

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getWorkPlan() {
        return workPlan;
    }

    public void setWorkPlan(String workPlan) {
        this.workPlan = workPlan;
    }

    /**
     * Returns the first row for that day, or null if there is none.
     */
    public static WorkPlanDay getWorkPlanDay(String day){
        return Select.from(WorkPlanDay.class)
                .where(Condition.prop("day").eq(day)).first();
    }

    public static List<WorkPlanDay> getWorkPlanDays(){
        return Select.from(WorkPlanDay.class).list();
    }

    public static String createWorkPlanString(List<WorkPlanTask> workPlanTasks){
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(workPlanTasks);
    }

    public List<WorkPlanTask> getWorkPlanTasks(){
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        Type listType = new TypeToken<List<WorkPlanTask>>() {}.getType();
        return  gson.fromJson(getWorkPlan(), listType);
    }


    /**
     * Entries without a task always pass. An entry with a task passes only when three flags are
     * set. First, currentOperationalStatus is set for its status (index 0 CLOSED, 1 ASSIGNED, 2
     * IN_PROGRESS, 3 SUSPENDED). Second, currentExecutionStatus is set at 1 if the task is on
     * schedule, or at 0 if not. Third, priorityOption is set at its classification. Example: flags
     * {false,true,false,false} and {false,true}, with priorityOption[2] true, keep an ASSIGNED,
     * on-schedule task of classification 2. Any other status is dropped.
     */
    public List<WorkPlanTask> getFilteredWorkPlanTasks(boolean[] currentOperationalStatus, boolean[] currentExecutionStatus, boolean[] priorityOption){
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        Type listType = new TypeToken<List<WorkPlanTask>>() {}.getType();
        List<WorkPlanTask> workPlanTaskList =  gson.fromJson(getWorkPlan(), listType);
        List<WorkPlanTask> result = new ArrayList<>();
        for (WorkPlanTask workPlanTask: workPlanTaskList) {
            if(workPlanTask.getTask() == null){
                result.add(workPlanTask);
            }
            else if(currentOperationalStatus[0] && workPlanTask.getTask().getCurrentStatus() == Task.CLOSED && currentExecutionStatus[workPlanTask.getTask().isOnSchedule() ? 1 : 0] && priorityOption[workPlanTask.getTask().getClassification()]){
                result.add(workPlanTask);
            }
            else if(currentOperationalStatus[1] && workPlanTask.getTask().getCurrentStatus() == Task.ASSIGNED && currentExecutionStatus[workPlanTask.getTask().isOnSchedule() ? 1 : 0] && priorityOption[workPlanTask.getTask().getClassification()]){
                result.add(workPlanTask);
            }
            else if(currentOperationalStatus[2] && workPlanTask.getTask().getCurrentStatus() == Task.IN_PROGRESS && currentExecutionStatus[workPlanTask.getTask().isOnSchedule() ? 1 : 0] && priorityOption[workPlanTask.getTask().getClassification()]){
                result.add(workPlanTask);
            }
            else if(currentOperationalStatus[3] && workPlanTask.getTask().getCurrentStatus() == Task.SUSPENDED && currentExecutionStatus[workPlanTask.getTask().isOnSchedule() ? 1 : 0] && priorityOption[workPlanTask.getTask().getClassification()]){
                result.add(workPlanTask);
            }

        }

        return result;
    }


    /**
     * Deletes the stored row for the same day first, so the new row takes its place instead of
     * adding a second one.
     */
    public static void saveWorkPlanDay(WorkPlanDay workPlanDay){
        WorkPlanDay oldDay = getWorkPlanDay(workPlanDay.getDay());
        if(oldDay != null){
            oldDay.delete();
        }
        workPlanDay.save();
    }

    /**
     * Removes only the first service entry whose task has server id taskId, then re-serializes and
     * saves the day. A missing day or no match leaves storage untouched.
     */
    public static void removeTaskFromWorkPlan(String day, int taskId){
        WorkPlanDay workPlanDay = WorkPlanDay.getWorkPlanDay(day);
        if(workPlanDay != null){
            List<WorkPlanTask> workPlanTasks = workPlanDay.getWorkPlanTasks();
            for(int i=0; i < workPlanTasks.size(); i+=1){
                WorkPlanTask workPlanTask = workPlanTasks.get(i);
                // Only service entries are checked, and those are expected to carry a task.
                if(workPlanTask.getType().equals(WorkPlanTask.WORKPLAN_TYPE_SERVICE)){
                    if(workPlanTask.getTask().getServerId() == taskId){
                        workPlanTasks.remove(i);
                        workPlanDay.setWorkPlan(WorkPlanDay.createWorkPlanString(workPlanTasks));
                        workPlanDay.save();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Deletes every stored day strictly before today minus days, keeping the cutoff day itself.
     * With days set to 0, only today and later remain.
     */
    public static void clearOldWorkPlanInfo(int days){
        Date cutoffDate = Utils.addDays(new Date(), -days);
        String dateString = Utils.getYYYY_MM_DD(cutoffDate);
        dateString = dateString.replace("-", "");
        // With the dashes removed, the year-month-day text becomes one integer in year, month, day
        // order, so a plain < compares dates.
        int yearMonthDay = Integer.parseInt(dateString);

        List<WorkPlanDay> allWorkPlanDays = WorkPlanDay.getWorkPlanDays();
        for (WorkPlanDay workPlanDay: allWorkPlanDays) {
            String dayString = workPlanDay.getDay();
            dayString = dayString.replace("-", "");
            // Day text that isn't numeric after removing dashes throws here and stops the loop.
            if(Integer.parseInt(dayString) < yearMonthDay){
                workPlanDay.delete();
            }
        }
    }
}
