/*
 * Computes six daily prayer times on the device from a date, coordinates and a UTC offset, using
 * low-precision solar position formulas. forDay picks the date and the device's offset at local
 * noon, then calls compute. compute derives the sun's declination and the equation of time, sets
 * Dhuhr at solar noon, and offsets the other times from it by hour angles from hour(). Results are
 * minutes since midnight, or -1 where the sun never reaches the required angle.
 */
package com.jalnofen.noor;

import java.util.Calendar;
import java.util.TimeZone;

/** حساب مواقيت الصلاة محلياً */
public class PrayerCalc {
  private static final double DEG = Math.PI / 180.0;
  /**
   * These trig helpers take and return degrees.
   */
  private static double sin(double d){return Math.sin(d*DEG);}
  private static double cos(double d){return Math.cos(d*DEG);}
  private static double tan(double d){return Math.tan(d*DEG);}
  private static double asin(double x){return Math.asin(x)/DEG;}
  private static double acos(double x){return Math.acos(x)/DEG;}
  private static double atan2(double y,double x){return Math.atan2(y,x)/DEG;}
  /**
   * Wraps a into [0, b); for example, fix(-30, 360) gives -30 - (-1)*360 = 330.
   */
  private static double fix(double a,double b){ double r=a-Math.floor(a/b)*b; return r<0?r+b:r; }

  // [fajr, isha, ishaMin]
  private static double[] method(String m) {
    // Entries are the Fajr depression angle, the Isha angle and a fixed Isha delay in minutes; a
    // delay above zero, as for "umm", makes the Isha angle unused.
    if ("umm".equals(m)) return new double[]{18.5, 0.0, 90.0};
    if ("mwl".equals(m)) return new double[]{18.0, 17.0, 0.0};
    if ("karachi".equals(m)) return new double[]{18.0, 18.0, 0.0};
    if ("isna".equals(m)) return new double[]{15.0, 15.0, 0.0};
    // Any other name, null included, falls back to these angles.
    return new double[]{19.5, 17.5, 0.0}; // افتراضي
  }

  /**
   * Julian day at 0h UT; January and February count as months 13 and 14 of the year before, and b
   * is the Gregorian correction. For 2000-01-01: 2452653 + 428 + 1 - 13 - 1524.5 = 2451544.5.
   */
  private static double julian(int y,int mo,int d){
    if(mo<=2){y-=1;mo+=12;}
    int a=(int)(Math.floor(y/100.0)), b=2-a+(int)(Math.floor(a/4.0));
    return Math.floor(365.25*(y+4716))+Math.floor(30.6001*(mo+1))+d+b-1524.5;
  }
  /**
   * Hour angle, in hours, at which the sun sits the given number of degrees below the horizon; a
   * negative angle means above it. NaN means the sun never reaches that angle on this day.
   */
  private static double hour(double angle,double lat,double dec){
    double num=-sin(angle)-sin(lat)*sin(dec), den=cos(lat)*cos(dec);
    double v=num/den; if(v>1||v<-1) return Double.NaN;
    return acos(v)/15.0;
  }
  /**
   * Rounds hours to whole minutes (12.2 h gives 732) and does not wrap them into a single day.
   */
  private static int toMin(double t){ return Double.isNaN(t)?-1:(int)Math.round(t*60.0); }

  /** يعيد [Fajr, Sunrise, Dhuhr, Asr, Maghrib, Isha] بالدقائق منذ منتصف الليل، و-1 للوقت المتعذّر حسابه */
  public static int[] compute(int y,int m,int d,double lat,double lng,double tzHours,String method){
    double[] M=method(method);
    // Days since the J2000 epoch (2451545.0), moved by -lng/360 of a day for longitude.
    double jd = julian(y,m,d) - lng/360.0 - 2451545.0;
    double g = fix(357.529 + 0.98560028*jd, 360.0);
    double q = fix(280.459 + 0.98564736*jd, 360.0);
    double L = fix(q + 1.915*sin(g) + 0.020*sin(2*g), 360.0);
    double e = 23.439 - 0.00000036*jd;
    double RA = fix(atan2(cos(e)*sin(L), cos(L))/15.0, 24.0);
    double decl = asin(sin(e)*sin(L));
    // Equation of time in hours: mean longitude in hours minus right ascension.
    double eqt = q/15.0 - RA;
    // Solar noon; at lng 45 with tz 3 this is 12 + 3 - 3 - eqt = 12 - eqt.
    double dhuhr = fix(12.0 + tzHours - lng/15.0 - eqt, 24.0);
    // The 0.833 degrees allows for refraction and the sun's radius.
    double sunrise = dhuhr - hour(0.833, lat, decl);
    double maghrib = dhuhr + hour(0.833, lat, decl);
    double fajr = dhuhr - hour(M[0], lat, decl);
    // With a fixed delay, Isha is Maghrib plus minutes; "umm" gives Maghrib + 1.5 h, and becomes
    // NaN whenever Maghrib is NaN.
    double isha = M[2] > 0 ? maghrib + M[2]/60.0 : dhuhr + hour(M[1], lat, decl);
    // Asr comes when the shadow equals the object's length plus its noon shadow; where lat equals
    // decl, the angle is atan(1) = 45 degrees.
    double shadow = 1.0, asrAngle = Math.atan(1.0/(Math.abs(tan(lat-decl)) + shadow))/DEG;
    // The angle is negated because hour() measures below the horizon and Asr is above it.
    double asr = dhuhr + hour(-asrAngle, lat, decl);                      // shafi=1
    return new int[]{toMin(fajr),toMin(sunrise),toMin(dhuhr),toMin(asr),toMin(maghrib),toMin(isha)};
  }

  /** يحسب أوقات يوم واحد عند الظهيرة المحلية، مع الانتباه لتوقيت الجهاز والصيف */
  public static int[] forDay(int daysFromToday, double lat, double lng, String method) {
    Calendar c = Calendar.getInstance();
    // The day shift comes first, then the hour is set to noon, so the offset below is that day's
    // offset.
    c.add(Calendar.DAY_OF_YEAR, daysFromToday);
    c.set(Calendar.HOUR_OF_DAY, 12);
    // The zone offset at that moment includes daylight saving, converted from milliseconds to
    // hours.
    double tz = TimeZone.getDefault().getOffset(c.getTimeInMillis()) / 3600000.0;
    return compute(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH), lat, lng, tz, method);
  }
}
