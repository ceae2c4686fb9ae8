package app.zapper;

import app.model2.ServiceEntry;
import app.tasks.TaskManager;
import app.tasks.ZapTask;

import de.zenrotec.dreamepg.premium.R;

import picon.PiconListFragment;

/** Zapping from the provider lists: a click on a service zaps the receiver to it. */
public final class ZapperTabFragment extends PiconListFragment {

    @Override
    public String getTitle() {
        return mainActivity.getString(R.string.zap);
    }

    @Override
    public void onServiceClicked(ServiceEntry service) {
        // This is the same zap as in ZapperFragment: priority 2, HIGH, named after the service.
        TaskManager.getInstance(mainActivity).addTask(new ZapTask("Zap to " + service.getName(), 2, service, true));
    }
}
