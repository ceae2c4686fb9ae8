/*
 * Builds the fixed, ordered list of eight pages for the setup wizard and wraps them in a PageSet.
 * Each page receives this set as its owner. Array index sets page order, from the welcome page at
 * 0 to the misc settings page at 7.
 */
package app.prefs;

import de.zenrotec.dreamepg.premium.R;

import app.pages.CustomPage;
import app.pages.EpgSourcePage;
import app.pages.GenericSettingsPage;
import app.pages.RecordingPage;
import app.pages.SetupWizardPage;
import app.pages.StreamingPage;
import app.pages.WebinterfacePage;
import app.pages.WelcomeWizardPage;

import app.wizard.PageItem;
import app.wizard.PageSet;
import app.wizard.PageSetBase;

/**
 * Page set for the setup wizard.
 */
public final class SetupWizardPages extends PageSetBase {

    @Override
    public PageSet createPages() {
        // The array size must match the eight assignments below; any slot left unassigned would
        // stay null.
        PageItem[] pages = new PageItem[8];
        PageItem welcomePage = new SetupWizardPage(this, "Welcome", 0);
        // Only the welcome and web interface pages get a real action button, labelled import
        // settings and autodetect; every other page passes 0 and false.
        welcomePage.setActionButton(R.string.import_settings, true);
        pages[0] = welcomePage;
        PageItem dataPolicyPage = new WelcomeWizardPage(this, "DataPolicy", 0);
        // The data policy page keeps its slot at index 1 but has its enabled flag cleared.
        dataPolicyPage.enabled = false;
        pages[1] = dataPolicyPage;
        PageItem webinterfacePage = new WebinterfacePage(this, "Webinterface", 0);
        webinterfacePage.setActionButton(R.string.autodetect, true);
        pages[2] = webinterfacePage;
        PageItem customPage = new CustomPage(this);
        customPage.setActionButton(0, false);
        pages[3] = customPage;
        PageItem streamingPage = new StreamingPage(this);
        streamingPage.setActionButton(0, false);
        pages[4] = streamingPage;
        PageItem epgSourcePage = new EpgSourcePage(this);
        epgSourcePage.setActionButton(0, false);
        pages[5] = epgSourcePage;
        PageItem recordingPage = new RecordingPage(this);
        recordingPage.setActionButton(0, false);
        pages[6] = recordingPage;
        PageItem miscPage = new GenericSettingsPage(this, "Misc", 1);
        miscPage.setActionButton(0, false);
        pages[7] = miscPage;
        return new PageSet(pages);
    }
}
