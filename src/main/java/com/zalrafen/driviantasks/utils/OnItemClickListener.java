package com.zalrafen.driviantasks.utils;

import com.zalrafen.driviantasks.api.task.Task;

/**
 * Called when a task row of a list is tapped.
 */
public interface OnItemClickListener {

    void onItemClick(Task task);
}
