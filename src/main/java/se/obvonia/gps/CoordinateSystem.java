package se.obvonia.gps;

import se.obvonia.math.MatrixMultiplication;
import se.obvonia.math.XMath;

/**
 * Converts between RT90 and WGS84 using Gauss conformal projection formulas. <br>
 * Converts between Swedish national grid system (SWEREF99TM) and WGS84 using transverse mercator projection formulas. <br>
 */
public class CoordinateSystem
{

  // A few constants for WGS84 (global coordinate system)
  public static final CoordinateSystem WGS84    = new CoordinateSystem(6378137d, 298.257222101d); // Global coordinate system
  /**
   * This is a separate instance from WGS84, even though the ellipsoid is the same, so that the
   * static block can set its projection fields without changing WGS84.
   */
  public static final CoordinateSystem SWEREF99TM    = new CoordinateSystem(6378137d, 298.257222101d); // Swedish national grid system

  protected static final double         RT90_dX = -414.0978567149d;
  protected static final double         RT90_dY = -41.3381489658d;
  protected static final double         RT90_dZ = -603.0627177516d;
  public static final CoordinateSystem  Bessel1841  = new CoordinateSystem(6377397.155d, 299.1528128d);

  public static final CoordinateSystem  RT90        = Bessel1841;              // Alias name

  /**
   * Rotation matrix from WGS84 (normal) geocentric system to geocentric RT90
   */
  protected static final double[][]     RT90R;
  static
  {
    // These fields are set on shared static instances. RT90 is the same object as Bessel1841, so
    // setting RT90 fields also sets them on Bessel1841.
    SWEREF99TM.FN = 0;
    SWEREF99TM.FE = 500000;
    SWEREF99TM.y0 = Math.toRadians(15);
    SWEREF99TM.k0 = 0.9996d;

    RT90.FN = 0;
    RT90.FE = 1500000;
    // This is the central meridian 15°48'29.8" east: 15 + 48/60 + 29.8/3600 ≈ 15.8083 degrees.
    RT90.y0 = Math.toRadians(15.0d + 48.0d / 60.0d + 29.8d / 3600.0d);
    RT90.k0 = 1;

    // Rotation angles given in arc seconds
    double rx = -0.8550434314d * (1.0d / 3600.0d);
    // Convert arc seconds to degrees and then to radians. For example, -0.8550434314 / 3600 ≈
    // -0.00023751 degrees.
    rx = Math.toRadians(rx);
    double ry = 2.1413465185d * (1.0d / 3600.0d);
    ry = Math.toRadians(ry);
    double rz = -7.0227209516d * (1.0d / 3600.0d);
    rz = Math.toRadians(rz);

    final double[][] Rz = { { Math.cos(rz), Math.sin(rz), 0 }, { -Math.sin(rz), Math.cos(rz), 0 }, { 0, 0, 1 } };
    final double[][] Ry = { { Math.cos(ry), 0, -Math.sin(ry) }, { 0, 1, 0 }, { Math.sin(ry), 0, Math.cos(ry) } };
    final double[][] Rx = { { 1, 0, 0 }, { 0, Math.cos(rx), Math.sin(rx) }, { 0, -Math.sin(rx), Math.cos(rx) } };

    // The result is Rz·Ry·Rx. A product of rotations is orthogonal, so its transpose RT90Rinv is
    // its inverse. RT90Rinv is declared after this block, which must assign RT90R before RT90Rinv
    // reads it.
    RT90R = MatrixMultiplication.multiply(MatrixMultiplication.multiply(Rz, Ry), Rx);
  }

  /**
   * Rotation matrix from geocentric RT90 to WGS84 (normal) geocentric system
   */
  protected static final double[][] RT90Rinv = MatrixMultiplication.transponate(RT90R);

  protected double                  FE;
  protected double                  FN;
  protected double                  k0;
  protected double                  y0;

