/*
 * Serves the transparent widget's list: each adapter intent from NotesAppWidgetBase gets a
 * NoteItemsViewsFactoryTransparent built on the application context.
 */
package valnovex.mynotes.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetServiceTransparent extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return new NoteItemsViewsFactoryTransparent(this.getApplicationContext(),
                intent);
    }
}
