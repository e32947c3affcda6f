/* Stand-in for the native tide library "tec": what tec.c takes from astro.c. */
#ifndef TEC_H
#define TEC_H

/* The time within [lo, hi] milliseconds, to a second, where f(t, ctx) changes sign; flo is f(lo). */
double refine(double (*f)(double t, const void *ctx), const void *ctx, double lo, double hi, double flo);

/* First rise and set of the sun (moon 0) or moon (moon 1) within 24 hours from t, -1 if none. */
void rise_and_set(int moon, double t, double obs_lat, double obs_lng, double *rise, double *set);

/* 0 new moon to 7 waning crescent, from the moon's elongation in 45-degree sectors. */
int moon_phase(double t);

#endif
