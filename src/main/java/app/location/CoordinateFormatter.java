package app.location;

import java.util.Locale;

/**
 * Formatting is static; an instance only carries the hemisphere labels, which TrackingState
 * overwrites with localized strings.
 */
public class CoordinateFormatter {

    public static CoordinateFormatter instance = null;

    public String north = "N", south = "S", east = "E", west = "W";

    /**
     * Gives "DDD:MM:SS.s" with seconds or "DDD:MM.mmm" without; e.g. 12.5 gives " 12:30:0.0" or "
     * 12:30.000". Negative input gets a leading '-'.
     */
    public static String formatCoordinate(double degrees, boolean showSeconds) {
        StringBuilder straCoord = new StringBuilder(); // We're going to piece together the coordinate string here.
        if (degrees < 0) { // We'll just display a pos or neg degrees.
            straCoord.append('-');
            degrees = -degrees;
        }
        // Rounded to the last digit shown, so 59.96 s carries into the minutes and degrees, then
        // set a quarter of that step up, so the floors below cannot lose a unit to binary error.
        double step = showSeconds ? 1 / 36000.0 : 1 / 60000.0;
        degrees = (Math.round(degrees / step) + 0.25) * step;
        int degreesAsInt = (int) Math.floor(degrees);
        straCoord.append(String.format("%3d", degreesAsInt));
        straCoord.append(':');
        double minutes = (degrees - degreesAsInt) * 60.0; // Get minutes from decimal degrees.
        if (showSeconds) {
            int minutesAsInt = (int) Math.floor(minutes);
            straCoord.append(String.format("%02d", minutesAsInt));
            straCoord.append(':');
            double seconds = (minutes - minutesAsInt) * 60.0; // Get seconds from decimal minutes.
            straCoord.append(String.format(Locale.US, "%02.1f", seconds));
        } else {
            straCoord.append(String.format(Locale.US, "%02.3f", minutes));
        }
        return straCoord.toString();
    }
}
