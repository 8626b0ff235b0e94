/*
 * Static helpers for plane angles in radians, distances between points and hyperbolic functions
 * built from exp and log.
 */
package se.obvonia.math;

public class XMath {
    public static final double PIMUL2 = 2 * Math.PI;
    public static final double PIDIV2 = Math.PI / 2;
    public static final double PIDIV4 = Math.PI / 4;
    public static final double PIDIV6 = Math.PI / 6;
    public static final double PIDIV8 = Math.PI / 8;

    /**
     * Gives the shortest separation of two angles when both lie in [0, 2π), so 0.1 and 2π−0.1 give
     * 0.2 rather than 2π−0.2.
     */
    public static double diffrad(double a, double b) {
        double d = Math.abs(a - b);
        return Math.min(d, Math.abs(d - PIMUL2));
    }

    /**
     * Returns the direction from the first point to the second in [0, 2π); atan only covers (−π/2,
     * π/2), so the left half-plane adds π and the lower right quadrant adds 2π, and (0,0) to
     * (−1,−1) gives π/4+π = 5π/4.
     */
    public static double angle(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double a = Math.atan(dy / dx);
        if (dx < 0)
            a += Math.PI;
        else if (dy < 0)
            a += Math.PI * 2;
        return a;
    }

    public static double dist(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public static double atanh(double x) {
        return Math.log((1 + x) / (1 - x)) * 0.5;
    }

    public static double cosh(double x) {
        return (Math.exp(x) + Math.exp(-x)) / 2;
    }

    public static double sinh(double x) {
        return (Math.exp(x) - Math.exp(-x)) / 2;
    }

    /**
     * Java's % keeps the dividend's sign, so negative remainders are shifted up: −π/2 becomes
     * 3π/2.
     */
    public static double modrad(double m) {
        double r = m % PIMUL2;
        return r < 0 ? r + PIMUL2 : r;
    }


}
