/*
 * Callback invoked with the task list a user selected.
 */
package com.calsato.android;

import com.calsato.android.database.TaskList;

public interface TaskListener {
    void onTaskSelected(TaskList taskList);
}