  protected double                  a, finv, f, n;
  protected double                  e2, atak;
  protected double                  A, B, C, D;
  protected double                  B1, B2, B3, B4;
  protected double                  q1, q2, q3, q4;
  protected double                  Astar, Bstar, Cstar, Dstar;

  public CoordinateSystem(double a, double finv)
  {
    super();
    this.a = a;
    this.finv = finv;
    // For finv = 298.257222101 this gives f ≈ 0.0033528, n ≈ 0.0016792 and e2 ≈ 0.0066944. The
    // series below are in powers of n or e2, so their terms shrink fast.
    f = 1.0 / finv;
    n = f / (2.0 - f);
    e2 = f * (2 - f);
    // atak scales the projected series to meters. It is a/(1+n) times a power series in n.
    atak = a / (1 + n) * (1 + Math.pow(n, 2d) * 0.25d + Math.pow(n, 4d) * 0.015625d + Math.pow(n, 6d) * 0.9765625E-3d + Math.pow(n, 8d) * 0.6103515625E-4d);
    // A..D turn geodetic latitude into conformal latitude, and Astar..Dstar turn it back. B1..B4
    // drive the forward projection and q1..q4 the inverse.
    A = e2;
    B = 1.0d / 6.0d * (5.0d * Math.pow(e2, 2) - Math.pow(e2, 3));
    C = 1.0d / 120.0d * (104.0d * Math.pow(e2, 3) - 45 * Math.pow(e2, 4));
    D = (1.0d / 1260.0d) * (1237 * Math.pow(e2, 4));
    B1 = 0.5 * n - (2.0d / 3.0d) * Math.pow(n, 2D) + (5.0d / 16.0d) * Math.pow(n, 3D) + (41.0d / 180.0d) * Math.pow(n, 4D);
    B2 = (13.0d / 48.0d) * Math.pow(n, 2D) - (3.0d / 5.0d) * Math.pow(n, 3D) + (557.0d / 1440.0d) * Math.pow(n, 4D);
    B3 = (61.0d / 240.0d) * Math.pow(n, 3D) - (103.0d / 140.0d) * Math.pow(n, 4D);
    B4 = (49561.0d / 161280.0d) * Math.pow(n, 4D);
    q1 = 0.5 * n - (2.0d / 3.0d) * Math.pow(n, 2D) + (37.0d / 96.0d) * Math.pow(n, 3D) - (1.0d / 360.0d) * Math.pow(n, 4D);
    q2 = (1.0d / 48.0d) * Math.pow(n, 2D) + (1.0d / 15.0d) * Math.pow(n, 3D) - (437.0d / 1440.0d) * Math.pow(n, 4D);
    q3 = (17.0d / 480.0d) * Math.pow(n, 3D) - (37.0d / 840.0d) * Math.pow(n, 4D);
    q4 = (4397.0d / 161280.0d) * Math.pow(n, 4D);
    Astar = e2 + Math.pow(e2, 2) + Math.pow(e2, 3) + Math.pow(e2, 4);
    Bstar = -1.0d / 6.0d * (7.0d * Math.pow(e2, 2) + 17.0d * Math.pow(e2, 3) + 30.0d * Math.pow(e2, 4));
    Cstar = 1.0d / 120.0d * (224.0d * Math.pow(e2, 3) + 889.0d * Math.pow(e2, 4));
    Dstar = -(1.0d / 1260.0d) * (4279.0d * Math.pow(e2, 4));
  }

  public double a()
  {
    return a;
  }

  public double b()
  {
    // The semi-minor axis, b = a(1 - f).
    return a - f * a;
  }

  public double finv()
  {
    return finv;
  }

  public double f()
  {
    return f;
  }

