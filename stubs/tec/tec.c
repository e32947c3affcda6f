/*
 * Stand-in for the native tide library "tec" that com.alvovik.library loads: the JNI side of
 * HarmonicsFile, StationRef, Station, Tide and Current, written from their Java callers. It reads
 * TCD harmonics files with Debian's libtcd and predicts by the standard harmonic method.
 * Times are milliseconds since 1970 UTC, heights metres, current speeds knots (flood positive).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <tcd.h>

#include "tec.h"

#define RAD (M_PI / 180.0)
#define HOUR 3600000.0
#define DAY 86400000.0
#define STEP 180000.0 /* one prediction sample each 3 minutes */

/* libtcd keeps one open file in global state: every call into it holds this lock. */
static pthread_mutex_t tcd_lock = PTHREAD_MUTEX_INITIALIZER;
static char open_path[4096];

typedef struct { char *path; int next; } HFile;

typedef struct
{
    int record;
    char *name, *time_zone;
    float lat, lng;
    int is_ref, is_current;
} Ref;

typedef struct
{
    char *name, *type, *reference, *datum;
    double lat, lng;
    int n, years, start_year;
    double *speed, *amp, *epoch;
    float *eq, *nf; /* n rows of years values */
    double datum_offset, zone, unit;
    int knots2, is_current, sub;
    double max_time, min_time, max_mult, min_mult, max_add, min_add;
    double flood_dir, ebb_dir;
} Stn;

/* ---------------------------------------------------------------- helpers */

static jlong peer_of(JNIEnv *env, jobject obj)
{
    return (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "mPeer", "J"));
}

static void set_peer(JNIEnv *env, jobject obj, void *p)
{
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "mPeer", "J"),
        (jlong) (intptr_t) p);
}

/* TCD text is ISO-8859-1. */
static jstring latin1(JNIEnv *env, const char *s)
{
    if (!s)
        return NULL;
    size_t n = strlen(s);
    jchar *c = malloc((n + 1) * sizeof(jchar));
    for (size_t i = 0; i < n; i++)
        c[i] = (unsigned char) s[i];
    jstring r = (*env)->NewString(env, c, (jsize) n);
    free(c);
    return r;
}

static char *java_string(JNIEnv *env, jstring s)
{
    if (!s)
        return strdup("");
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *c = (*env)->GetStringChars(env, s, NULL);
    char *r = malloc(n + 1);
    for (jsize i = 0; i < n; i++)
        r[i] = c[i] < 256 ? (char) c[i] : '?';
    r[n] = 0;
    (*env)->ReleaseStringChars(env, s, c);
    return r;
}

static int ensure_open(const char *path)
{
    if (strcmp(open_path, path) == 0)
        return 1;
    if (!open_tide_db((NV_CHAR *) path))
    {
        open_path[0] = 0;
        return 0;
    }
    strncpy(open_path, path, sizeof open_path - 1);
    return 1;
}

static int is_knots(const char *units)
{
    return strncmp(units, "knots", 5) == 0;
}

/* Metres per unit of a TCD level unit. */
static double metres_per(const char *units)
{
    return strcmp(units, "feet") == 0 ? 0.3048 : 1;
}

/* hours*100+minutes, as TCD stores time offsets */
static double hhmm(int v)
{
    int a = abs(v);
    return (v < 0 ? -1 : 1) * (a / 100 + (a % 100) / 60.0);
}

static double factor(float f)
{
    return f == 0 ? 1 : f;
}

/* ---------------------------------------------------------------- prediction */

/* The harmonic sum and its time derivative at t, in the station's units. */
static double harmonic(const Stn *s, double t, int derivative)
{
    time_t sec = (time_t) floor(t / 1000.0);
    struct tm g, y0 = { 0 };
    gmtime_r(&sec, &g);
    y0.tm_year = g.tm_year;
    y0.tm_mday = 1;
    double hours = (t / 1000.0 - (double) timegm(&y0)) / 3600.0 + s->zone;
    int y = g.tm_year + 1900 - s->start_year;
    y = y < 0 ? 0 : y >= s->years ? s->years - 1 : y;

    double h = derivative ? 0 : s->datum_offset;
    for (int i = 0; i < s->n; i++)
    {
        double arg = (s->speed[i] * hours + s->eq[i * s->years + y] - s->epoch[i]) * RAD;
        double a = s->amp[i] * s->nf[i * s->years + y];
        h += derivative ? -a * s->speed[i] * sin(arg) : a * cos(arg);
    }
    return h;
}

