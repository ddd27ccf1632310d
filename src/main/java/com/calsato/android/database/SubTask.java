/*
 * Holds one sub-task row, which ORMLite persists through the annotated fields and Gson maps to its
 * JSON names. Each new instance gets a subTaskId taken from the current wall-clock milliseconds,
 * and setCompleted keeps the completed flag and completedDate in step. The copy constructor and
 * updateValuesFrom move the content fields between instances: the first creates a fresh identity,
 * and the second leaves the receiver's identity untouched. toCsv and getShareContent turn the
 * current state into export and share text.
 */
package com.calsato.android.database;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.jj.wancheng.R;
import com.calsato.android.util.DateUtils2;

import java.util.Date;

public class SubTask {

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Identification assigned once the SubTask is synced; null while unsynced.
	 * */
	@DatabaseField
	private String uuid;

	/**
	 * Pseudo-Unique identification, assigned at the time of SubTask creation.
	 */
	@DatabaseField(columnName = "sub_task_id")
	private long subTaskId;

	@DatabaseField(columnName = "task_id")
	private long taskId;

	@DatabaseField
	private String title;

	@SerializedName("is_deleted")
	@DatabaseField
	private boolean isDeleted;

	@DatabaseField
	private Boolean completed;
	
	@DatabaseField
	private Date completedDate;
	
	@DatabaseField
	private int priority;

	@DatabaseField
	private Date modified;
	@DatabaseField
	private Date created;
	
	/**
	 * Self link, serialized as "self_link".
	 */
	@SerializedName("self_link")
	@DatabaseField
	private String selfLink;

	public SubTask() {
	}

	/**
	 * Constructor for new SubTasks, all SubTasks by default have subTaskId
	 * assigned, uuid is unassigned. The unit of subTaskId is ms since epoch,
	 * so SubTasks created in a row may differ by only 1ms.
	 * 
	 * */
	public SubTask(long taskId) {
		this.created = new Date();
		this.subTaskId = System.currentTimeMillis();
		this.taskId = taskId;
		// Calling setCompleted rather than assigning the field also sets completedDate to null, so
		// the two fields start out consistent.
		setCompleted(false);
		isDeleted = false;
	}

	public SubTask(long taskId, String title, boolean completed) {
		this.created = new Date();
		this.subTaskId = System.currentTimeMillis();
		this.taskId = taskId;
		this.title = title;
		setCompleted(completed);
		isDeleted = false;
	}

	/**
	 * Builds a copy that belongs to another task. It gets a new subTaskId and created time but
	 * keeps the source's modified date, completion state and completedDate. id and uuid stay
	 * unset, so isSynced reports false for the copy.
	 */
	public SubTask(SubTask subTask, long newTaskId) {
		this.taskId = newTaskId;
		this.subTaskId = System.currentTimeMillis();
		this.created = new Date();
		this.modified = subTask.modified;
		this.completed = subTask.completed;
		this.completedDate = subTask.completedDate;
		this.title = subTask.title;
		this.priority = subTask.priority;
		this.isDeleted = subTask.isDeleted;
	}

	public String getCompletedDateString(Context context) {
		return DateUtils2.formatCompleted(context, completedDate);
	}

	public Date getCreated() {
		return created;
	}

	public int getId() {
		return id;
	}

	public Date getModified() {
		return modified;
	}

	public int getPriority() {
		return priority;
	}

	public String getShareContent(Context context) {
		// For example, with an uncompleted sub-task titled "  milk ", the result is the
		// misc_share_uncompleted string, a space, then "milk", because getTitle trims the title.
		return String.format("%s %s", context.getString(this.isComplete()?R.string.misc_share_completed:R.string.misc_share_uncompleted), getTitle());
	}

	public long getSubTaskId() {
		return subTaskId;
	}

	public long getTaskId() {
		return taskId;
	}

	public String getTitle() {
		return title.trim();
	}

	public String getUuid() {
		return uuid;
	}

	public boolean isComplete() {
		return completed;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	/**
	 * A sub-task counts as synced only once setUuid has stored a non-null value.
	 */
	public boolean isSynced() {
		return uuid != null;
	}

	/**
	 * Passing true stamps completedDate with the current time, even if the sub-task was already
	 * complete. Passing false clears completedDate.
	 */
	public void setCompleted(Boolean completed) {
		this.completed = completed;
		if (completed) {
			completedDate = new Date();
		} else {
			completedDate = null;
		}
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String toCsv() {
		// Fields are written in this order: class name, created ms, modified ms, subTaskId,
		// taskId, escaped title, an empty column, completion flag. Each row ends with a newline.
		return SubTask.class.getSimpleName() + "," + getCreated().getTime() + "," + getModified().getTime() + "," + getSubTaskId() + "," + getTaskId() + ","
				+ Task.csvField(getTitle()) + "," + "," + isComplete() + "\n";
	}

	@Override
	public String toString() {
		return String.format("<SubTask Id=%s, subTaskId=%s, taskId=%s, title=%s, uuid=%s, completed=%s, completedDate=%s>", id, subTaskId, taskId, title, uuid, completed,
				completedDate);
	}

	/**
	 * Package-private, so only code in this package refreshes the modified stamp.
	 */
	void updateModified() {
		this.modified = new Date();
	}

	/**
	 * Copies only the content fields: id, uuid, subTaskId, created, modified and selfLink keep the
	 * receiver's values. completedDate is copied as it stands rather than restamped through
	 * setCompleted.
	 */
	public void updateValuesFrom(SubTask subTask) {
		this.taskId = subTask.taskId;
		this.completed = subTask.completed;
		this.completedDate = subTask.completedDate;
		this.title = subTask.title;
		this.priority = subTask.priority;
		this.isDeleted = subTask.isDeleted;
	}
}
