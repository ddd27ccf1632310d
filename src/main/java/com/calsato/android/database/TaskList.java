/*
 * Holds one task list as a database row, with its display colours, sort order, type and sync
 * identity, mapped by ORMLite with Gson names on the sync fields. Every constructor except the
 * no-argument one sets created and modified to now. All but the four-argument one take taskListId
 * from the current millisecond. listType and two fixed taskListId values decide whether a list is
 * filtered, a deleted-items list or a calendar list. toCsv writes a row in the same column layout
 * as Task.toCsv, leaving the task-only columns empty.
 */
package com.calsato.android.database;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.calsato.android.util.ColorUtils;


import java.util.Date;

public class TaskList {

    /**
     * Preference keys under which the current and default lists are stored.
     */
    public static final String KEY_CURRENT_LIST = "pref_key_current_list";
    public static final String KEY_CURRENT_LIST_ID = "pref_key_current_list_id";
    public static final String KEY_DEFAULT_LIST = "pref_key_default_list";

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private Date created;
    @DatabaseField
    private Date modified;
    @DatabaseField (columnName = "task_list_id")
    private long taskListId;
    @DatabaseField
    private String title;
    @DatabaseField
    private int color;
    /**
     * Darker shade of color, worked out with ColorUtils.darken when a colour is passed to a
     * constructor.
     */
    @DatabaseField
    private int colorDark;
    @DatabaseField
    private int sortOrder;
    @DatabaseField
    @SerializedName("self_link")
    private String selfLink;
    @DatabaseField
    private String uuid;
    @DatabaseField
    private int priority; //Priority level
    /**
     * 0 ordinary, 1 filtered, 2 deleted items, as the type checks below read it.
     */
    @DatabaseField
    private int listType;
    @DatabaseField
    @SerializedName("is_deleted")
    private boolean isDeleted;

    public TaskList() { }

    public TaskList(String title, int color) {
        this.title = title;
        this.created = new Date();
        this.modified = new Date();
        this.taskListId = System.currentTimeMillis();
        this.color = color;
        this.colorDark = ColorUtils.darken(color);
        this.listType = 0;
        this.isDeleted = false;
    }

    public TaskList(String title, long taskListId, int color, int sortOrder) {
        this.title = title;
        this.created = new Date();
        this.modified = new Date();
        this.taskListId = taskListId;
        this.color = color;
        this.colorDark = ColorUtils.darken(color);
        this.sortOrder = sortOrder;
        this.listType = 0;
        this.isDeleted = false;
    }

    //Copy constructor
    public TaskList(TaskList list) {
        // Gives the copy a new taskListId and new timestamps. uuid, selfLink and priority are not
        // copied, so the copy is not synced.
        this.title = list.title;
        this.created = new Date();
        this.modified = new Date();
        this.taskListId = System.currentTimeMillis();
        this.color = list.color;
        this.colorDark = list.colorDark;
        this.sortOrder = list.sortOrder;
        this.listType = list.listType;
        this.isDeleted = list.isDeleted;
    }

    //Contructor for turning a SubTaskList into a TaskList
    public TaskList(SubTaskList list) {
        // sortOrder and priority stay 0.
        this.title = list.getTitle();
        this.created = new Date();
        this.modified = new Date();
        this.taskListId = System.currentTimeMillis();
        this.color = list.getColor();
        this.colorDark = list.getColorDark();
        this.listType = list.getListType();
        this.isDeleted = false;
    }

    public int getId() {
        return this.id;
    }

    public Date getCreated() {
        return created;
    }

    public Date getModified() {
        return modified;
    }

    public long getTaskListId() {
        return this.taskListId;
    }

    public String getTitle() {
        return this.title.trim();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColor() {
        return color;
    }

    /**
     * Sets the list colour's alpha to 90 of 255 and blends it over backgroundColor, giving an
     * opaque tint. A NullPointerException during this returns the plain colour.
     */
    public int getHighlightColor(int backgroundColor) {
        int highlightColor = color;
        try {
            highlightColor = androidx.core.graphics.ColorUtils.setAlphaComponent(highlightColor, 90);
            highlightColor = androidx.core.graphics.ColorUtils.compositeColors(highlightColor, backgroundColor);
        } catch (NullPointerException ignored) { }
        return highlightColor;
    }

    public int getColorDark() {
        return this.colorDark;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setColorDark(int colorDark) {
        this.colorDark = colorDark;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isSynced() {
        return uuid != null;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        this.isDeleted = deleted;
    }

    public int getListType() {
        return listType;
    }

    public boolean isDeletedItemsList() {
        return listType == 2;
    }

    public boolean isNotFilteredList() {
        // A list with this fixed taskListId counts as filtered even when listType is 0.
        return listType == 0 && taskListId != 491702400000L;
    }

    public boolean isFilteredList() {
        return listType == 1 || listType == 2 || taskListId == 491702400000L;
    }

    public boolean isCalendarList() {
        // Only the fixed id decides this; listType is not checked.
        return taskListId == 613396800000L;
    }

    public void setListType(int type) {
        listType = type;
    }

    public String toCsv() {
        // Leaves the list-id, notes and completed columns empty so rows line up with Task.toCsv.
        // modified must be non-null.
        return TaskList.class.getSimpleName() + "," +
                this.getCreated().getTime() + "," +
                this.getModified().getTime() + "," +
                this.getTaskListId() + "," +
                "," +
                Task.csvField(this.getTitle()) + "," +
                "," +
                "\n";
    }

    /**
     * Keeps this row's id, taskListId, created, modified, uuid and selfLink.
     */
    public void updateValuesFrom(TaskList list){
        this.title = list.title;
        this.color = list.color;
        this.colorDark = list.colorDark;
        this.sortOrder = list.sortOrder;
        this.priority = list.priority;
        this.listType = list.listType;
        this.isDeleted = list.isDeleted;
    }

    public String toString() {
        return String.format("<TaskList taskListId=%s, title=%s, uuid=%s, listType=%s, priority=%s>",
                this.taskListId, this.title, this.uuid, this.listType, this.priority);
    }

    /**
     * modified is set here and by the title-taking constructors; the no-argument constructor
     * leaves it for ORMLite to fill.
     */
    void updateModified() {
        modified = new Date();
    }
}