/* The reference curve in metres or knots. */
static double reference_level(const Stn *s, double t)
{
    double h = harmonic(s, t, 0);
    if (s->knots2)
        h = h < 0 ? -sqrt(-h) : sqrt(h);
    return h * s->unit;
}

/* The station's curve: a subordinate station shifts the reference curve by its mean offsets. */
static double level(const Stn *s, double t)
{
    if (!s->sub)
        return reference_level(s, t);
    return reference_level(s, t - (s->max_time + s->min_time) / 2 * HOUR) * (s->max_mult + s->min_mult) / 2
        + (s->max_add + s->min_add) / 2;
}

double refine(double (*f)(double t, const void *ctx), const void *ctx, double lo, double hi, double flo)
{
    while (hi - lo > 1000.0)
    {
        double mid = (lo + hi) / 2, fm = f(mid, ctx);
        if ((fm < 0) == (flo < 0))
            lo = mid, flo = fm;
        else
            hi = mid;
    }
    return floor((lo + hi) / 2);
}

typedef struct { const Stn *s; int zeros; } Curve;

/* The station curve, or the reference curve's derivative. */
static double curve(double t, const void *ctx)
{
    const Curve *c = ctx;
    return c->zeros ? level(c->s, t) : harmonic(c->s, t, 1);
}

typedef struct { double time, value; int kind; } Event; /* kind: 1 maximum, -1 minimum, 0 zero */

/* Extremes (derivative crossings) of the reference curve and zeros of the station curve. */
static int find_events(const Stn *s, double from, double to, int zeros, Event *out, int max)
{
    int count = 0;
    Curve c = { s, zeros };
    double a = from, fa = curve(a, &c);
    for (double b = from + 600000.0; a < to && count < max; b += 600000.0)
    {
        double fb = curve(b, &c);
        if ((fa < 0) != (fb < 0))
        {
            double t = refine(curve, &c, a, b, fa);
            out[count].time = t;
            out[count].kind = zeros ? 0 : fa > 0 ? 1 : -1;
            out[count].value = zeros ? 0 : reference_level(s, t);
            count++;
        }
        a = b;
        fa = fb;
    }
    return count;
}

/*
 * The day's maxima and minima from t in one scan, with a subordinate station's time and level
 * offsets applied (a reference station's are 0 and 1). A current station keeps positive maxima
 * (flood) and negative minima (ebb) only.
 */
static void daily_extremes(const Stn *s, double t, Event *highs, int *nh, Event *lows, int *nl)
{
    Event found[256];
    double early = fmax(s->max_time, s->min_time) * HOUR, late = fmin(s->max_time, s->min_time) * HOUR;
    int n = find_events(s, t - early - HOUR, t + DAY - late + HOUR, 0, found, 256);
    *nh = *nl = 0;
    for (int i = 0; i < n; i++)
    {
        Event e = found[i];
        int high = e.kind > 0;
        if (s->is_current && (high ? e.value <= 0 : e.value >= 0))
            continue;
        e.time += (high ? s->max_time : s->min_time) * HOUR;
        e.value = high ? e.value * s->max_mult + s->max_add : e.value * s->min_mult + s->min_add;
        if (e.time >= t && e.time < t + DAY)
        {
            if (high)
                highs[(*nh)++] = e;
            else
                lows[(*nl)++] = e;
        }
    }
}

/* ---------------------------------------------------------------- HarmonicsFile */

#define HF(obj) ((HFile *) (intptr_t) peer_of(env, obj))

