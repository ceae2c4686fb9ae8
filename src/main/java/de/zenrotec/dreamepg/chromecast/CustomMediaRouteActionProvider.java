/*
 * Builds a media route action provider with one dialog factory created at construction, and hands
 * back that same instance from getDialogFactory instead of the superclass's.
 */
package de.zenrotec.dreamepg.chromecast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteDialogFactory;

public class CustomMediaRouteActionProvider extends MediaRouteActionProvider {
    private final MediaRouteDialogFactory dialogFactory;
    
    public CustomMediaRouteActionProvider(Context context) {
        super(context);

        dialogFactory = new MediaRouteDialogFactory();
        // Registering the factory with the superclass makes it create the route dialogs that
        // getDialogFactory reports.
        setDialogFactory(dialogFactory);
    }

    @NonNull
    @Override
    public MediaRouteDialogFactory getDialogFactory() {
        return dialogFactory;
    }
}
