package valnovex.mynotes.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Finds the placed widgets of each style and makes them redraw.
 */
public class WidgetHelper {

    public static int[] getWidgetIds(Class<?> providerClass, Context context) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, providerClass));
    }

    /**
     * Sends each style its ids under its own key, which NotesAppWidgetBase.onReceive turns into onUpdate.
     */
    public static void forceUpdateAllWidgets(Context context) {
        forceUpdateWidgets(NotesAppWidgetBlack.class, NotesAppWidgetBlack.WIDGET_IDS_KEY, context);
        forceUpdateWidgets(NotesAppWidgetTransparent.class, NotesAppWidgetTransparent.WIDGET_IDS_KEY, context);
        forceUpdateWidgets(NotesAppWidgetWhite.class, NotesAppWidgetWhite.WIDGET_IDS_KEY, context);
    }

    private static void forceUpdateWidgets(Class<?> providerClass, String widgetIdsKey, Context context) {
        Intent intent = new Intent(context, providerClass);
        intent.putExtra(widgetIdsKey, getWidgetIds(providerClass, context));
        context.sendBroadcast(intent);
    }
}
