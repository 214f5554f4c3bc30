/*
 * Serves the black widget's list: each adapter intent from NotesAppWidgetBase gets a
 * NoteItemsViewsFactoryBlack built on the application context.
 */
package valnovex.mynotes.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetServiceBlack extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return new NoteItemsViewsFactoryBlack(this.getApplicationContext(),
                intent);
    }

}
