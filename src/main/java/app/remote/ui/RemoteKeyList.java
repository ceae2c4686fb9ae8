/*
 * Builds the fixed table of remote keys. Each ChannelRef pairs a display title with a numeric code
 * string, a button view id and a drawable resource id. Titles come from localized string
 * resources, except for the ten digit keys, which use the digit itself. The list keeps insertion
 * order, so index positions follow the order of the add calls below.
 */
package app.remote.ui;

import android.content.Context;
import android.content.res.Resources;

import de.zenrotec.dreamepg.premium.R;

import java.util.ArrayList;

import app.model2.ChannelRef;

public final class RemoteKeyList {
    /**
     * This is a raw ArrayList, so callers get elements back as Object and must cast them to
     * ChannelRef. Only the constructor fills it, but the list itself stays mutable.
     */
    public final ArrayList keys = new ArrayList();

    public RemoteKeyList(Context c) {
        // Strings are read through the passed Context's Resources, so titles follow that context's
        // current locale.
        Resources r = c.getResources();

        // The four colour keys come first. Their button ids are the same four that both click
        // listeners leave out of the active-background highlight.
        keys.add(new ChannelRef(r.getString(R.string.rc_red), "398", R.id.imageButtonRCRed, R.drawable.card_red));
        keys.add(new ChannelRef(r.getString(R.string.rc_green), "399", R.id.imageButtonRCGreen, R.drawable.card_green));
        keys.add(new ChannelRef(r.getString(R.string.rc_yellow), "400", R.id.imageButtonRCYellow, R.drawable.card_yellow));
        keys.add(new ChannelRef(r.getString(R.string.rc_blue), "401", R.id.imageButtonRCBlue, R.drawable.card_blue));
        keys.add(new ChannelRef(r.getString(R.string.rc_rewind), "165", R.id.imageButtonRCRewind, R.drawable.ic_fast_rewind_white_48dp));
        keys.add(new ChannelRef(r.getString(R.string.rc_forward), "163", R.id.imageButtonRCForw, R.drawable.ic_fast_forward_white_48dp));
        keys.add(new ChannelRef(r.getString(R.string.rc_play), "164", R.id.imageButtonRCPlay, R.drawable.ic_play_arrow_white_48dp));
        // Pause is the only entry whose button id is 0 rather than an R.id value.
        keys.add(new ChannelRef(r.getString(R.string.rc_pause), "119", 0, R.drawable.ic_pause_white_48dp));
        keys.add(new ChannelRef(r.getString(R.string.rc_stop), "128", R.id.imageButtonRCStop, R.drawable.ic_stop_white_48dp));
        // Entries such as menu, info, OK and the digits pass 0 in place of an R.drawable value.
        keys.add(new ChannelRef(r.getString(R.string.rc_menu), "139", R.id.imageButtonRCMenu, 0));
        keys.add(new ChannelRef(r.getString(R.string.rc_info), "358", R.id.imageButtonRCInfo, 0));
        keys.add(new ChannelRef(r.getString(R.string.rc_up), "103", R.id.imageButtonRCTop, R.drawable.ic_keyboard_arrow_up_white_48dp));
        keys.add(new ChannelRef(r.getString(R.string.rc_left), "105", R.id.imageButtonRCLeft, R.drawable.ic_keyboard_arrow_left_white_48dp));
        keys.add(new ChannelRef(r.getString(R.string.rc_right), "106", R.id.imageButtonRCRight, R.drawable.ic_keyboard_arrow_right_white_48dp));
        keys.add(new ChannelRef(r.getString(R.string.rc_down), "108", R.id.imageButtonRCDown, R.drawable.ic_keyboard_arrow_down_white_48dp));
        keys.add(new ChannelRef(r.getString(R.string.rc_ok), "352", R.id.imageButtonRCOK, 0));
        keys.add(new ChannelRef(r.getString(R.string.rc_help), "138", R.id.imageButtonRCHelp, 0));
        keys.add(new ChannelRef(r.getString(R.string.rc_exit), "174", R.id.imageButtonRCExit, 0));
        keys.add(new ChannelRef(r.getString(R.string.rc_bqup), "402", R.id.imageButtonRCBqUp, R.drawable.ic_file_upload_white_48dp));
        keys.add(new ChannelRef(r.getString(R.string.rc_bqdown), "403", R.id.imageButtonRCBqDown, R.drawable.ic_file_download_white_48dp));
        keys.add(new ChannelRef(r.getString(R.string.rc_volup), "115", R.id.imageButtonRCVolUp, R.drawable.ic_volume_up_white_48dp));
        keys.add(new ChannelRef(r.getString(R.string.rc_voldown), "114", R.id.imageButtonRCVolDown, R.drawable.ic_volume_down_white_48dp));
        keys.add(new ChannelRef(r.getString(R.string.rc_video), "393", R.id.imageButtonRCVideo, 0));
        keys.add(new ChannelRef(r.getString(R.string.rc_audio), "392", R.id.imageButtonRCAudio, 0));
        keys.add(new ChannelRef(r.getString(R.string.rc_prev), "412", R.id.imageButtonRCBack, R.drawable.ic_skip_previous_white_48dp));
        keys.add(new ChannelRef(r.getString(R.string.rc_next), "407", R.id.imageButtonRCSkip, R.drawable.ic_skip_next_white_48dp));
        keys.add(new ChannelRef(r.getString(R.string.rc_record), "167", R.id.imageButtonRCRecord, 0));
        keys.add(new ChannelRef(r.getString(R.string.rc_mute), "113", R.id.imageButtonRCMute, R.drawable.ic_volume_off_white_48dp));
        keys.add(new ChannelRef(r.getString(R.string.rc_power), "116", R.id.imageButtonRCPower, R.drawable.ic_settings_power_white_48dp));
        keys.add(new ChannelRef(r.getString(R.string.rc_tv), "377", R.id.imageButtonRCTV, 0));
        keys.add(new ChannelRef(r.getString(R.string.rc_radio), "385", R.id.imageButtonRCRadio, 0));
        keys.add(new ChannelRef(r.getString(R.string.rc_videotext), "388", R.id.imageButtonRCVideoText, 0));
        // Digit keys use the digit as a literal title. For 1 to 9 the code string is one above the
        // digit, for example "1" maps to "2" and "9" to "10", while 0 takes the next code, "11".
        keys.add(new ChannelRef("0", "11", R.id.imageButtonRC0, 0));
        keys.add(new ChannelRef("1", "2", R.id.imageButtonRC1, 0));
        keys.add(new ChannelRef("2", "3", R.id.imageButtonRC2, 0));
        keys.add(new ChannelRef("3", "4", R.id.imageButtonRC3, 0));
        keys.add(new ChannelRef("4", "5", R.id.imageButtonRC4, 0));
        keys.add(new ChannelRef("5", "6", R.id.imageButtonRC5, 0));
        keys.add(new ChannelRef("6", "7", R.id.imageButtonRC6, 0));
        keys.add(new ChannelRef("7", "8", R.id.imageButtonRC7, 0));
        keys.add(new ChannelRef("8", "9", R.id.imageButtonRC8, 0));
        // The digit 9 closes the list, at index 41 of 42 entries.
        keys.add(new ChannelRef("9", "10", R.id.imageButtonRC9, 0));
    }
}