JNIEXPORT void JNICALL Java_com_alvovik_library_HarmonicsFile_init(JNIEnv *env, jobject self, jstring jpath)
{
    char *path = java_string(env, jpath);
    pthread_mutex_lock(&tcd_lock);
    int ok = ensure_open(path);
    pthread_mutex_unlock(&tcd_lock);
    if (!ok)
    {
        free(path);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
            "cannot open the harmonics file");
        return;
    }
    HFile *hf = calloc(1, sizeof(HFile));
    hf->path = path;
    set_peer(env, self, hf);
}

JNIEXPORT jobject JNICALL Java_com_alvovik_library_HarmonicsFile_getNextStationRef(JNIEnv *env, jobject self)
{
    HFile *hf = HF(self);
    TIDE_RECORD *rec = malloc(sizeof(TIDE_RECORD));
    Ref *ref = NULL;
    pthread_mutex_lock(&tcd_lock);
    if (hf && ensure_open(hf->path) && read_tide_record(hf->next, rec) >= 0)
    {
        hf->next++;
        ref = calloc(1, sizeof(Ref));
        ref->record = rec->header.record_number;
        ref->name = strdup(rec->header.name);
        ref->time_zone = strdup(get_tzfile(rec->header.tzfile));
        ref->lat = (float) rec->header.latitude;
        ref->lng = (float) rec->header.longitude;
        ref->is_ref = rec->header.record_type == REFERENCE_STATION;
        ref->is_current = is_knots(get_level_units(rec->level_units));
    }
    pthread_mutex_unlock(&tcd_lock);
    free(rec);
    if (!ref)
        return NULL;
    jclass cls = (*env)->FindClass(env, "com/alvovik/library/StationRef");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(JLjava/lang/String;Z)V"),
        (jlong) (intptr_t) ref, latin1(env, ref->name), (jboolean) ref->is_current);
}

JNIEXPORT void JNICALL Java_com_alvovik_library_HarmonicsFile_free(JNIEnv *env, jobject self)
{
    HFile *hf = HF(self);
    if (hf)
    {
        free(hf->path);
        free(hf);
        set_peer(env, self, NULL);
    }
}

/* ---------------------------------------------------------------- StationRef */

#define REF(self) ((Ref *) (intptr_t) peer_of(env, self))

JNIEXPORT void JNICALL Java_com_alvovik_library_StationRef_init__J(JNIEnv *env, jobject self, jlong peer)
{
    set_peer(env, self, (void *) (intptr_t) peer);
}

JNIEXPORT void JNICALL Java_com_alvovik_library_StationRef_init__Ljava_lang_String_2ILjava_lang_String_2FFLjava_lang_String_2ZZ(
    JNIEnv *env, jobject self, jstring file, jint record, jstring name, jfloat lat, jfloat lng, jstring tz,
    jboolean is_ref, jboolean is_current)
{
    Ref *ref = calloc(1, sizeof(Ref));
    ref->record = record;
    ref->name = java_string(env, name);
    ref->time_zone = java_string(env, tz);
    ref->lat = lat;
    ref->lng = lng;
    ref->is_ref = is_ref;
    ref->is_current = is_current;
    set_peer(env, self, ref);
}

JNIEXPORT void JNICALL Java_com_alvovik_library_StationRef_free(JNIEnv *env, jobject self)
{
    Ref *ref = REF(self);
    if (ref)
    {
        free(ref->name);
        free(ref->time_zone);
        free(ref);
        set_peer(env, self, NULL);
    }
}

JNIEXPORT jint JNICALL Java_com_alvovik_library_StationRef_getRecordNumber(JNIEnv *env, jobject self)
{
    return REF(self)->record;
}

JNIEXPORT jstring JNICALL Java_com_alvovik_library_StationRef_getName(JNIEnv *env, jobject self)
{
    return latin1(env, REF(self)->name);
}

JNIEXPORT jfloat JNICALL Java_com_alvovik_library_StationRef_getLatitude(JNIEnv *env, jobject self)
{
    return REF(self)->lat;
}

JNIEXPORT jfloat JNICALL Java_com_alvovik_library_StationRef_getLongitude(JNIEnv *env, jobject self)
{
    return REF(self)->lng;
}

