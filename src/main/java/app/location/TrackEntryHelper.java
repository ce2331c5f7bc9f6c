package app.location;

import com.telnodor.locationsender.MainActivity;

import java.util.ArrayList;

public final class TrackEntryHelper {

    public static void addEntry(MainActivity activity, String label, int minutes, ArrayList<MainActivity.Period> periods) {
        // Period is an inner class of the activity, so it must be created through an activity
        // instance.
        MainActivity.Period period = activity.new Period(label, minutes);
        periods.add(period);
    }
}
