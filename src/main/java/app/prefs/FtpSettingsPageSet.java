package app.prefs;

import app.wizard.PageItem;
import app.wizard.PageSet;
import app.wizard.PageSetBase;
import app.pages.CustomPage;

public final class FtpSettingsPageSet extends PageSetBase {
    @Override
    public final PageSet createPages() {
        CustomPage cpi = new CustomPage(this);
        PageItem i = cpi;
        cpi.required = false;

        return new PageSet(i);
    }
}
