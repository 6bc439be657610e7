/*
 * Two even-odd point-in-polygon tests, each treating its corner array as a closed ring.
 * PointIsInRegion works on LatLng corners and casts a ray toward increasing longitude, shifting
 * negative longitudes by 360 for antimeridian crossings. PointIsInBoundary works on float PointF
 * corners and counts edge crossings. In both, an odd number of crossings means the point is
 * inside.
 */
package com.calvirix.driverlog.utils;

public class BoundaryUtils {
    public class PointF {
        public float Lat;
        public float Lon;

        public PointF(float Lat, float Long) {
            this.Lat = Lat;
            this.Lon = Long;
        }
    }

    static public class LatLng {
        double Latitude;
        double Longitude;
        LatLng(double latitude, double longitude) {
            Latitude = latitude;
            Longitude = longitude;
        }
    }

    public static boolean PointIsInRegion(double Latitude, double Longitude, LatLng[] thePath) {
        LatLng point = new LatLng(Latitude, Longitude);
        boolean inPoly = false;
        // Each crossed edge flips inPoly. For example, a point inside a square crosses one edge
        // and ends true, while a point outside crosses zero or two.
        for (int i = 0; i < thePath.length; i++) {
            // segment to the next corner, wrapping around to the first one
            int j = (i + 1 >= thePath.length) ? 0 : i + 1;
            if (RayCrossesSegment(point, thePath[i], thePath[j]))
                inPoly = !inPoly;
        }
        return inPoly;
    }

   static boolean RayCrossesSegment(LatLng point, LatLng a, LatLng b) {
        double px = point.Longitude,
                py = point.Latitude,
                ax = a.Longitude,
                ay = a.Latitude,
                bx = b.Longitude,
                by = b.Latitude;
        // Orders the endpoints so a is the lower one by latitude.
        if (ay > by) {
            ax = b.Longitude;
            ay = b.Latitude;
            bx = a.Longitude;
            by = a.Latitude;
        }
        // alter longitude to cater for 180 degree crossings
        if (px < 0.0) { px += 360; };
        if (ax < 0.0) { ax += 360; };
        if (bx < 0.0) { bx += 360; };

        // Nudges the point off vertex latitudes so a vertex shared by two edges is not counted
        // twice.
        if (py == ay || py == by) py += 0.00000001;
        // Rejects edges outside the point's latitude span or lying wholly west of it; an edge
        // wholly east is always hit.
        if ((py > by || py < ay) || (px > Math.max(ax, bx))) return false;
        if (px < Math.min(ax, bx)) return true;

        // Compares the edge slope with the slope from a to the point. A blue value at or above red
        // puts the point west of the edge, so the eastward ray crosses it; a vertical line is
        // given Float.MAX_VALUE.
        double red = (ax != bx) ? ((by - ay) / (bx - ax)) : Float.MAX_VALUE;
        double blue = (ax != px) ? ((py - ay) / (px - ax)) : Float.MAX_VALUE;
        return (blue >= red);
    }



    /**
     * Needs at least one corner, because the closing edge reads the last and first elements.
     */
    public static boolean PointIsInBoundary(PointF smallPoint, PointF[] bigPolygon) {
        int count = 0;
        for (int i = 1; i < bigPolygon.length; i++) {
            if (DoesIntersect(smallPoint, bigPolygon[i], bigPolygon[i - 1]))
                count++;
        }
        if (DoesIntersect(smallPoint, bigPolygon[bigPolygon.length - 1], bigPolygon[0]))
            count++;
        return count % 2 != 0;
    }

    /**
     * Here each PointF's Lat field is the axis the edge must straddle, and the edge's interpolated
     * Lon is compared against the point's Lon.
     */
    private static boolean DoesIntersect(PointF pointInPoly, PointF polyPt1, PointF polyPt2) {
        float polyPt1Lon = polyPt2.Lat;
        float polyPt1Lat = polyPt2.Lon;
        float polyPt2Lon = polyPt1.Lat;
        float polyPt2Lat = polyPt1.Lon;

        // The half-open test (< on one side, >= on the other) counts a vertex on the line for only
        // one of its edges and keeps the division denominator nonzero.
        if ((polyPt1Lon < pointInPoly.Lat && polyPt2Lon >= pointInPoly.Lat) || (polyPt1Lon >= pointInPoly.Lat && polyPt2Lon < pointInPoly.Lat))
            return (polyPt1Lat - polyPt2Lat) / (polyPt1Lon - polyPt2Lon) * (pointInPoly.Lat - polyPt2Lon) + polyPt2Lat > pointInPoly.Lon;
        return false;
    }
}
