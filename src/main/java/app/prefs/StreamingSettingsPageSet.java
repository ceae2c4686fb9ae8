/*
 * Builds a wizard that holds only the streaming settings page, marked not required.
 */
package app.prefs;

import app.wizard.PageItem;
import app.wizard.PageSet;
import app.wizard.PageSetBase;
import app.pages.StreamingPage;

public final class StreamingSettingsPageSet extends PageSetBase {
    @Override
    public final PageSet createPages() {
        StreamingPage sp = new StreamingPage(this);
        PageItem i = sp;
        sp.required = false;

        return new PageSet(i);
    }
}