JNIEXPORT jstring JNICALL Java_com_alvovik_library_StationRef_getTimeZone(JNIEnv *env, jobject self)
{
    return latin1(env, REF(self)->time_zone);
}

JNIEXPORT jboolean JNICALL Java_com_alvovik_library_StationRef_isReference(JNIEnv *env, jobject self)
{
    return (jboolean) REF(self)->is_ref;
}

JNIEXPORT jboolean JNICALL Java_com_alvovik_library_StationRef_isCurrent(JNIEnv *env, jobject self)
{
    return (jboolean) REF(self)->is_current;
}

/* ---------------------------------------------------------------- Station */

#define STN(self) ((Stn *) (intptr_t) peer_of(env, self))

/* Copies what the predictions need, so the Station outlives its StationRef and the open file. */
static Stn *load_station(const char *path, int record)
{
    TIDE_RECORD *rec = malloc(sizeof(TIDE_RECORD)), *ref = malloc(sizeof(TIDE_RECORD));
    Stn *s = NULL;
    if (ensure_open(path) && read_tide_record(record, rec) >= 0)
    {
        s = calloc(1, sizeof(Stn));
        s->sub = rec->header.record_type == SUBORDINATE_STATION;
        if (!s->sub || read_tide_record(rec->header.reference_station, ref) < 0)
        {
            memcpy(ref, rec, sizeof(TIDE_RECORD));
            s->sub = 0;
        }
        DB_HEADER_PUBLIC db = get_tide_db_header();
        s->name = strdup(rec->header.name);
        s->type = strdup(s->sub ? "Subordinate station" : "Reference station");
        s->reference = s->sub ? strdup(ref->header.name) : NULL;
        s->datum = strdup(get_datum(rec->datum));
        s->lat = rec->header.latitude;
        s->lng = rec->header.longitude;
        s->years = db.number_of_years;
        s->start_year = db.start_year;
        s->speed = malloc(db.constituents * sizeof(double));
        s->amp = malloc(db.constituents * sizeof(double));
        s->epoch = malloc(db.constituents * sizeof(double));
        s->eq = malloc((size_t) db.constituents * s->years * sizeof(float));
        s->nf = malloc((size_t) db.constituents * s->years * sizeof(float));
        for (NV_U_INT32 i = 0; i < db.constituents; i++)
        {
            if (ref->amplitude[i] == 0)
                continue;
            s->speed[s->n] = get_speed(i);
            s->amp[s->n] = ref->amplitude[i];
            s->epoch[s->n] = ref->epoch[i];
            memcpy(s->eq + s->n * s->years, get_equilibriums(i), s->years * sizeof(float));
            memcpy(s->nf + s->n * s->years, get_node_factors(i), s->years * sizeof(float));
            s->n++;
        }
        const char *units = get_level_units(ref->level_units);
        s->is_current = is_knots(units);
        s->knots2 = strcmp(units, "knots^2") == 0;
        s->unit = metres_per(units);
        s->datum_offset = ref->datum_offset;
        s->zone = hhmm(ref->zone_offset);
        double add_unit = metres_per(get_level_units(rec->level_units));
        s->max_time = s->sub ? hhmm(rec->max_time_add) : 0;
        s->min_time = s->sub ? hhmm(rec->min_time_add) : 0;
        s->max_mult = s->sub ? factor(rec->max_level_multiply) : 1;
        s->min_mult = s->sub ? factor(rec->min_level_multiply) : 1;
        s->max_add = s->sub ? rec->max_level_add * add_unit : 0;
        s->min_add = s->sub ? rec->min_level_add * add_unit : 0;
        s->flood_dir = rec->max_direction < 361 ? rec->max_direction : ref->max_direction < 361 ? ref->max_direction : 0;
        s->ebb_dir = rec->min_direction < 361 ? rec->min_direction : ref->min_direction < 361 ? ref->min_direction : 0;
    }
    free(rec);
    free(ref);
    return s;
}

