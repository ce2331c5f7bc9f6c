package app.location;

import com.telnodor.locationsender.MainActivity;

import java.util.ArrayList;

public final class TrackEntryHelper {

    public static void addEntry(MainActivity activity, String text, int status, ArrayList<MainActivity.Period> listData) {
        // Period is an inner class of the activity, so it must be created through an activity
        // instance.
        MainActivity.Period menu = activity.new Period(text, status);
        listData.add(menu);
    }
}
