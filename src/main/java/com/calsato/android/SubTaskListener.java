/*
 * Callback invoked with the sub task list a user selected.
 */
package com.calsato.android;

import com.calsato.android.database.SubTaskList;

public interface SubTaskListener {

    void onSubTaskSelected(SubTaskList subTaskList);

}
