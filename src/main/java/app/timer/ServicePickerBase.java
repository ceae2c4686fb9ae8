/*
 * Base fragment for screens that let the user pick a service. showServicePicker lists the services
 * of one bouquet. Its neutral button opens a bouquet list whose BouquetClickListener calls
 * showServicePicker again with the chosen bouquet. A tapped service is handed to the subclass
 * through onServiceSelected. normalizePath makes a stored path relative to the movie directory.
 */
package app.timer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.adapters.BouquetAdapter;
import app.adapters.SelectItemAdapter;
import app.ContentFragment;
import app.core.EpgController;
import app.model2.PathHistory;
import app.model2.ServiceBouquet;
import app.model2.ServiceEntry;

import de.zenrotec.dreamepg.premium.R;

public abstract class ServicePickerBase extends ContentFragment
{
    public int selection;

    public TextView findTextView(int viewId)
    {
        // Searches inside getContentView, so it only finds views once the content view exists.
        return getContentView().findViewById(viewId);
    }

    public abstract void onServiceSelected(ServiceEntry selectedService);

    public abstract void applyFilter(String key);

    public final void showServicePicker(ServiceBouquet selectedBouquet)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, EpgController.getOrCreateInstance(mainActivity).getDialogTheme());
        builder.setTitle(R.string.service2);
        final SelectItemAdapter adapter = new SelectItemAdapter(mainActivity, selectedBouquet);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int position)
            {
                // A tapped service goes to onServiceSelected. Any exception is swallowed, and
                // because dismiss comes after the call, a failure keeps the list open.
                ServiceEntry channel = (ServiceEntry) adapter.getItem(position);
                try
                {
                    onServiceSelected(channel);
                    dialog.dismiss();
                } catch (Exception e)
                {
                    // Ignore
                }
            }
        });

        // AlertDialog closes itself when one of its buttons is pressed, so the service list is
        // gone before the bouquet list appears.
        builder.setNeutralButton(R.string.change_bouquet, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, EpgController.getOrCreateInstance(mainActivity).getDialogTheme());
                builder.setTitle(R.string.bouquets);
                final BouquetAdapter bouquetAdapter = new BouquetAdapter(mainActivity);
                // Choosing a bouquet leads back into showServicePicker through this fragment.
                builder.setAdapter(bouquetAdapter, new BouquetClickListener(ServicePickerBase.this, bouquetAdapter));

                // A Cancel label on the positive button with no listener, so pressing it only
                // closes the dialog.
                builder.setPositiveButton(R.string.cancel, null);
                Dialog d = builder.create();

                try
                {
                    d.show();
                } catch (Exception ignore)
                {
                    // Ignore
                }
            }
        });

        builder.setPositiveButton(R.string.cancel, null);
        Dialog d = builder.create();

        // Any exception from show is ignored, so the picker may simply not appear.
        try
        {
            d.show();
        } catch (Exception ignore)
        {
            // Ignore
        }
    }

    /**
     * Null is returned unchanged. Otherwise both strings go through PathHistory.normalizeSlash.
     * When the path starts with the movie directory, String.replace removes every occurrence of
     * that directory text, and then one trailing slash is cut. "Series/" becomes "Series".
     */
    public static String normalizePath(String path)
    {
        if (path != null)
        {
            path = PathHistory.normalizeSlash(path, true);
            String movieDir = PathHistory.normalizeSlash(EpgController.getOrCreateInstance(mainActivity).getMovieDir(true), true);
            if (path.startsWith(movieDir))
                path = path.replace(movieDir, "");
            else if (path.startsWith(movieDir))
                path = path.replace(movieDir, "");
        }
        if (path != null && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }
}
