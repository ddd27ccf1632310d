/*
 * Fills a list or spinner with rows built from SelectionItem values, each showing a tinted list
 * icon beside its name. getView inflates a row only when no recycled view is offered. It keeps the
 * row's icon and label views in a SelectionViewHolder stored as the view's tag, and reads them
 * back from the tag on reuse. getDropDownView returns the same row. The count comes from the list
 * passed to the constructor, since the ArrayAdapter base receives no objects of its own.
 */
package com.calsato.android.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jj.wancheng.R;

import java.util.List;

public class SelectionListAdapter extends ArrayAdapter {

    private List<SelectionItem> items;
    private Context context;

    /**
     * The list is held by reference, not copied, so getCount and getView read whatever it holds at
     * the time they run.
     */
    public SelectionListAdapter(Context context, List<SelectionItem> items) {
        super(context, R.layout.list_selection_item);
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectionViewHolder holder = new SelectionViewHolder();

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_selection_item,
                    parent, false);
            holder.icon = convertView.findViewById(R.id.list_icon);
            holder.label = convertView.findViewById(R.id.list_name);
            convertView.setTag(holder);
        } else {
            holder = (SelectionViewHolder) convertView.getTag();
        }

        // mutate() gives this drawable its own state, so the color filter set for one row does not
        // tint every other drawable loaded from the same resource.
        Drawable listIcon = ContextCompat.getDrawable(context, R.drawable.ic_list_black_24dp);

        if (listIcon != null) {
            listIcon.mutate().setColorFilter(this.items.get(position)
                            .color,
                    PorterDuff.Mode.SRC_ATOP);
            holder.icon.setImageDrawable(listIcon);
        }

        holder.label.setText(this.items.get(position).name);

        return convertView;
    }

    private static class SelectionViewHolder {
        ImageView icon;
        TextView label;
    }

    /**
     * The adapter reads only name and color; id is carried for callers.
     */
    public static class SelectionItem {
        public String name;
        public int color;
        public long id;

        public SelectionItem(String name, int color, long id) {
            this.name = name;
            this.color = color;
            this.id = id;
        }
    }
}
