/*
 * Refreshes the movie screen's header for the page in MovieFragment.selectedPage: the size text
 * with a " GB" suffix, the file-count text built from the fragment's singular and plural labels,
 * and the breadcrumb trail. Page 0 is the trash, page 1 is all movies, page 2 is the default
 * location, and each higher page is a location folder. Counts come from the fragment's pageHolder
 * only when it is a MoviePagerAdapter. Breadcrumbs are updated either way. MovieFragment passes it
 * to runOnUiThread whenever the page or the counts change.
 */
package app.model;

import android.widget.TextView;

import app.core.EpgController;

import de.zenrotec.dreamepg.premium.R;

public final class MovieCountUpdater implements Runnable {
    public final MovieFragment fragment;

    public MovieCountUpdater(MovieFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            TextView tv_size = (TextView) fragment.rootView.findViewById(R.id.textview_size);
            TextView tv_files = (TextView) fragment.rootView.findViewById(R.id.textview_files);

            // Stays null when pageHolder is not a MoviePagerAdapter, so the two captions keep
            // their old text while the breadcrumbs still update.
            MoviePagerAdapter adapter = null;

            if (fragment.pageHolder != null && (fragment.pageHolder instanceof MoviePagerAdapter)) {
                adapter = (MoviePagerAdapter) fragment.pageHolder;
            }

            if (MovieFragment.selectedPage == 0) {
                if (adapter != null) {
                    // A count that has not been loaded yet shows as an empty size text rather than
                    // " GB" alone.
                    tv_size.setText(adapter.countTrash != null ? adapter.countTrash.asIntText() + " GB" : "");
                    tv_files.setText(adapter.countLabelTrash(fragment.fileLabel, fragment.filesLabel));
                }

                fragment.updateBreadcrumbs(fragment.mainActivity.getString(R.string.trash), null);
            } else if (MovieFragment.selectedPage == 1) {
                if (adapter != null) {
                    tv_size.setText(adapter.countAll != null ? adapter.countAll.asIntText() + " GB" : "");
                    tv_files.setText(adapter.countLabelAll(fragment.fileLabel, fragment.filesLabel));
                }

                fragment.updateBreadcrumbs(fragment.mainActivity.getString(R.string.all), null);
            } else if (MovieFragment.selectedPage == 2) {
                if (adapter != null) {
                    tv_size.setText(adapter.countDefault != null ? adapter.countDefault.asIntText() + " GB" : "");
                    tv_files.setText(adapter.countLabelDefault(fragment.fileLabel, fragment.filesLabel));
                }

                fragment.updateBreadcrumbs(fragment.mainActivity.getString(R.string.location_default), null);
            } else {
                if (adapter != null) {
                    tv_size.setText(adapter.sizeLabel(MovieFragment.selectedPage));
                    tv_files.setText(adapter.countLabelOther(MovieFragment.selectedPage, fragment.fileLabel, fragment.filesLabel));
                }

                // Folder pages map to tree index selectedPage - 2, so page 4 reads path entry 2.
                // The display path uses the default label for the configured movie directory, and
                // the raw path is passed on for breadcrumb navigation.
                fragment.updateBreadcrumbs(fragment.treeBuilder.getDisplayPath(MovieFragment.selectedPage - 2, fragment.mainActivity.getString(R.string.location_default), EpgController.getOrCreateInstance(fragment.mainActivity).getMovieDir(false)), fragment.treeBuilder.getPath(MovieFragment.selectedPage - 2));
            }
        } catch (Exception e) {
        }
    }
}
