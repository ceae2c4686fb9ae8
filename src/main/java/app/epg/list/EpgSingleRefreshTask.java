package app.epg.list;

/**
 * Posted to EpgSingleFragment: mode 0 ends a pending refresh, any other mode reloads the fragment.
 */
public final class EpgSingleRefreshTask implements Runnable {
    public final int mode;
    public final EpgSingleFragment fragment;

    public EpgSingleRefreshTask(EpgSingleFragment fragment, int mode)
    {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch(this.mode)
        {
            case 0:
                // EPG data of the shown service arrived: the pending refresh is done
                final EpgSingleFragment fragment = this.fragment;
                fragment.refreshPending = false;
                // A missing swipeRefresh view is skipped.
                if (fragment.swipeRefresh != null) {
                    fragment.swipeRefresh.setRefreshing(false);
                }
                break;
            default:
                // receiver switched with the profile: load again
                this.fragment.reload();
        }
    }
}
