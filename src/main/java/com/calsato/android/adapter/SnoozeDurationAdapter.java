/*
 * Supplies the rows of a snooze duration list. Each row is inflated once and then reused, and it
 * shows a duration's compact time text next to its unit label, both taken from the
 * ReminderDuration at that position.
 */
package com.calsato.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jj.wancheng.R;
import com.calsato.android.view.ReminderDuration;

import java.util.List;

public class SnoozeDurationAdapter extends BaseAdapter {

  private Context context;
  private Resources resources;
  private List<ReminderDuration> durations;

  /**
   * Resources are fetched once here and used for every unit label.
   */
  public SnoozeDurationAdapter(Context context, List<ReminderDuration> durations) {
    this.context = context;
    this.durations = durations;
    resources = context.getResources();
  }

  @Override
  public int getCount() {
    return durations.size();
  }

  @Override
  public Object getItem(int i) {
    return null;
  }

  @Override
  public long getItemId(int i) {
    return 0;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // The inflater is looked up on every call. If it is null and no view is offered for reuse,
    // getView returns null.
    LayoutInflater inflater = (LayoutInflater) context
                                 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // A reused view skips inflation; only a missing view is inflated.
    if(convertView == null && inflater != null) {
      convertView = inflater.inflate(R.layout.snooze_duration_item, parent, false);
    }

    // A recycled view shows another position's duration until it is bound to this one.
    if(convertView != null) {
      ((TextView) convertView.findViewById(R.id.time))
        .setText(durations.get(position).formatCompact());
      ((TextView) convertView.findViewById(R.id.units))
        .setText(durations.get(position).getUnitLabel(resources));
    }

    return convertView;
  }
}