  /**
   * Converts latitude and longitude in the given coordinate system to a 3D position in a geocentric coordinate system. <br>
   * Calculation is based on the given coordinate systems major axis (a) and inverse flattening (finv).
   * 
   * @param cs
   *          The coordinate system that the lon, lat and h coordinates are in
   * @param lonLatH
   *          An array consisting of [0]=longitude, [1]=latitude (both in radians) and [2]=height measured in meters
   * @return A 3D cartesion coordinate in the geocentric coordinate system
   */
  protected static double[] toXYZ(CoordinateSystem cs, double[] lonLatH)
  {
    double fi = lonLatH[1], la = lonLatH[0];
    double h = lonLatH[2];
    double f = cs.f();
    double e2 = f * (2 - f);
    double sx = Math.sin(fi);
    double cx = Math.cos(fi);
    double sy = Math.sin(la);
    double cy = Math.cos(la);

    // red = radius of curvature in the prime vertical
    double red = cs.a() / Math.sqrt(1 - e2 * sx * sx);

    // Z uses N(1 - e2) rather than N, because the polar axis is shorter.
    return new double[] { (red + h) * cx * cy, (red + h) * cx * sy, (red * (1 - e2) + h) * sx };
  }

  /**
   * Transponates geographic longitude and latitude in WGS84 (radians) to geocentric in RT90.
   */
  protected static double[] toRT90XYZFromLatLong(double[] latLongH)
  {
    // The name says RT90, but this holds WGS84 geocentric coordinates until the rotation and shift
    // below are applied.
    final double[] rt90XYZ = toXYZ(WGS84, latLongH);

    double dy2[][] = {
        { rt90XYZ[0] },
        { rt90XYZ[1] },
        { rt90XYZ[2] } };
    double[][] res = MatrixMultiplication.multiply(RT90R, dy2);
    // The rotation comes first and the shift is added after it. toXYZFromRT90LatLong undoes this
    // in reverse order: it removes the shift, then applies the transposed rotation.
    return new double[] { res[0][0] + RT90_dX, res[1][0] + RT90_dY, res[2][0] + RT90_dZ };
  }

  /**
   * Transponates from geographic latitude and longitude in RT90 (BESSEL 1841) to WGS84 global coordinate system (geocentric).
   */
  protected static double[] toXYZFromRT90LatLong(double[] latLongH)
  {
    double[] wgs84XYZ = toXYZ(RT90, latLongH);
    double[][] res = MatrixMultiplication.multiply(RT90Rinv, new double[][] {
        { wgs84XYZ[0] - RT90_dX },
        { wgs84XYZ[1] - RT90_dY },
        { wgs84XYZ[2] - RT90_dZ } });
    return new double[] { res[0][0], res[1][0], res[2][0] };
  }

