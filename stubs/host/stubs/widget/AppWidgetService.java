/*
 * Stands for the device's app widget service where Robolectric's AppWidgetManager shadow stops
 * short: updateAppWidget(provider, views) reaches every placed widget of that provider, as on a
 * device (the shadow only updates by widget id). Use with {@code @Config(shadows = AppWidgetService.class)}.
 */
package stubs.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class AppWidgetService extends ShadowAppWidgetManager {
    @RealObject
    private AppWidgetManager real;

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        real.updateAppWidget(real.getAppWidgetIds(provider), views);
    }
}
