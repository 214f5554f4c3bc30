/*
 * Serves the white widget's list: each adapter intent from NotesAppWidgetBase gets a
 * NoteItemsViewsFactoryWhite built on the application context.
 */
package valnovex.mynotes.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetServiceWhite extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return new NoteItemsViewsFactoryWhite(this.getApplicationContext(),
                intent);
    }
}
