/*
 * Multiplies and transposes dense matrices stored as arrays of rows, each into a newly allocated
 * result.
 */
package se.obvonia.math;

public class MatrixMultiplication {
    public static double[][] multiply(double[][] ah, double[][] bh) {
        // The result has ah's row count and bh's column count, and each cell sums ah's row against
        // bh's column, so a 2×3 times 3×4 product gives 2×4.
        double r[][] = new double[ah.length][bh[0].length];
        for (int rr = 0; rr < r.length; rr++) {
            for (int rc = 0; rc < r[0].length; rc++) {
                for (int i = 0; i < ah[0].length; i++)
                    r[rr][rc] += ah[rr][i] * bh[i][rc];
            }
        }
        return r;
    }
    public static double[][] transponate(double[][] ah) {
        // An empty input yields a 0-by-0 result instead of reading a first row that does not
        // exist.
        double t[][] = new double[ah.length == 0 ? 0 : ah[0].length][ah.length];
        for (int rr = 0; rr < t.length; rr++) {
            for (int rc = 0; rc < ah.length; rc++) {
                t[rr][rc] = ah[rc][rr];
            }
        }
        return t;
    }

}
