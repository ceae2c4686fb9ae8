package de.zenrotec.dreamepg;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import androidx.appcompat.app.AppCompatActivity;

import app.common.ActivityDelegate;
import app.core.EpgController;
import app.player.CastListener;
import de.zenrotec.dreamepg.premium.R;
import java.beans.PropertyChangeListener;

import app.ContentFragment;

public class MainActivity extends AppCompatActivity
        implements PropertyChangeListener, CastListener {

    public static int tabIndex = 0;

    public static ContentFragment currentFragment;

    public static ProgressDialog progressDialog = null;

    public static int currentPage = 0;

    public boolean optionEnabled;

    public boolean refreshPending;

    public ActivityDelegate activityDelegate;

    public String currentTitle;

    public boolean initialized = false;

    public static ContentFragment applySettings(ContentFragment fragment) {
        return resolveDetailFragment(fragment, true);
    }

    public static int getDrawerItemId(int i) {
        switch (i) {
            case 0:
                return R.id.drawer_overview;
            case 1:
                return R.id.drawer_single;
            case 2:
                return R.id.drawer_timeline;
            case 3:
                return R.id.drawer_magazine;
            case 4:
                return R.id.drawer_movie;
            case 5:
                return R.id.drawer_timer;
            case 6:
                return R.id.drawer_control;
            case 7:
                return R.id.drawer_nowplaying;
            case 9:
                return R.id.drawer_stream;
            case 8:
                return R.id.drawer_zap;
            case 10:
                return R.id.drawer_searchrequest;
            case 11:
                return R.id.drawer_bouquet;
            case 12:
                return R.id.drawer_screenshot;
            case 13:
                return R.id.drawer_message;
            case 14:
                return R.id.drawer_signal;
            case 15:
                return R.id.drawer_info;
            default:
                return 0;
        }
    }

    public static Class getSettingsClass() {
        return SettingsActivity.class;
    }

    // Maps the current drawer index to its fragment name.
    public static String getDrawerItemName() {
        String fragmentName = null;
        int i = tabIndex;
        if (i == 0) {
            fragmentName = "EPG";
        } else if (i == 1) {
            fragmentName = "EPG_SINGLE";
        } else if (i == 2) {
            fragmentName = "EPG_TIMELINE";
        }  else if (i == 4) {
            fragmentName = "MOVIES";
        } else if (i == 5) {
            fragmentName = "TIMER";
        } else if (i == 6) {
            fragmentName = "CONTROL";
        } else if (i == 9) {
            fragmentName = "STREAM";
        } else if (i == 8) {
            fragmentName = "ZAPPER";
        } else if (i == 12) {
            fragmentName = "SCREENSHOT";
        } else if (i == 13) {
            fragmentName = "MESSAGE";
        } else if (i == 7) {
            fragmentName = "NOWPLAYING";
        } else if (i == 15) {
            fragmentName = "INFO";
        } else if (i == 3) {
            fragmentName = "EPG_MAGAZINE";
        } else if (i == 10) {
            fragmentName = "SEARCHREQUEST";
        } else if (i == 11) {
            fragmentName = "BOUQUET";
        } else if (i == 14) {
            fragmentName = "SIGNAL";
        }
        return fragmentName;
    }


    public final boolean isActivationNeeded() {
        return !(EpgController.getOrCreateInstance(this).isFreeVersion());
    }

    @Override
    public final void onLog(String str) {
        EpgController.log(str, false, false, false);
    }

    public static final class ViewSettingsTask extends AsyncTask {
        public final MainActivity mainActivity;
        public final Activity activity;
        public final DialogInterface progressDialog;

        public ViewSettingsTask(MainActivity activity, MainActivity mainActivity, ProgressDialog dialogInterface) {
            this.mainActivity = mainActivity;
            this.activity = activity;
            this.progressDialog = dialogInterface;
        }

        @Override // android.os.AsyncTask
        public final Object doInBackground(Object[] objArr) {
            EpgController.getOrCreateInstance(this.activity).deletePicons();
            EpgController.getOrCreateInstance(this.activity).clearDatabaseCaches();
            EpgController.getOrCreateInstance(this.activity).loadPicons();
           return null;
        }

        @Override // android.os.AsyncTask
        public final void onPostExecute(Object obj) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e) {
            }
            MainActivity mainActivity = this.mainActivity;
            Dialog dialog = MainActivity.progressDialog;
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception e2) {
                }
                EpgController.getOrCreateInstance(mainActivity).runTask(null, "VIEWSETTINGS_CHANGED");
            }
        }
    }
}
