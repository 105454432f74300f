/*
 * Corrects a target's latitude/longitude from measured distances. With one anchor, the target's
 * degree offset from the anchor is rescaled so that its haversine distance equals the measured
 * one. With two anchors, each distance becomes a circle on the unit sphere, and both circle
 * intersections are found in BigDecimal arithmetic. The intersection nearer the uncorrected target
 * is returned. The four-argument overload measures the first distance itself before delegating.
 * Degenerate or non-touching circles raise IllegalStateException.
 */
package com.jalvivia.yards.ui.utils;

import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MarkerUtils {

    /**
     * Metres-to-nautical-miles factor, about 1/1852.
     */
    private static double NAUTICAL_MILE_IN_METER = 0.000539957;

    /**
     * Divisor for the averaging step in sqrt.
     */
    private static final BigDecimal TWO = BigDecimal.ONE.add(BigDecimal.ONE);

    private MarkerUtils() {
        throw new IllegalStateException("No instances please!");
    }

    public static double[] calculateCorrectedLatLng(double[] correctionTargetLatLng, double[] correctionAnchorLatLng, Double targetDistance) {
        // Offsets are in degrees; scaling both by targetDistance/previousDistance keeps the
        // anchor-to-target direction. Example: anchor (0,0), target (0.001,0) is about 111.3 m
        // away, so a targetDistance of 55.65 gives ratio 0.5 and result (0.0005,0). A target equal
        // to the anchor gives 0/0, so both coordinates become NaN.
        Double dLat = correctionTargetLatLng[0] - correctionAnchorLatLng[0];
        Double dLng = correctionTargetLatLng[1] - correctionAnchorLatLng[1];
        Double previousDistance = degreesToMeters(correctionTargetLatLng[0], correctionTargetLatLng[1],
                correctionAnchorLatLng[0], correctionAnchorLatLng[1]);
        dLat *= (targetDistance / previousDistance);
        dLng *= (targetDistance / previousDistance);
        dLat = dLat + correctionAnchorLatLng[0];
        dLng = dLng + correctionAnchorLatLng[1];
        return new double[]{dLat, dLng};
    }

    public static double[] calculateCorrectedLatLng(double[] correctionTarget,
                                                    double[] firstAnchor,
                                                    double[] secondAnchor,
                                                    double secondDistance) {
        // The first circle keeps the target's present haversine distance to firstAnchor; only
        // secondDistance comes from a measurement.
        double firstDistance = degreesToMeters(correctionTarget[0], correctionTarget[1],
                firstAnchor[0], firstAnchor[1]);
        return calculateCorrectedLatLng(correctionTarget, firstAnchor, firstDistance, secondAnchor, secondDistance);
    }

    public static double[] calculateCorrectedLatLng(double[] correctionTarget,
                                                    double[] firstAnchor,
                                                    double firstDistance,
                                                    double[] secondAnchor,
                                                    double secondDistance) {
        // fromLatLng rewrites these two arrays to radians in place, so the caller's firstAnchor
        // and secondAnchor hold radians after this call; correctionTarget stays in degrees.
        GeocentricPoint firstPoint = GeocentricPoint.fromLatLng(firstAnchor);
        GeocentricPoint secondPoint = GeocentricPoint.fromLatLng(secondAnchor);

        // One nautical mile spans one arc-minute, so nm/60 gives degrees and ×π/180 gives the
        // radius as a sphere angle. Example: 1852 m ≈ 1.0 nm → 1/60° ≈ 0.000291 rad.
        firstDistance *= NAUTICAL_MILE_IN_METER;
        secondDistance *= NAUTICAL_MILE_IN_METER;
        double firstDistanceAngle = (firstDistance * Math.PI / 60.0) / 180.0;
        double secondDistanceAngle = (secondDistance * Math.PI / 60.0) / 180.0;

        // Dot product of two unit vectors: the cosine of the angle between the anchors.
        BigDecimal d = firstPoint.y.multiply(secondPoint.y)
                .add(firstPoint.x.multiply(secondPoint.x))
                .add(firstPoint.z.multiply(secondPoint.z));
        // A square of 1 means the anchors coincide or are antipodal, and 1 − d² below would be
        // zero.
        if (d.pow(2).equals(BigDecimal.ONE)) {
            throw new IllegalStateException("Points product square is 1, vectors are either the same, or antipodal");
        }

        BigDecimal angle;
        BigDecimal dSquare = d.pow(2);
        // Finds angle and beta so that angle·P1 + beta·P2 lies in both circle planes: angle = (cos
        // r1 − d·cos r2)/(1 − d²), beta = (cos r2 − d·cos r1)/(1 − d²), each to 1000 decimal
        // places.
        angle = BigDecimal.valueOf(Math.cos(firstDistanceAngle))
                .subtract(d.multiply(BigDecimal.valueOf(Math.cos(secondDistanceAngle))))
                .divide(BigDecimal.ONE.subtract(dSquare), 1000, RoundingMode.HALF_EVEN);
        BigDecimal beta = BigDecimal.valueOf(Math.cos(secondDistanceAngle))
                .subtract(d.multiply(BigDecimal.valueOf(Math.cos(firstDistanceAngle))))
                .divide(BigDecimal.ONE.subtract(dSquare), 1000, RoundingMode.HALF_EVEN);

        GeocentricPoint directPoint = new GeocentricPoint(
                firstPoint.x.multiply(angle).add(secondPoint.x.multiply(beta)).doubleValue(),
                firstPoint.y.multiply(angle).add(secondPoint.y.multiply(beta)).doubleValue(),
                firstPoint.z.multiply(angle).add(secondPoint.z.multiply(beta)).doubleValue());

        // Squared length of the in-plane point; intersections exist only while it is below 1, that
        // is, inside the unit sphere.
        BigDecimal directDistance = directPoint.x.multiply(directPoint.x)
                .add(directPoint.y.multiply(directPoint.y))
                .add(directPoint.z.multiply(directPoint.z));

        // A tangent case, where the length is exactly 1, is rejected too.
        if (directDistance.doubleValue() >= 1.0) {
            throw new IllegalStateException("No solutions found, circles not touching");
        }

        // Cross product P1 × P2, normal to the anchors' plane. Its middle component is negated by
        // multiplying by 0 − 1.
        GeocentricPoint crossPoint = new GeocentricPoint(
                firstPoint.y.multiply(secondPoint.z).subtract(firstPoint.z.multiply(secondPoint.y)),
                BigDecimal.ZERO
                        .subtract(BigDecimal.ONE)
                        .multiply(firstPoint.x.multiply(secondPoint.z).subtract(firstPoint.z.multiply(secondPoint.x))),
                firstPoint.x.multiply(secondPoint.y).subtract(firstPoint.y.multiply(secondPoint.x)));

        BigDecimal crossPointNorthDistance = crossPoint.x.multiply(crossPoint.x)
                .add(crossPoint.y.multiply(crossPoint.y))
                .add(crossPoint.z.multiply(crossPoint.z));

        if (crossPointNorthDistance.equals(BigDecimal.ZERO)) {
            throw new IllegalStateException("No solution found, circle centers are either the same or antipodal");
        }

        // t = sqrt((1 − |direct|²) / |cross|²) moves from directPoint along the normal, both ways,
        // until the unit sphere is reached. The root is taken in double through a plain-string
        // round trip, so t carries only double precision.
        BigDecimal tSquareTop = BigDecimal.ONE
                .setScale(1000, RoundingMode.HALF_UP)
                .subtract(directDistance);
        BigDecimal t = BigDecimal.valueOf(Math.sqrt(Double.valueOf(
                tSquareTop.divide(crossPointNorthDistance, 1000, RoundingMode.HALF_UP).toPlainString())));

        GeocentricPoint firstTargetPoint = new GeocentricPoint(
                directPoint.x.add(crossPoint.x.multiply(t)),
                directPoint.y.add(crossPoint.y.multiply(t)),
                directPoint.z.add(crossPoint.z.multiply(t)));
        GeocentricPoint secondTargetPoint = new GeocentricPoint(
                directPoint.x.subtract(crossPoint.x.multiply(t)),
                directPoint.y.subtract(crossPoint.y.multiply(t)),
                directPoint.z.subtract(crossPoint.z.multiply(t)));

        // Inverts fromLatLng: lat = atan2(z, √(x²+y²)), lng = atan2(y, x), both converted to
        // degrees.
        double[] firstTarget = new double[]{
                Math.toDegrees(Math.atan2(firstTargetPoint.z.doubleValue(),
                        Math.sqrt(firstTargetPoint.x.multiply(firstTargetPoint.x)
                                .add(firstTargetPoint.y.multiply(firstTargetPoint.y)).doubleValue()))),
                Math.toDegrees(Math.atan2(firstTargetPoint.y.doubleValue(), firstTargetPoint.x.doubleValue()))};
        double[] secondTarget = new double[]{
                Math.toDegrees(Math.atan2(secondTargetPoint.z.doubleValue(),
                        Math.sqrt(secondTargetPoint.x.multiply(secondTargetPoint.x)
                                .add(secondTargetPoint.y.multiply(secondTargetPoint.y)).doubleValue()))),
                Math.toDegrees(Math.atan2(secondTargetPoint.y.doubleValue(), secondTargetPoint.x.doubleValue()))};

        double dLat1 = firstTarget[0] - correctionTarget[0];
        double dLng1 = firstTarget[1] - correctionTarget[1];
        double dLat2 = secondTarget[0] - correctionTarget[0];
        double dLng2 = secondTarget[1] - correctionTarget[1];

        // Compares squared degree offsets from the uncorrected target; on a tie, the second
        // candidate wins.
        if (dLat1 * dLat1 + dLng1 * dLng1 < dLat2 * dLat2 + dLng2 * dLng2) {
            return firstTarget;
        } else {
            return secondTarget;
        }
    }

    /**
     * Haversine distance using the equatorial radius 6378.137 km, returned in metres. Example:
     * 0.001° of latitude ≈ 111.3 m.
     */
    private static double degreesToMeters(double lat1, double lon1, double lat2, double lon2) { // generally used geo measurement function
        double R = 6378.137; // Radius of earth in KM
        double dLat = lat2 * Math.PI / 180 - lat1 * Math.PI / 180;
        double dLon = lon2 * Math.PI / 180 - lon1 * Math.PI / 180;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;
        return d * 1000; // meters
    }

    /**
     * Newton iteration x ← (A/x + x)/2 at scale 1000, seeded with the double root, until two
     * successive values are equal under BigDecimal.equals. A = 0 seeds 0, which already equals x0,
     * so it returns at once. A negative A makes Math.sqrt return NaN, and the BigDecimal
     * constructor rejects NaN with NumberFormatException.
     */
    public static BigDecimal sqrt(BigDecimal A) {
        BigDecimal x0 = new BigDecimal("0");
        BigDecimal x1 = new BigDecimal(Math.sqrt(A.doubleValue()));
        while (!x0.equals(x1)) {
            x0 = x1;
            x1 = A.divide(x0, 1000, BigDecimal.ROUND_HALF_EVEN);
            x1 = x1.add(x0);
            x1 = x1.divide(TWO, 1000, BigDecimal.ROUND_HALF_EVEN);
        }
        return x1;
    }

    private static class GeocentricPoint {
        final BigDecimal x;
        final BigDecimal y;
        final BigDecimal z;

        static GeocentricPoint fromLatLng(double[] latLng) {
            // Converts the given array to radians in place, then to a unit vector
            latLng[0] = Math.toRadians(latLng[0]);
            latLng[1] = Math.toRadians(latLng[1]);

            // Unit vector with z toward the north pole and x toward longitude 0 on the equator.
            return new GeocentricPoint(
                    Math.cos(latLng[1]) * Math.cos(latLng[0]),
                    Math.sin(latLng[1]) * Math.cos(latLng[0]),
                    Math.sin(latLng[0])
            );
        }

        public static GeocentricPoint fromLatLng(LatLng latLng) {
            // A fresh array is built here, so the LatLng overload never alters its input.
            return fromLatLng(new double[]{latLng.latitude, latLng.longitude});
        }

        private GeocentricPoint(BigDecimal x, BigDecimal y, BigDecimal z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        private GeocentricPoint(double x, double y, double z) {
            // valueOf uses the double's shortest decimal string, not its exact binary expansion.
            this.x = BigDecimal.valueOf(x);
            this.y = BigDecimal.valueOf(y);
            this.z = BigDecimal.valueOf(z);
        }

        @Override
        public String toString() {
            return "GeocentricPoint{" +
                    "x=" + x.doubleValue() +
                    ", y=" + y.doubleValue() +
                    ", z=" + z.doubleValue() +
                    '}';
        }
    }
}
