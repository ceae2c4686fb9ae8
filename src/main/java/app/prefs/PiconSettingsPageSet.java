package app.prefs;

import app.wizard.PageItem;
import app.wizard.PageSet;
import app.wizard.PageSetBase;
import app.pages.GenericSettingsPage;

public final class PiconSettingsPageSet extends PageSetBase {
    @Override
    public final PageSet createPages() {
        PageItem i = new GenericSettingsPage(this, "FTP", 1);
        i.required = false;

        return new PageSet(i);
    }
}
