/*
 * Mirrors the directions service's JSON reply as plain fields and adds shortcuts that read only
 * the first route and that route's first leg. getDefaultRoute and getDefaultLeg return null when
 * their arrays are missing or empty, and the duration, distance and text getters pass that null
 * on. getPath goes straight to the first route. PolyLine decodes the compact overview polyline
 * string into LatLng points.
 */
package it.selbera.milanointaxi.taxi.api;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class DirectionsResponse {
    public String status;
    public Route[] routes;

    /**
     * Only routes[0] is used; every shortcut below ignores any alternative routes after it.
     */
    public Route getDefaultRoute() {
        return routes == null || routes.length == 0 ? null : routes[0];
    }

    public Leg getDefaultLeg() {
        return getDefaultRoute() == null ? null : getDefaultRoute().getDefaultLeg();
    }

    /**
     * Returning a boxed Integer lets the missing-leg case yield null; otherwise the leg's int is
     * autoboxed.
     */
    public Integer getDuration() {
        return getDefaultLeg() == null ? null : getDefaultLeg().getDuration();
    }

    public Integer getDistance() {
        return getDefaultLeg() == null ? null : getDefaultLeg().getDistance();
    }

    public String getDurationText() {
        return getDefaultLeg() == null ? null : getDefaultLeg().getDurationText();
    }

    public String getDistanceText() {
        return getDefaultLeg() == null ? null : getDefaultLeg().getDistanceText();
    }

    public ArrayList<LatLng> getPath() {
        return getDefaultRoute().getPath();
    }

    public static class Route {
        public Bounds bounds;
        public String copyrights;
        public Leg[] legs;
        public PolyLine overview_polyline;
        public String summary;
        public String[] warnings;
        public int[] waypoint_order;
        public int[] optimized_waypoint_indexes;

        public Leg getDefaultLeg() {
            return legs == null || legs.length == 0 ? null : legs[0];
        }

        public ArrayList<LatLng> getPath() {
            return overview_polyline == null ? null : overview_polyline.getPath();
        }
    }

    public static class Leg {
        public ValueText distance;
        public ValueText duration;
        public String end_address;
        public Location end_location;
        public String start_address;
        public Location start_location;
        public Step[] steps;

        public int getDuration() {
            return duration.value;
        }

        public int getDistance() {
            return distance.value;
        }

        public String getDurationText() {
            return duration.text;
        }

        public String getDistanceText() {
            return distance.text;
        }
    }

    public static class Bounds {
        public Location northeast;
        public Location southwest;
    }

    public static class Step {
        public ValueText distance;
        public ValueText duration;
        public Location end_location;
        public String html_instructions;
        public String maneuver;
        public PolyLine polyline;
        public Location start_location;
        public String travel_mode;
    }

    public static class Location {
        public double lat;
        public double lng;
    }

    public static class ValueText {
        public int value;
        public String text;
    }

    public static class PolyLine {
        public String points;

        /**
         * Decodes the encoded polyline format. Each coordinate is a run of characters, and each
         * character minus 63 gives a 6-bit chunk. The chunk's low 5 bits are data and its 0x20 bit
         * says another chunk follows. Chunks are joined least significant first.
         */
        public ArrayList<LatLng> getPath() {
            if (points == null) {
                return null;
            }

            ArrayList<LatLng> path = new ArrayList<>();
            // Each pass of the loop consumes one latitude run and then one longitude run. A string
            // that ends partway through a pair makes charAt throw StringIndexOutOfBoundsException.
            for (int index = 0, length = points.length(), lat = 0, lng = 0; index < length; ) {
                int b, shift = 0, result = 0;
                do {
                    b = points.charAt(index++) - 63;
                    result |= (b & 0x1F) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The lowest bit carries the sign: odd results are inverted, even ones are halved.
                // So a lone 'A' (b=2) adds +1 and a lone '@' (b=1) adds -1. Each value is a change
                // from the previous point, which is why lat and lng are running sums.
                lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

                shift = 0;
                result = 0;
                do {
                    b = points.charAt(index++) - 63;
                    result |= (b & 0x1F) << shift;
                    shift += 5;
                } while (b >= 0x20);
                lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
                // Coordinates are integers in units of 1e-5 degrees, so an accumulated lat of
                // 4546421 becomes 45.46421.
                path.add(new LatLng(((double) lat) * 1e-5, ((double) lng) * 1e-5));
            }

            return path;
        }
    }
}
