/*
 * Stands for the device's app widget service where Robolectric's AppWidgetManager shadow stops
 * short: updateAppWidget(provider, views) reaches every placed widget of that provider, as on a
 * device (the shadow only updates by widget id), and partiallyUpdateAppWidget(ids, views) applies
 * the views onto the ones shown, leaving what they do not set. With the shadow's
 * setAlwaysRecreateViewsDuringUpdate(true), a full update replaces the whole layout, as on a
 * device. Use with {@code @Config(shadows = AppWidgetService.class)}.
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

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        boolean recreate = getAlwaysRecreateViewsDuringUpdate();
        setAlwaysRecreateViewsDuringUpdate(false);    // the shadow then applies onto the shown views
        real.updateAppWidget(appWidgetIds, views);
        setAlwaysRecreateViewsDuringUpdate(recreate);
    }
}
