/*
 * Builds and refreshes home-screen note widgets in three styles; subclasses supply only the layout
 * and view IDs, a key string and a list service class. onUpdate, or onReceive when an intent
 * carries the style's key, calls updateAppWidget for each widget ID. That method fills the views
 * through updateWidgetUI, wires the click PendingIntents and pushes the result to
 * AppWidgetManager. Which note a widget shows comes from WidgetNoteHelper, which maps widget IDs
 * to note IDs kept in Settings. Without the pro licence, every click target leads to
 * GetProVersionActivity instead of the note screens.
 */
package valnovex.mynotes.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import valnovex.mynotes.NoteHelper;
import valnovex.mynotes.Settings;
import valnovex.mynotes.activity.GetProVersionActivity;
import valnovex.mynotes.activity.InputNoteActivity;
import valnovex.mynotes.activity.SelectNoteActivity;
import valnovex.mynotes.database.DbSchema;
import valnovex.mynotes.model.Note;
import valnovex.mynotes.utils.ProtectUtils;
import valnovex.mynotes.utils.StringUtils;
import valnovex.mynotes.utils.Utils;

public abstract class NotesAppWidgetBase extends AppWidgetProvider {

    public static final String SELECTED_NOTE_ITEM_INDEX = "NotesAppWidgetBase.SELECTED_NOTE_ITEM";

