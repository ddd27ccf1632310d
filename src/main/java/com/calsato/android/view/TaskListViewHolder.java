/*
 * Row holder for a task-list entry that shows the list's title and an icon tinted with the list's
 * color. The two bind methods do the same steps for a SubTaskList or a TaskList. Each bind stores
 * a normal and a highlight background color. onSelected and onRelease, the drag callbacks, switch
 * between those stored colors, so they show the right colors only after a bind has run.
 */
package com.calsato.android.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jj.wancheng.R;
import com.calsato.android.DragViewHolder;
import com.calsato.android.database.SubTaskList;
import com.calsato.android.database.TaskList;
import com.calsato.android.util.TaskHelper;

public class TaskListViewHolder extends RecyclerView.ViewHolder implements DragViewHolder {
    private TextView nameView;
    private ImageView iconView;

    public ImageView dragHandle;
    private LinearLayout background;
    /**
     * Both colors are set only in the bind methods; before the first bind they are 0.
     */
    private int normalColor;
    private int highlightColor;

    public TaskListViewHolder(View view) {
        super(view);

        nameView = view.findViewById(R.id.task_list_name);
        iconView = view.findViewById(R.id.list_icon);
        dragHandle = view.findViewById(R.id.drag_handle);
        background = view.findViewById(R.id.background);
    }

    @Override
    public void onSelected() {
        background.setBackgroundColor(highlightColor);
    }

    @Override
    public void onRelease() {
        background.setBackgroundColor(normalColor);
    }

    public void bindSubTaskList(Context context, SubTaskList list) {
        // The normal background comes from the theme's colorDialogBackground attribute, and the
        // list's getHighlightColor derives the drag highlight from it.
        normalColor = TaskHelper.resolveThemeDataValue(context, R.attr.colorDialogBackground);
        highlightColor = list.getHighlightColor(normalColor);

        nameView.setText(list.getTitle());
        // Resets the background so a recycled row that was left highlighted shows the normal color
        // again.
        background.setBackgroundColor(normalColor);

        Drawable drawable;
        // Filtered lists get the filter icon; every other list gets the plain list icon.
        if (list.isFilteredList()) {
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_filter_black_24dp);
        } else {
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_list_black_24dp);
        }
        // If the drawable can't be loaded, the icon view keeps whatever image it had from an
        // earlier bind.
        if (drawable != null) {
            // mutate() gives this drawable its own state, so the tint does not carry over to other
            // drawables loaded from the same resource.
            drawable.mutate().setColorFilter(list.getColor(), PorterDuff.Mode.SRC_ATOP);
            iconView.setImageDrawable(drawable);
        }
    }

    public void bindTaskList(Context context, TaskList list) {
        // Same steps as bindSubTaskList, applied to a TaskList.
        normalColor = TaskHelper.resolveThemeDataValue(context, R.attr.colorDialogBackground);
        highlightColor = list.getHighlightColor(normalColor);

        nameView.setText(list.getTitle());
        background.setBackgroundColor(normalColor);

        Drawable drawable;
        if (list.isFilteredList()) {
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_filter_black_24dp);
        } else {
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_list_black_24dp);
        }
        if (drawable != null) {
            drawable.mutate().setColorFilter(list.getColor(), PorterDuff.Mode.SRC_ATOP);
            iconView.setImageDrawable(drawable);
        }
    }
}
