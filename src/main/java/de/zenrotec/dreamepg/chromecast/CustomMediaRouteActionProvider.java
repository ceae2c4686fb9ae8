package de.zenrotec.dreamepg.chromecast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteDialogFactory;

import i3.ChromecastDialogFactory;

public class CustomMediaRouteActionProvider extends MediaRouteActionProvider {
    private final ChromecastDialogFactory dialogFactory;
    
    public CustomMediaRouteActionProvider(Context context) {
        super(context);

        dialogFactory = new ChromecastDialogFactory();
        setDialogFactory(dialogFactory);
    }

    @NonNull
    @Override
    public MediaRouteDialogFactory getDialogFactory() {
        return dialogFactory;
    }
}