    /**
     * Counter that is put into the list adapter intent. It is shared by all provider instances, so
     * it keeps growing when the system creates a new one for each update.
     */
    private static int mAdapterIntentCounter = 0;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Each ID is rebuilt on its own, and an empty array changes nothing.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds a fresh RemoteViews and at the end replaces the widget's whole view with it, so every
     * view property and click target must be set again on each pass.
     */
    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                 int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), getWidgetLayoutResId());

        Uri uriDataWidget = WidgetNoteHelper.getUriDataWidget(getWidgetIdsKey(), appWidgetId);

        updateWidgetUI(views, appWidgetId, uriDataWidget, context);

        // Tells the list's adapter factory for this widget to reload its rows.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, getListViewResId());

        // Without pro, the frame, the list rows and both buttons all share one PendingIntent to
        // the pro screen.
        if (!ProtectUtils.isProLegalVersion(context)) {

            Intent getProIntent = GetProVersionActivity.newIntent(context);
            getProIntent.setData(uriDataWidget);

            PendingIntent getProPendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    getProIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(getFrameResId(), getProPendingIntent);

            views.setPendingIntentTemplate(getListViewResId(), getProPendingIntent);

            views.setOnClickPendingIntent(getBrowseButtonResId(), getProPendingIntent);
            views.setOnClickPendingIntent(getAddNoteButtonResId(), getProPendingIntent);

        } else {

            // The widget ID is passed as a long so the chooser knows which widget to bind.
            Intent selectNoteIntent = SelectNoteActivity.newIntent((long) appWidgetId, context);
            selectNoteIntent.setData(uriDataWidget);
            PendingIntent selectNotePendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    selectNoteIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            views.setOnClickPendingIntent(getBrowseButtonResId(), selectNotePendingIntent);
            views.setOnClickPendingIntent(getLauncherImageResId(), selectNotePendingIntent);

            Intent addIntent = InputNoteActivity.newIntentWidget(
                    Note.NEW_NOTE_ID,
                    (long) appWidgetId,
                    context);
            addIntent.setData(uriDataWidget);
            PendingIntent addPendingIntent = PendingIntent.getActivity(
                    context,
                    1, // the open-note intent below has the same target and data: a code of its own keeps this one alive
                    addIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            views.setOnClickPendingIntent(getAddNoteButtonResId(), addPendingIntent);

            // Null when no note is mapped to this widget; getOpenNotePendingIntent then falls back
            // to the start screen.
            Note widgetNote = WidgetNoteHelper.getWidgetNote(appWidgetId, context);
            PendingIntent openNotePendingIntent = WidgetNoteHelper.getOpenNotePendingIntent(widgetNote, uriDataWidget, context);
            views.setOnClickPendingIntent(getFrameResId(), openNotePendingIntent);

            // Rows of the list fill in this template, so row clicks reach NoteUpdateReceiver
            // carrying this widget's ID. The request code appWidgetId and the per-widget data keep
            // one broadcast per widget, and FLAG_MUTABLE lets the fill-in intents add their
            // extras.
            Intent intent = new Intent(context, NoteUpdateReceiver.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(uriDataWidget);
            PendingIntent listClickPendingIntent = PendingIntent.getBroadcast
                    (context,
                            appWidgetId,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            views.setPendingIntentTemplate(getListViewResId(), listClickPendingIntent);
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A broadcast that carries an int array under this style's key (e.g.
        // "NotesAppWidgetWhite") refreshes exactly those IDs; every other intent gets the standard
        // provider dispatch.
        if (intent.hasExtra(getWidgetIdsKey())) {

            int[] appWidgetIds = intent.getExtras().getIntArray(getWidgetIdsKey());

            onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);

        } else {
            super.onReceive(context, intent);
        }
    }

    protected abstract int getWidgetLayoutResId();
    protected abstract String getWidgetIdsKey();

    protected abstract int getFrameResId();
    protected abstract int getNoteContentFrameResId();
    protected abstract int getStubFrameResId();
    protected abstract int getTitleResId();
    protected abstract int getReminderTimeStampFrameResId();
    protected abstract int getReminderTimeStampResId();

    protected abstract int getLauncherImageResId();
    protected abstract int getBackgroundResId();
    protected abstract int getListViewResId();
    protected abstract int getBrowseButtonResId();
    protected abstract int getAddNoteButtonResId();
    protected abstract int getTextColorDefaultResId();

    protected abstract int getCreatedTimeStampFrameResId();
    protected abstract int getCreatedTimeStampResId();
    protected abstract int getTimeStampFrameResId();
    protected abstract int getTimeStampResId();

    protected abstract Class getWidgetServiceClass();

    /**
     * Resets to the empty state: note frame hidden, stub shown, texts blanked.
     */
    private void clearWidgetUI(RemoteViews views) {

        if (Utils.isNull(views)) {
            return;
        }

        views.setViewVisibility(getNoteContentFrameResId(), View.GONE);
        views.setViewVisibility(getStubFrameResId(), View.VISIBLE);
        views.setTextViewText(getTitleResId(), StringUtils.EMPTY_STRING);
        views.setTextViewText(getCreatedTimeStampResId(), StringUtils.EMPTY_STRING);
        views.setTextViewText(getTimeStampResId(), StringUtils.EMPTY_STRING);
    }

    private void updateWidgetUI(RemoteViews views, int appWidgetId, Uri uriDataWidget, Context context) {

        // Clearing first means a widget whose note is gone shows the stub, not stale text from its
        // previous note.
        clearWidgetUI(views);

        if (Utils.isNull(views)) {
            return;
        }

        Note widgetNote = WidgetNoteHelper.getWidgetNote(appWidgetId, context);
        // Missing or deleted note: the method returns with the stub visible and attaches no list
        // adapter.
        if (Utils.isNull(widgetNote) || widgetNote.getDeleted().equals(DbSchema.DELETED)) {
            return;
        }

        views.setViewVisibility(getNoteContentFrameResId(), View.VISIBLE);
        views.setViewVisibility(getStubFrameResId(), View.GONE);

        // A null or 0 colour counts as unset and the style's border drawable is used; any other
        // value paints a solid background.
        if (!Utils.isNull(widgetNote.getColor()) && !widgetNote.getColor().equals(0)) {
            views.setInt(getFrameResId(), "setBackgroundColor", widgetNote.getColor());
        } else {
            views.setInt(getFrameResId(), "setBackgroundResource", getBackgroundResId());
        }
        views.setTextViewText(getTitleResId(), widgetNote.getTitle());

        // The title size comes from the note and is applied in scaled pixels.
        views.setTextViewTextSize(getTitleResId(), TypedValue.COMPLEX_UNIT_SP, NoteHelper.getFontSizeTitle(widgetNote));

        // The reminder text is always set, but its frame shows only when the note's reminder is
        // enabled and the setting allows it.
        views.setViewVisibility(
                getReminderTimeStampFrameResId(),
                DbSchema.ENABLED.equals(widgetNote.getReminderEnabled()) && Settings.get(context).isShowReminderTimeStamp() ? View.VISIBLE : View.GONE);
        views.setTextViewText(getReminderTimeStampResId(), widgetNote.getReminderNextRunDateShortFormattedLocale(context));

        String createdTimeStampFormatted = widgetNote.getCreatedTimeStampShortFormattedLocale(context);
        // The created and modified frames show only when the formatted text is not blank and the
        // matching setting is on.
        views.setViewVisibility(
                getCreatedTimeStampFrameResId(),
                !StringUtils.isNullOrBlank(createdTimeStampFormatted) && Settings.get(context).isShowCreatedTimeStamp() ? View.VISIBLE : View.GONE);
        views.setTextViewText(getCreatedTimeStampResId(), createdTimeStampFormatted);

        String timeStampFormatted = widgetNote.getTimeStampShortFormattedLocale(context);
        views.setViewVisibility(
                getTimeStampFrameResId(),
                !StringUtils.isNullOrBlank(timeStampFormatted) && Settings.get(context).isShowTimeStamp() ? View.VISIBLE : View.GONE);
        views.setTextViewText(getTimeStampResId(), timeStampFormatted);

        // The adapter intent tells the list service which widget and which style it is serving.
        Intent intent = new Intent(context, getWidgetServiceClass());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("WIDGET_KEY_DATA_EXTRA", getWidgetIdsKey());
        // a changing extra keeps the intent unique so the list adapter is refreshed
        intent.putExtra("random", mAdapterIntentCounter);
        ++mAdapterIntentCounter;
        // Folds the extras, counter included, into the data URI, because intents that differ only
        // in extras compare equal when the system matches them.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(getListViewResId(), intent);

        // The three timestamps share the body text colour, while the title may have its own.
        views.setTextColor(getTitleResId(), getTitleTextColor(widgetNote, context));
        views.setTextColor(getReminderTimeStampResId(), getTextColor(widgetNote, context));
        views.setTextColor(getCreatedTimeStampResId(), getTextColor(widgetNote, context));
        views.setTextColor(getTimeStampResId(), getTextColor(widgetNote, context));
    }

    /**
     * Falls back to the body colour when the note has no title colour or it is 0, e.g. title 0 and
     * body 0 on the white style give md_black_1000.
     */
    private int getTitleTextColor(Note note, Context context) {

        int rc;

        if ( (Utils.isNull(note)) ||
                (Utils.isNull(note.getFontColorTitle())) ||
                (note.getFontColorTitle().equals(Integer.valueOf(0))) ) {

            rc = getTextColor(note, context);
        } else {
            rc = note.getFontColorTitle();
        }

        return rc;
    }


    /**
     * A null note, a null font colour or 0 all give the style's default colour resource; otherwise
     * the note's own colour is used.
     */
    private int getTextColor(Note note, Context context) {

        int rc;

        if ( (Utils.isNull(note)) ||
                (Utils.isNull(note.getFontColor())) ||
                (note.getFontColor().equals(Integer.valueOf(0))) ) {

            rc = ContextCompat.getColor(context, getTextColorDefaultResId());
        } else {
            rc = note.getFontColor();
        }

        return rc;
    }
}
