/*
 * Hands the adapter intent built by LargeWidget to a new TaskWidgetFactory that supplies the
 * widget's rows.
 */
package com.calsato.android.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TaskWidgetFactory(this, intent);
    }
}