  /**
   * Converts WGS84 longitude and latitude to RT90 x,y coordinates.
   * 
   * @param latLongH
   *          [0]=WGS84 longitude in degrees, [1]=WGS84 latitude in degrees, [2]=height
   * @return double array: RT90 x,y coordinate for longitude, latitude in meters. Third value [2] is the height.
   */
  public static double[] toRT90FromLatLong(double[] latLongH)
  {
    double dh = latLongH[2];
    // The input is longitude first, in degrees. It is converted to radians because toXYZ expects
    // radians in that order.
    double[] rt90XYZ = toRT90XYZFromLatLong(new double[] { Math.toRadians(latLongH[0]), Math.toRadians(latLongH[1]), latLongH[2] });
    double sinB;
    double cosB;
    double l;
    double latitude;

    // Math.atan returns values in (-π/2, π/2), so this longitude is right only while X is
    // positive.
    l = Math.atan(rt90XYZ[1] / rt90XYZ[0]);
    double lxy = Math.sqrt(rt90XYZ[0] * rt90XYZ[0] + rt90XYZ[1] * rt90XYZ[1]);
    // This is a parametric latitude used as the start for the one-step geodetic latitude formula
    // below. Height is not recovered; the input height dh is returned unchanged.
    double b = Math.atan(rt90XYZ[2] / (lxy * Math.sqrt(1 - RT90.e2)));
    sinB = Math.sin(b);
    cosB = Math.cos(b);

    latitude = Math.atan(
        (rt90XYZ[2] + (Bessel1841.a() * RT90.e2) / Math.sqrt(1 - RT90.e2) * (sinB * sinB * sinB))
            /
            (lxy - Bessel1841.a() * RT90.e2 * (cosB * cosB * cosB)));

    double B = latitude;
    double L1 = l - RT90.y0;
    // Geodetic latitude to conformal latitude.
    double B1 = B - Math.sin(B) * Math.cos(B) * ((RT90.A) + (RT90.B) * Math.pow(Math.sin(B), 2) + (RT90.C) * Math.pow(Math.sin(B), 4) + (RT90.D) * Math.pow(Math.sin(B), 6));

    // Conformal latitude and the offset from the central meridian give the spherical transverse
    // coordinates xi (sB1) and eta (nB1).
    double sB1 = Math.atan(Math.tan(B1) / Math.cos(L1));
    double nB1 = XMath.atanh(Math.cos(B1) * Math.sin(L1));

    // Northing comes from xi and easting from eta. Both are scaled by k0·atak and then shifted by
    // the false origin.
    double N = RT90.k0 * RT90.atak * (sB1 + RT90.B1 * Math.sin(2 * sB1) * XMath.cosh(2 * nB1) + RT90.B2 * Math.sin(4 * sB1) * XMath.cosh(4 * nB1)
        + RT90.B3 * Math.sin(6 * sB1) * XMath.cosh(6 * nB1)
        + RT90.B4 * Math.sin(8 * sB1) * XMath.cosh(8 * nB1))
        + RT90.FN;
    double E = RT90.k0 * RT90.atak * (nB1 + RT90.B1 * Math.cos(2 * sB1) * XMath.sinh(2 * nB1) + RT90.B2 * Math.cos(4 * sB1) * XMath.sinh(4 * nB1)
        + RT90.B3 * Math.cos(6 * sB1) * XMath.sinh(6 * nB1)
        + RT90.B4 * Math.cos(8 * sB1) * XMath.sinh(8 * nB1))
        + RT90.FE;

    // Easting comes first; toLatLongFromRT90 reads [0] as easting and [1] as northing.
    return new double[] { E, N, dh };
  }

