/*
 * Holds one sub-task list row for ORMLite, covering its display options, its filter criteria and a
 * weekly reminder schedule. The static factories build a deleted-items list or a filtered list
 * from a parent TaskList, and the other constructors create a new list or copy an existing one.
 * The filter list ids are stored as a JSON string through Gson. The reminder days are stored as an
 * int bitmask and turned into a boolean array by DateUtils2. getNextValidReminder calls
 * getNextAlarm repeatedly to find the first allowed weekday at or after now.
 */
package com.calsato.android.database;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;
import com.calsato.android.util.ColorUtils;
import com.calsato.android.util.DateUtils2;
import com.calsato.android.util.TaskHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SubTaskList {

	static final String TAG = "appSubTaskList";

	/**
	 * Starts from the parent's title, colours and settings, then marks the list as type 2 and
	 * gives it the fixed deleted-items id. isDeletedItemsList therefore reports true on both
	 * counts.
	 */
	public static SubTaskList getDefaultDeletedItemsList(TaskList taskList) {
		SubTaskList result = new SubTaskList(taskList);
		result.setListType(2);
		result.setSortOrder(0);
		result.setSubTaskListId(TaskHelper.DELETED_ITEMS_LIST_ID);
		result.setShowCalendar(false);
		return result;
	}

	/**
	 * subTaskListId remains the timestamp assigned by the constructor. listType 1 makes
	 * isFilteredList true. The due-days, completed, highlight and priority filters are all set to
	 * -1, and overdue items are included.
	 */
	public static SubTaskList getDefaultFilteredList(TaskList parentList) {
		SubTaskList result = new SubTaskList(parentList);
		result.setListType(1);
		result.setSortOrder(7);
		result.setFilterDueDays(-1);
		result.setFilterCompleted(-1);
		result.setFilterHighlight(-1);
		result.setFilterIncludeOverdue(true);
		result.setFilterPriority(-1);
		return result;
	}

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Identification assigned once the list is synced; null while unsynced.
	 * */
	@DatabaseField
	private String uuid;

	/**
	 * Pseudo-Unique identification, assigned at the time of creation.
	 */
	@DatabaseField(columnName = "sub_task_list_id")
	private long subTaskListId;

	@DatabaseField(columnName = "parent_task_list_id")
	private long parentTaskListId;

	@DatabaseField
	private String title;

	/**
	 * Type of list: 0 normal, 1 filtered, 2 deleted items
	 */
	@DatabaseField
	private int listType;

	@DatabaseField
	private Date modified;

	@DatabaseField
	private Date created;

	/**
	 * Nominated sub task list id, -1 when none.
	 */
	@DatabaseField
	private long nominatedSubTaskListId;

	// SubTaskList UI viewing options
	@DatabaseField
	private int color;
	@DatabaseField
	private int colorDark;

	@DatabaseField
	private int sortOrder;

	@DatabaseField
	private int priority;

	@DatabaseField
	private boolean hideCompleted;

	@DatabaseField
	private boolean showCalendar;

	// SubTaskList filtering settings
	@DatabaseField
	private String filterSubTaskLists;
	@DatabaseField
	private int filterPriority;
	@DatabaseField
	private int filterCompleted;
	@DatabaseField
	private int filterHighlight;
	@DatabaseField
	private int filterDueDays;
	@DatabaseField
	private boolean filterIncludeOverdue;

	// Reminder Settings
	@DatabaseField
	private Date reminder;
	@DatabaseField
	private boolean reminderEnabled;
	@DatabaseField
	private int daysOfWeek;

	@SerializedName("is_deleted")
	@DatabaseField
	private boolean isDeleted;
	/**
	 * Self link, serialized as "self_link".
	 */
	@SerializedName("self_link")
	@DatabaseField
	private String selfLink;

	public SubTaskList() {
	}

	/**
	 * Constructor for new SubtaskList
	 * 
	 * */
	public SubTaskList(long parentTaskListId, String title, int color) {
		this.title = title;
		this.created = new Date();
		this.modified = new Date();
		this.subTaskListId = System.currentTimeMillis();
		this.parentTaskListId = parentTaskListId;
		this.color = color;
		// colorDark is derived here only. setColor does not recompute it, so callers that change
		// the colour must also call setColorDark.
		this.colorDark = ColorUtils.darken(color);
		this.hideCompleted = false;
		this.nominatedSubTaskListId = -1L;
		this.listType = 0;
		this.isDeleted = false;
		this.reminder = null;
		this.reminderEnabled = false;
		// 127 is 2^7 - 1, which sets the seven low bits of the mask.
		this.daysOfWeek = 127;
	}

	/**
	 * Constructor to copy from an existing SubTaskList object
	 * 
	 * */
	public SubTaskList(SubTaskList subTaskList) {
		this.title = subTaskList.title;
		this.created = new Date();
		this.modified = new Date();
		this.subTaskListId = System.currentTimeMillis();
		this.parentTaskListId = subTaskList.parentTaskListId;
		this.color = subTaskList.color;
		this.colorDark = subTaskList.colorDark;
		this.sortOrder = subTaskList.sortOrder;
		this.hideCompleted = subTaskList.hideCompleted;
		this.nominatedSubTaskListId = subTaskList.nominatedSubTaskListId;
		this.listType = subTaskList.listType;
		this.filterSubTaskLists = subTaskList.filterSubTaskLists;
		this.filterPriority = subTaskList.filterPriority;
		this.filterCompleted = subTaskList.filterCompleted;
		this.filterHighlight = subTaskList.filterHighlight;
		this.filterDueDays = subTaskList.filterDueDays;
		this.filterIncludeOverdue = subTaskList.filterIncludeOverdue;
		this.showCalendar = subTaskList.showCalendar;
		this.isDeleted = subTaskList.isDeleted;
		this.reminder = subTaskList.reminder;
		this.reminderEnabled = subTaskList.reminderEnabled;
		this.daysOfWeek = subTaskList.daysOfWeek;
	}

	/**
	 * parentTaskListId comes from the parent's taskListId. The title, colours, sort order and list
	 * type are also taken from the parent, while reminder and filter settings start at defaults.
	 */
	public SubTaskList(TaskList parentList) {
		this.title = parentList.getTitle();
		this.created = new Date();
		this.modified = new Date();
		this.parentTaskListId = parentList.getTaskListId();
		this.subTaskListId = System.currentTimeMillis();
		this.color = parentList.getColor();
		this.colorDark = parentList.getColorDark();
		this.sortOrder = parentList.getSortOrder();
		this.priority = 0;
		this.hideCompleted = false;
		this.nominatedSubTaskListId = -1L;
		this.listType = parentList.getListType();
		this.isDeleted = false;
		this.reminder = null;
		this.reminderEnabled = false;
		this.daysOfWeek = 127;
	}

	public int getColor() {
		return this.color;
	}

	public int getColorDark() {
		return this.colorDark;
	}

	public Date getCreated() {
		return created;
	}

	/**
	 * The stored bitmask is decoded through DateUtils2 each time this is called. getNextAlarm
	 * calls it once per loop step.
	 */
	public boolean[] getDaysOfWeek() {
		return DateUtils2.bitmaskToDays(daysOfWeek);
	}

	public int getDaysOfWeekRaw() {
		return daysOfWeek;
	}

	public int getFilterCompleted() {
		return filterCompleted;
	}

	public int getFilterDueDays() {
		return filterDueDays;
	}

	public int getFilterHighlight() {
		return filterHighlight;
	}

	public boolean getFilterIncludeOverdue() {
		return filterIncludeOverdue;
	}

	public int getFilterPriority() {
		return filterPriority;
	}

	/**
	 * Parses the JSON stored by setFilterSubTaskLists. Gson returns null when the stored string is
	 * null.
	 */
	public List<Long> getFilterSubTaskLists() {
		return new Gson().fromJson(this.filterSubTaskLists, new TypeToken<List<Long>>() {
				}.getType());
	}

	/**
	 * @return the filterSubTaskLists
	 */
	public String getFilterSubTaskListsRaw() {
		return filterSubTaskLists;
	}

	public boolean getHideCompleted() {
		return this.hideCompleted;
	}

	/**
	 * Blends the list colour over the given background with alpha 0x5a (90 of 255). If the blend
	 * throws NullPointerException, the plain list colour is returned instead.
	 */
	public int getHighlightColor(int backgroundColor) {
		int result = this.color;
		try {
			result = ColorUtils.blendWithAlpha(backgroundColor, this.color, 0x5a);
		} catch (NullPointerException e) {
		}
		return result;
	}

	public int getId() {
		return id;
	}

	int getListType() {
		return this.listType;
	}

	public Date getModified() {
		return this.modified;
	}

	/**
	 * The clone is used only to read tomorrow's weekday; the passed calendar itself is advanced
	 * and returned. offset is tomorrow's DAY_OF_WEEK minus one, so array index = DAY_OF_WEEK - 1.
	 * Example: c falls on a Wednesday (4), so tomorrow is 5 and offset is 4. If only index 6 is
	 * set, the loop matches at i=2 and c moves 3 days ahead. If no day is set, c is returned
	 * unchanged.
	 */
	public Calendar getNextAlarm(Calendar c) {
		Calendar resultCal = (Calendar) c.clone();
		resultCal.add(Calendar.DATE, 1);

		int offset = resultCal.get(Calendar.DAY_OF_WEEK) - 1;

		for (int i = 0; i < 7; i++) {
			int next = (i + offset) % 7;
			if (getDaysOfWeek()[next]) {
				c.add(Calendar.DATE, i + 1);
				break;
			}
		}
		return c;
	}

	/**
	 * Keeps the reminder's time of day and starts seven days earlier. It then jumps forward to
	 * allowed weekdays until the result is no longer before now. When no reminder is stored,
	 * getReminderDate uses DateUtils2.nextHour().
	 */
	public Calendar getNextValidReminder() {
		Calendar alarm = getReminderCalendar();
		alarm.add(Calendar.DATE, -7); // Start a week back from the reminder
		Calendar now = Calendar.getInstance();
		while (alarm.before(now)) {
			alarm = getNextAlarm(alarm);
		}
		return alarm;
	}

	public long getNominatedSubTaskListId() {
		return this.nominatedSubTaskListId;
	}

	/**
	 * Counts down from Integer.MAX_VALUE, so different row ids give different notification ids.
	 * For example, id 5 gives 2147483642.
	 */
	public int getNotificationId() {
		return Integer.MAX_VALUE - this.id;
	}

	public long getParentTaskListId() {
		return parentTaskListId;
	}

	public int getPriority() {
		return this.priority;
	}

	public Calendar getReminderCalendar() {
		Calendar result = Calendar.getInstance();
		result.setTime(getReminderDate());
		return result;
	}

	public Date getReminderDate() {
		return (this.reminder == null) ? DateUtils2.nextHour() : this.reminder;
	}

	public String getShareContent() {
		return String.format("*%s*", getTitle());
	}

	public int getSortOrder() {
		return this.sortOrder;
	}

	public long getSubTaskListId() {
		return this.subTaskListId;
	}

	public String getTitle() {
		return title.trim();
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * A list is the calendar list only when its subTaskListId equals this fixed constant.
	 */
	public boolean isCalendarList() {
		return subTaskListId == 613396800000L;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public boolean isDeletedItemsList() {
		return (listType == 2 || subTaskListId == TaskHelper.DELETED_ITEMS_LIST_ID);
	}

	/**
	 * This is not the exact negation of isNotFilteredList. A list with listType 2 and an ordinary
	 * id makes both methods return false.
	 */
	public boolean isFilteredList() {
		return (listType == 1 || subTaskListId == 491702400000L);
	}

	public boolean isNotFilteredList() {
		return (listType == 0 && subTaskListId != 491702400000L);
	}

	/**
	 * @return whether reminder has been set
	 */
	public boolean isReminderEnabled() {
		return reminderEnabled;
	}

	public boolean isSynced() {
		return uuid != null;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setColorDark(int colorDark) {
		this.colorDark = colorDark;
	}

	/**
	 * @param daysOfWeek
	 * @return false if daysOfWeek bitmask is not positive
	 */
	public boolean setDaysOfWeek(boolean[] daysOfWeek) {
		// A mask of zero or less, such as one from an all-false array, is rejected. The previous
		// days are then kept, which leaves getNextAlarm at least one day to find.
		int newDays = DateUtils2.daysToBitmask(daysOfWeek);
		if (newDays > 0) {
			this.daysOfWeek = newDays;
			return true;
		} else {
			return false;
		}
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public void setFilterCompleted(int filterCompleted) {
		this.filterCompleted = filterCompleted;
	}

	public void setFilterDueDays(int filterDueDays) {
		this.filterDueDays = filterDueDays;
	}

	public void setFilterHighlight(int filterHighlight) {
		this.filterHighlight = filterHighlight;
	}

	public void setFilterIncludeOverdue(boolean filterIncludeOverdue) {
		this.filterIncludeOverdue = filterIncludeOverdue;
	}

	public void setFilterPriority(int filterPriority) {
		this.filterPriority = filterPriority;
	}

	public void setFilterSubTaskLists(List<Long> listIds) {
		this.filterSubTaskLists = new Gson().toJson(listIds, new TypeToken<List<Long>>() {
				}.getType());
	}

	/**
	 * @param filterSubTaskLists
	 *            the filterSubTaskLists to set
	 */
	public void setFilterSubTaskListsRaw(String filterSubTaskLists) {
		this.filterSubTaskLists = filterSubTaskLists;
	}

	public void setHideCompleted(boolean hide) {
		this.hideCompleted = hide;
	}

	public void setListType(int listType) {
		this.listType = listType;
	}

	public void setNominatedSubTaskListId(long nominatedSubTaskListId) {
		this.nominatedSubTaskListId = nominatedSubTaskListId;
	}

	public void setParentTaskListId(long id) {
		this.parentTaskListId = id;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Only the calendar's instant is kept, as a new Date. The calendar's time zone is not stored.
	 */
	public void setReminder(Calendar calendar) {
		this.reminder = new Date(calendar.getTimeInMillis());
	}

	public void setReminder(Date reminder) {
		this.reminder = reminder;
	}

	public void setReminderEnabled(boolean reminderEnabled) {
		this.reminderEnabled = reminderEnabled;
	}

	public void setShowCalendar(boolean showCalendar) {
		this.showCalendar = showCalendar;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setSubTaskListId(long id) {
		this.subTaskListId = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean showCalendar() {
		return this.showCalendar;
	}

	public String toCsv() {
		// Fields are written as class name, created ms, modified ms, subTaskListId,
		// parentTaskListId and escaped title. Two empty columns follow before the newline.
		return SubTaskList.class.getSimpleName() + "," + getCreated().getTime() + "," + getModified().getTime() + "," + getSubTaskListId() + ","
				+ getParentTaskListId() + "," + Task.csvField(getTitle()) + "," + ",\n";
	}

	@Override
	public String toString() {
		return String.format("<SubTaskList subTaskListId=%s, parentTaskListId=%s, title=%s, uuid=%s, listType=%s>", subTaskListId, parentTaskListId, title, uuid, listType);
	}

	/**
	 * Package-private, so only code in this package refreshes the modified stamp.
	 */
	void updateModified() {
		this.modified = new Date();
	}

	/**
	 * Unlike the copy constructor, this also copies created and priority. id, uuid, subTaskListId,
	 * modified and selfLink keep the receiver's values.
	 */
	public void updateValuesFrom(SubTaskList subTaskList) {
		this.parentTaskListId = subTaskList.parentTaskListId;
		this.title = subTaskList.title;
		this.created = subTaskList.created;
		this.color = subTaskList.color;
		this.colorDark = subTaskList.colorDark;
		this.sortOrder = subTaskList.sortOrder;
		this.priority = subTaskList.priority;
		this.hideCompleted = subTaskList.hideCompleted;
		this.nominatedSubTaskListId = subTaskList.nominatedSubTaskListId;
		this.listType = subTaskList.listType;
		this.filterSubTaskLists = subTaskList.filterSubTaskLists;
		this.filterPriority = subTaskList.filterPriority;
		this.filterCompleted = subTaskList.filterCompleted;
		this.filterHighlight = subTaskList.filterHighlight;
		this.filterDueDays = subTaskList.filterDueDays;
		this.filterIncludeOverdue = subTaskList.filterIncludeOverdue;
		this.showCalendar = subTaskList.showCalendar;
		this.isDeleted = subTaskList.isDeleted;
		this.reminder = subTaskList.reminder;
		this.reminderEnabled = subTaskList.reminderEnabled;
		this.daysOfWeek = subTaskList.daysOfWeek;
	}
}
