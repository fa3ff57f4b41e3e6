/*
 * Holds one fan schedule entry (a fan speed index, a time of day in minutes and a day bitmask) and
 * turns each into display text through string resources. Bits 0 to 6 of the mask pick days
 * starting at Sunday, and bit 7 marks the entry as enabled.
 */
package app.ble.scan;

import com.cynorix.isd.uno_next.R;

import app.device.CommonUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

public class UnoSchedule {
    public int fanSpeed;
    public int daysMask;
    public int minutes;

    @Override
    public String toString() {
        String msg = "UnoSchedule(";

        msg += getFanSpeedText() + "/";
        msg += getTimeText() + "/";
        msg += getDaysText();

        // Bit 7 is the enable flag: 0x85 is enabled on days 0 and 2.
        boolean enabled = (daysMask & 0x80) > 0;
        msg += " enable=" + enabled + ")";

        return msg;
    }

    public UnoSchedule(int _fanSpeed, int _minutes, int _daysMask) {
        fanSpeed = _fanSpeed;
        daysMask = _daysMask;
        minutes = _minutes;
    }

    public static ArrayList<String> getWeekdayNames() {
        DateFormatSymbols symbols = DateFormatSymbols.getInstance();
        // getShortWeekdays has an empty entry at index 0, since Calendar numbers Sunday as 1.
        // Skipping empty names leaves seven entries, from Sunday to Saturday.
        String[] weekdays = symbols.getShortWeekdays();

        ArrayList<String> names = new ArrayList<>();
        for (String name : weekdays) {
            if (name.length() > 0) {
                names.add(name);
            }
        }
        return names;
    }


    public static String speedLabel(int index) {
        int labelId[] = {R.string.off, R.string.fan_speed_low, R.string.fan_speed_med,
                R.string.fan_speed_high, R.string.off, R.string.off, R.string.mode_turbo, R.string.mode_smart};
        // Indices 6 and 7 are checked before the range test and get the smart label in front. Any
        // value below 0 or above 7 shows the ERV error text.
        if (index == 6) {
            String res = CommonUtils.getStringRes(R.string.smart);
            res += " " + CommonUtils.getStringRes(R.string.mode_turbo);
            return res;
        } else if (index == 7) {
            String res = CommonUtils.getStringRes(R.string.smart);
            res += " " + CommonUtils.getStringRes(R.string.mode_smart);
            return res;
        } else if (index < 0 || index >= 8) {
            return CommonUtils.getStringRes(R.string.erv_error);
        }
        return CommonUtils.getStringRes(labelId[index]);
    }

    public String getDaysText() {
        ArrayList<String> weekdays = getWeekdayNames();

        String text = "";
        // Bit 7 is masked off so an enabled schedule still matches the fixed day sets. Bit 0 is
        // Sunday (row 0 of the day picker): 0x41 is Sunday and Saturday, and 0x3E is bits 1 to 5.
        int days = daysMask & 0x7F;
        if (days == 0x41) {
            return CommonUtils.getStringRes(R.string.weekends);
        } else if (days == 0x3E) {
            return CommonUtils.getStringRes(R.string.weekdays);
        } else if (days == 0x7F) {
            return CommonUtils.getStringRes(R.string.everyday);
        }

        // Bit 7 is never read here because the loop stops at bit 6. A mask of 0x85 lists the first
        // and third names, Sun and Tue in an English locale.
        for (int index = 0; index < 7; index++) {

            if ((daysMask & (1 << index)) > 0) {
                text += weekdays.get(index) + ",";
            }
        }

        if (text.length() > 0) {
            text = text.substring(0, text.length() - 1);
        }

        // A mask with no day bits shows the empty-value placeholder, padded with spaces.
        if (text.length() == 0) {
            text += " ";
            text += CommonUtils.getStringRes(R.string.empty_sensor_value);
            text += " ";
        }

        return text;
    }

    public String getTimeText() {
        String text = "";
        // Minutes past midnight are split into hours and minutes: 605 gives 10:05. Values of 1440
        // or more are not wrapped, so 1500 shows as 25:00.
        int hour = minutes / 60;
        int mins = minutes % 60;

        text += String.format("%02d:%02d", hour, mins);
        return text;
    }

    public String getFanSpeedText() {
        return speedLabel(fanSpeed);
    }


}