JNIEXPORT jboolean JNICALL Java_com_alvovik_library_xtide_Station_init(JNIEnv *env, jobject self, jobject jhf, jlong peer)
{
    HFile *hf = HF(jhf);
    Ref *ref = (Ref *) (intptr_t) peer;
    if (!hf || !ref)
        return JNI_FALSE;
    pthread_mutex_lock(&tcd_lock);
    Stn *s = load_station(hf->path, ref->record);
    pthread_mutex_unlock(&tcd_lock);
    set_peer(env, self, s);
    return s != NULL;
}

JNIEXPORT void JNICALL Java_com_alvovik_library_xtide_Station_free(JNIEnv *env, jobject self)
{
    Stn *s = STN(self);
    if (s)
    {
        free(s->name); free(s->type); free(s->reference); free(s->datum);
        free(s->speed); free(s->amp); free(s->epoch); free(s->eq); free(s->nf);
        free(s);
        set_peer(env, self, NULL);
    }
}

JNIEXPORT jstring JNICALL Java_com_alvovik_library_xtide_Station_getStationName(JNIEnv *env, jobject self)
{
    return latin1(env, STN(self)->name);
}

JNIEXPORT jstring JNICALL Java_com_alvovik_library_xtide_Station_getMetadataByName(JNIEnv *env, jobject self, jstring jname)
{
    Stn *s = STN(self);
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *value = strcmp(name, "Type") == 0 ? s->type
        : strcmp(name, "Reference") == 0 ? s->reference
        : strcmp(name, "Datum") == 0 ? s->datum : NULL;
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return latin1(env, value);
}

JNIEXPORT jint JNICALL Java_com_alvovik_library_xtide_Station_getMoonPhase(JNIEnv *env, jobject self, jlong t)
{
    return STN(self) ? moon_phase((double) t) : -1;
}

static jobject rise_and_set_object(JNIEnv *env, jobject self, int moon, jlong t)
{
    Stn *s = STN(self);
    double rise, set;
    rise_and_set(moon, (double) t, s->lat, s->lng, &rise, &set);
    jclass cls = (*env)->FindClass(env, "com/alvovik/library/IStation$RiseAndSet");
    jobject r = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    jclass lng = (*env)->FindClass(env, "java/lang/Long");
    jmethodID box = (*env)->GetStaticMethodID(env, lng, "valueOf", "(J)Ljava/lang/Long;");
    if (rise >= 0)
        (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, cls, "riseTime", "Ljava/lang/Long;"),
            (*env)->CallStaticObjectMethod(env, lng, box, (jlong) rise));
    if (set >= 0)
        (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, cls, "setTime", "Ljava/lang/Long;"),
            (*env)->CallStaticObjectMethod(env, lng, box, (jlong) set));
    return r;
}

JNIEXPORT jobject JNICALL Java_com_alvovik_library_xtide_Station_getSunsetAndSunrise(JNIEnv *env, jobject self, jlong t)
{
    return rise_and_set_object(env, self, 0, t);
}

JNIEXPORT jobject JNICALL Java_com_alvovik_library_xtide_Station_getMoonsetAndMoonrise(JNIEnv *env, jobject self, jlong t)
{
    return rise_and_set_object(env, self, 1, t);
}

/* ---------------------------------------------------------------- Tide */

JNIEXPORT jfloat JNICALL Java_com_alvovik_library_xtide_Tide_getPrediction(JNIEnv *env, jobject self, jlong t)
{
    return (jfloat) level(STN(self), (double) t);
}

JNIEXPORT jfloatArray JNICALL Java_com_alvovik_library_xtide_Tide_getArbitraryDaysTidePrediction(JNIEnv *env, jobject self, jlong t, jint days)
{
    Stn *s = STN(self);
    jsize n = days * 480;
    jfloat *v = malloc(n * sizeof(jfloat));
    for (jsize i = 0; i < n; i++)
        v[i] = (jfloat) level(s, (double) t + i * STEP);
    jfloatArray r = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, r, 0, n, v);
    free(v);
    return r;
}

