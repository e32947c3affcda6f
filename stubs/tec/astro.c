/*
 * Stand-in for the tide engine's sun and moon part, used by stubs/tec/tec.c: low-precision
 * positions of the sun and moon (the Astronomical Almanac's short series, about 0.3 degree),
 * rise and set by scanning the altitude, and the moon phase from the moon's elongation.
 * Times are milliseconds since 1970 UTC, angles degrees, longitude east positive.
 */
#include <math.h>

#include "tec.h"

#define RAD (M_PI / 180.0)

static double rev(double x)
{
    x = fmod(x, 360.0);
    return x < 0 ? x + 360.0 : x;
}

/* Days since J2000.0 (2000-01-01 12:00 UTC). */
static double days2000(double t)
{
    return t / 86400000.0 - 10957.5;
}

static double sun_longitude(double d)
{
    double g = 357.528 + 0.9856003 * d;
    return 280.460 + 0.9856474 * d + 1.915 * sin(g * RAD) + 0.020 * sin(2 * g * RAD);
}

static void moon_ecliptic(double d, double *lon, double *lat)
{
    double c = d / 36525.0;
    *lon = 218.32 + 481267.881 * c + 6.29 * sin((135.0 + 477198.87 * c) * RAD)
        - 1.27 * sin((259.3 - 413335.36 * c) * RAD) + 0.66 * sin((235.7 + 890534.22 * c) * RAD)
        + 0.21 * sin((269.9 + 954397.74 * c) * RAD) - 0.19 * sin((357.5 + 35999.05 * c) * RAD)
        - 0.11 * sin((186.5 + 966404.03 * c) * RAD);
    *lat = 5.13 * sin((93.3 + 483202.02 * c) * RAD) + 0.28 * sin((228.2 + 960400.89 * c) * RAD)
        - 0.28 * sin((318.3 + 6003.15 * c) * RAD) - 0.17 * sin((217.6 - 407332.21 * c) * RAD);
}

/* Altitude of a body of ecliptic longitude and latitude, seen from lat/lng at day d. */
static double altitude(double d, double lon, double lat, double obs_lat, double obs_lng)
{
    double eps = (23.439 - 0.0000004 * d) * RAD;
    double x = cos(lat * RAD) * cos(lon * RAD);
    double y = cos(eps) * cos(lat * RAD) * sin(lon * RAD) - sin(eps) * sin(lat * RAD);
    double z = sin(eps) * cos(lat * RAD) * sin(lon * RAD) + cos(eps) * sin(lat * RAD);
    double ra = atan2(y, x) / RAD;
    double dec = asin(z);
    double hour_angle = (280.46061837 + 360.98564736629 * d + obs_lng - ra) * RAD;
    return asin(sin(obs_lat * RAD) * sin(dec) + cos(obs_lat * RAD) * cos(dec) * cos(hour_angle)) / RAD;
}

typedef struct { int moon; double lat, lng; } Observer;

/* Altitude above the body's rise and set threshold: positive while it is up. */
static double above(double t, const void *ctx)
{
    const Observer *o = ctx;
    double d = days2000(t), lon, lat = 0;
    if (o->moon)
        moon_ecliptic(d, &lon, &lat);
    else
        lon = sun_longitude(d);
    return altitude(d, lon, lat, o->lat, o->lng) - (o->moon ? 0.13 : -0.833);
}

void rise_and_set(int moon, double t, double obs_lat, double obs_lng, double *rise, double *set)
{
    const double step = 600000.0;
    Observer o = { moon, obs_lat, obs_lng };
    double a = t, fa = above(a, &o);
    *rise = *set = -1;
    for (double b = t + step; b <= t + 86400000.0; b += step)
    {
        double fb = above(b, &o);
        if ((fa < 0) != (fb < 0))
        {
            double *slot = fa < 0 ? rise : set;
            if (*slot < 0)
                *slot = refine(above, &o, a, b, fa);
        }
        a = b;
        fa = fb;
    }
}

int moon_phase(double t)
{
    double d = days2000(t), lon, lat;
    moon_ecliptic(d, &lon, &lat);
    return (int) (rev(lon - sun_longitude(d) + 22.5) / 45.0) % 8;
}