  /**
   * Converts RT90 x,y coordinates to WGS84 longitude, latitude and h coordinates.
   * 
   * @param xeta
   *          [0]=RT90 eta coordinate in meters, [1]=RT90 xi coordinate in meters, [2]=height in meters
   * @return double array with 3 values, longitude, latitude (degrees) and height
   */
  public static double[] toLatLongFromRT90(double xeta[])
  {
    double dh = xeta[2];
    double xiPrim, etaPrim, chi, Ks, L, B, l;
    double k0 = RT90.k0;
    double atak = RT90.atak;
    // This removes the false origin and the scale, giving back the dimensionless xi and eta.
    double xi = (xeta[1] - RT90.FN) / (k0 * atak);
    double eta = (xeta[0] - RT90.FE) / (k0 * atak);

    xiPrim = xi - RT90.q1 * Math.sin(2 * xi) * XMath.cosh(2 * eta) - RT90.q2 * Math.sin(4 * xi) * XMath.cosh(4 * eta)
        - RT90.q3 * Math.sin(6 * xi) * XMath.cosh(6 * eta) - RT90.q4 * Math.sin(8 * xi) * XMath.cosh(8 * eta);
    etaPrim = eta - RT90.q1 * Math.cos(2 * xi) * XMath.sinh(2 * eta) - RT90.q2 * Math.cos(4 * xi) * XMath.sinh(4 * eta)
        - RT90.q3 * Math.cos(6 * xi) * XMath.sinh(6 * eta) - RT90.q4 * Math.cos(8 * xi) * XMath.sinh(8 * eta);

    Ks = Math.sin(xiPrim) / XMath.cosh(etaPrim);
    chi = Math.asin(Ks);
    l = Math.atan(XMath.sinh(etaPrim) / Math.cos(xiPrim));

    L = RT90.y0 + l;
    // Conformal latitude to geodetic latitude, still on the Bessel ellipsoid.
    B = chi + Math.sin(chi) * Math.cos(chi) * (RT90.Astar + RT90.Bstar * Math.pow(Math.sin(chi), 2) + RT90.Cstar * Math.pow(Math.sin(chi), 4) + RT90.Dstar * Math.pow(Math.sin(chi), 6));

    // Longitude goes first, because toXYZ reads [0] as longitude.
    final double[] rt90XYZ = toXYZFromRT90LatLong(new double[] { L, B, dh });

    // This turns the result back into geodetic coordinates, now on the WGS84 ellipsoid, using the
    // same one-step latitude formula as the forward direction.
    l = Math.atan(rt90XYZ[1] / rt90XYZ[0]);
    double lxy = Math.sqrt(rt90XYZ[0] * rt90XYZ[0] + rt90XYZ[1] * rt90XYZ[1]);
    double b = Math.atan(rt90XYZ[2] / (lxy * Math.sqrt(1 - WGS84.e2)));
    double sinB = Math.sin(b);
    double cosB = Math.cos(b);

    double latitude = Math.atan(
        (rt90XYZ[2] + (WGS84.a() * WGS84.e2) / Math.sqrt(1 - WGS84.e2) * (sinB * sinB * sinB))
            /
            (lxy - WGS84.a() * WGS84.e2 * (cosB * cosB * cosB)));
    double longitude = l;

    return new double[] { Math.toDegrees(longitude), Math.toDegrees(latitude), dh };
  }

  /**
   * Converts WGS84 longitude and latitude to Swedish grid coordinates
   */
  public static double[] toSweRef99TMFromLatLon(double[] lonLatH)
  {
    double L = Math.toRadians(lonLatH[0]);
    double B = Math.toRadians(lonLatH[1]);
    double dh = lonLatH[2];

    // SWEREF99TM needs no datum shift, so the projection is applied directly to the input
    // coordinates.
    double L1 = L - SWEREF99TM.y0;
    double B1 = B - Math.sin(B) * Math.cos(B) * ((SWEREF99TM.A) + (SWEREF99TM.B) * Math.pow(Math.sin(B), 2) + (SWEREF99TM.C) * Math.pow(Math.sin(B), 4) + (SWEREF99TM.D) * Math.pow(Math.sin(B), 6));

    double sB1 = Math.atan(Math.tan(B1) / Math.cos(L1));
    double nB1 = XMath.atanh(Math.cos(B1) * Math.sin(L1));

    double N = SWEREF99TM.k0 * SWEREF99TM.atak * (sB1 + SWEREF99TM.B1 * Math.sin(2 * sB1) * XMath.cosh(2 * nB1) + SWEREF99TM.B2 * Math.sin(4 * sB1) * XMath.cosh(4 * nB1)
        + SWEREF99TM.B3 * Math.sin(6 * sB1) * XMath.cosh(6 * nB1)
        + SWEREF99TM.B4 * Math.sin(8 * sB1) * XMath.cosh(8 * nB1))
        + SWEREF99TM.FN;
    double E = SWEREF99TM.k0 * SWEREF99TM.atak * (nB1 + SWEREF99TM.B1 * Math.cos(2 * sB1) * XMath.sinh(2 * nB1) + SWEREF99TM.B2 * Math.cos(4 * sB1) * XMath.sinh(4 * nB1)
        + SWEREF99TM.B3 * Math.cos(6 * sB1) * XMath.sinh(6 * nB1)
        + SWEREF99TM.B4 * Math.cos(8 * sB1) * XMath.sinh(8 * nB1))
        + SWEREF99TM.FE;

    return new double[] { E, N, dh };
  }