JNIEXPORT jfloatArray JNICALL Java_com_alvovik_library_xtide_Tide_getWeekTidePrediction(JNIEnv *env, jobject self, jlong t)
{
    return Java_com_alvovik_library_xtide_Tide_getArbitraryDaysTidePrediction(env, self, t, 7);
}

static jobjectArray tide_samples(JNIEnv *env, const Event *e, int n)
{
    jclass cls = (*env)->FindClass(env, "com/alvovik/library/ITide$TideSample");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(FJ)V");
    jobjectArray r = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, r, i, (*env)->NewObject(env, cls, ctor, (jfloat) e[i].value, (jlong) e[i].time));
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_com_alvovik_library_xtide_Tide_getDailyEvents(JNIEnv *env, jobject self, jlong t)
{
    Stn *s = STN(self);
    Event lows[256], highs[256];
    int nl, nh;
    daily_extremes(s, (double) t, highs, &nh, lows, &nl);
    jobjectArray r = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "[Lcom/alvovik/library/ITide$TideSample;"), NULL);
    (*env)->SetObjectArrayElement(env, r, 0, tide_samples(env, lows, nl));
    (*env)->SetObjectArrayElement(env, r, 1, tide_samples(env, highs, nh));
    return r;
}

/* ---------------------------------------------------------------- Current */

static jobject current_sample(JNIEnv *env, const Stn *s, double speed, double t)
{
    jclass cls = (*env)->FindClass(env, "com/alvovik/library/ICurrent$CurrentSample");
    jobject r = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(DDJ)V"),
        speed, speed >= 0 ? s->flood_dir : s->ebb_dir, (jlong) t);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

static jobjectArray current_samples(JNIEnv *env, const Stn *s, const Event *e, int n)
{
    jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "com/alvovik/library/ICurrent$CurrentSample"), NULL);
    for (int i = 0; i < n; i++)
    {
        jobject o = current_sample(env, s, e[i].value, e[i].time);
        (*env)->SetObjectArrayElement(env, r, i, o);
        (*env)->DeleteLocalRef(env, o);
    }
    return r;
}

JNIEXPORT jobject JNICALL Java_com_alvovik_library_xtide_Current_getPrediction(JNIEnv *env, jobject self, jlong t)
{
    Stn *s = STN(self);
    return current_sample(env, s, level(s, (double) t), (double) t);
}

JNIEXPORT jobjectArray JNICALL Java_com_alvovik_library_xtide_Current_getArbitraryDaysCurrentPrediction(JNIEnv *env, jobject self, jlong t, jint days)
{
    Stn *s = STN(self);
    Event *e = malloc(days * 480 * sizeof(Event));
    for (int i = 0; i < days * 480; i++)
    {
        e[i].time = (double) t + i * STEP;
        e[i].value = level(s, e[i].time);
    }
    jobjectArray r = current_samples(env, s, e, days * 480);
    free(e);
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_com_alvovik_library_xtide_Current_getWeekCurrentPrediction(JNIEnv *env, jobject self, jlong t)
{
    return Java_com_alvovik_library_xtide_Current_getArbitraryDaysCurrentPrediction(env, self, t, 7);
}

JNIEXPORT jobjectArray JNICALL Java_com_alvovik_library_xtide_Current_getDailyEvents(JNIEnv *env, jobject self, jlong t)
{
    Stn *s = STN(self);
    Event floods[256], ebbs[256], slacks[256];
    int nf, ne;
    daily_extremes(s, (double) t, floods, &nf, ebbs, &ne);
    int ns = find_events(s, (double) t, (double) t + DAY, 1, slacks, 256);
    while (ns > 0 && slacks[ns - 1].time >= (double) t + DAY)
        ns--;
    jobjectArray r = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "[Lcom/alvovik/library/ICurrent$CurrentSample;"), NULL);
    (*env)->SetObjectArrayElement(env, r, 0, current_samples(env, s, floods, nf));
    (*env)->SetObjectArrayElement(env, r, 1, current_samples(env, s, ebbs, ne));
    (*env)->SetObjectArrayElement(env, r, 2, current_samples(env, s, slacks, ns));
    return r;
}