  /**
   * Converts Swedish grid coordinates to WGS84 longitude and latitude in degrees
   */
  public static double[] toLatLongFromSweRef99(double[] xeta)
  {
    double dh = xeta[2];

    double xiPrim, etaPrim, chi, Ks, L, B, l;
    double k0 = SWEREF99TM.k0;
    double atak = SWEREF99TM.atak;
    double xi = (xeta[1] - SWEREF99TM.FN) / (k0 * atak);
    double eta = (xeta[0] - SWEREF99TM.FE) / (k0 * atak);

    xiPrim = xi - SWEREF99TM.q1 * Math.sin(2 * xi) * XMath.cosh(2 * eta) -
        SWEREF99TM.q2 * Math.sin(4 * xi) * XMath.cosh(4 * eta) -
        SWEREF99TM.q3 * Math.sin(6 * xi) * XMath.cosh(6 * eta) -
        SWEREF99TM.q4 * Math.sin(8 * xi) * XMath.cosh(8 * eta);
    etaPrim = eta - SWEREF99TM.q1 * Math.cos(2 * xi) * XMath.sinh(2 * eta) -
        SWEREF99TM.q2 * Math.cos(4 * xi) * XMath.sinh(4 * eta) -
        SWEREF99TM.q3 * Math.cos(6 * xi) * XMath.sinh(6 * eta) -
        SWEREF99TM.q4 * Math.cos(8 * xi) * XMath.sinh(8 * eta);

    Ks = Math.sin(xiPrim) / XMath.cosh(etaPrim);
    chi = Math.asin(Ks);
    l = Math.atan(XMath.sinh(etaPrim) / Math.cos(xiPrim));

    // No datum shift is applied; the result is returned directly in degrees.
    L = SWEREF99TM.y0 + l;
    B = chi + Math.sin(chi) * Math.cos(chi) *
        (SWEREF99TM.Astar +
        SWEREF99TM.Bstar * Math.pow(Math.sin(chi), 2) +
        SWEREF99TM.Cstar * Math.pow(Math.sin(chi), 4) +
        SWEREF99TM.Dstar * Math.pow(Math.sin(chi), 6));

    return new double[] { Math.toDegrees(L), Math.toDegrees(B), dh };
  }

  /**
   * Test method.
   */
  public static void main(String[] args)
  {
    double[][] check = {
        { 17, 58, 30 }, // lon, lat, h
        { 12.75, 55, 30 },
        { 14.25, 55, 30 },
        { 12.75, 57, 30 },
        { 19.5, 57, 30 },
        { 11.25, 59, 30 },
        { 16.5, 67, 30 } };
    for (int i = 0; i < check.length; i++)
    {
      double[] ll = check[i];
      // This is a round trip: each result should come back close to the input longitude and
      // latitude.
      double[] xy = toRT90FromLatLong(ll);
      double[] llb = toLatLongFromRT90(xy);
      System.out.println(ll[0] + " " + ll[1] + "   " + xy[0] + " " + xy[1] + " <=> " + llb[0] + " " + llb[1]);
    }
    for (int i = 0; i < check.length; i++)
    {
      double[] ll = check[i];
      double[] xy = toSweRef99TMFromLatLon(ll);
      double[] llb = toLatLongFromSweRef99(xy);
      System.out.println(ll[1] + " " + ll[0] + "   " + xy[1] + " " + xy[0] + " <=> " + llb[1] + " " + llb[0]);
    }

    // The input is easting first, then northing, then height.
    double[] check2 = { 443185, 6416448, 30 };
    double[] ll2 = toLatLongFromSweRef99(check2);
    System.out.println(check2[1] + " " + check2[0] + " <=> " + ll2[1] + " " + ll2[0]);

  }
}
