/*
 * libFFT: the native half of com.CymeRix.sightread.tuner.TunerEngine.
 * processSampleData finds the fundamental frequency of a buffer of 16-bit little-endian mono PCM
 * from its autocorrelation, which is computed through an FFT and oversampled so that short periods
 * (high notes) are measured as finely as long ones.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define OVERSAMPLE 8     /* autocorrelation lags are found in eighths of a sample */
#define MIN_FREQ 25.0    /* a little below A0 (27.5 Hz) */
#define MIN_RMS 1e-4     /* quieter than this (-80 dB of full scale) is silence */
#define MIN_CLARITY 0.6  /* normalised autocorrelation a period must reach to be a pitch */

/* In-place radix-2 complex FFT; n is a power of two. The inverse is not needed: the transforms
 * taken here are of real even sequences. */
static void fft(double *re, double *im, int n)
{
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1)
            j ^= bit;
        j ^= bit;
        if (i < j) {
            double t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= n; len <<= 1) {
        double step = -2 * M_PI / len;
        for (int k = 0; k < len / 2; k++) {
            double wr = cos(step * k), wi = sin(step * k);
            for (int i = k; i < n; i += len) {
                int j = i + len / 2;
                double xr = re[j] * wr - im[j] * wi, xi = re[j] * wi + im[j] * wr;
                re[j] = re[i] - xr; im[j] = im[i] - xi;
                re[i] += xr; im[i] += xi;
            }
        }
    }
}

/* Fundamental frequency in Hz of n samples at the given rate, or 0 when there is none. */
static double pitch(const double *x, int n, int rate)
{
    double energy = 0;
    for (int i = 0; i < n; i++)
        energy += x[i] * x[i];
    if (energy < n * MIN_RMS * MIN_RMS)
        return 0;

    /* Power spectrum of the signal padded to twice its length, so the correlation does not wrap. */
    int m = 1;
    while (m < 2 * n)
        m <<= 1;
    int big = m * OVERSAMPLE;
    double *re = calloc(big, sizeof(double)), *im = calloc(big, sizeof(double));
    if (!re || !im) {
        free(re); free(im);
        return 0;
    }
    for (int i = 0; i < n; i++)
        re[i] = x[i];
    fft(re, im, m);
    for (int k = 0; k <= m / 2; k++)
        re[k] = re[k] * re[k] + im[k] * im[k];
    /* Zero-padding the spectrum gives the autocorrelation at lags of 1/OVERSAMPLE sample. */
    for (int k = 1; k < m / 2; k++)
        re[big - k] = re[k];
    re[m / 2] /= 2;
    re[big - m / 2] = re[m / 2];
    for (int k = m / 2 + 1; k < big - m / 2; k++)
        re[k] = 0;
    for (int k = 0; k < big; k++)
        im[k] = 0;
    fft(re, im, big);

    /* r[j] is the correlation at lag j/OVERSAMPLE, made unbiased (divided by the overlap) and
     * normalised so that a perfectly periodic signal reaches 1 at each multiple of its period.
     * Lags run to twice the longest period, so the lobe of the longest closes within them. */
    int last = 2 * (int) (rate / MIN_FREQ) * OVERSAMPLE;
    if (last > n / 2 * OVERSAMPLE)
        last = n / 2 * OVERSAMPLE;
    double r0 = re[0] / n;
    for (int j = 0; j <= last; j++)
        re[j] = re[j] / (n - (double) j / OVERSAMPLE) / r0;

    /* Each lobe above zero, after the first fall below zero, holds one candidate period: its
     * highest point. The first lobe nearly as high as the highest is the period; later ones are
     * its multiples. */
    int start = 1;
    while (start < last && re[start] > 0)
        start++;
    double best = 0, result = 0;
    for (int pass = 0; pass < 2 && result == 0; pass++)
        for (int j = start, top = 0; j <= last; j++) {
            if (re[j] > 0 && (top == 0 || re[j] > re[top]))
                top = j;
            if (re[j] > 0 || top == 0)
                continue;
            double a = re[top - 1], b = re[top], c = re[top + 1], d = a - 2 * b + c;
            double shift = d < 0 ? 0.5 * (a - c) / d : 0, height = b - 0.25 * (a - c) * shift;
            double lag = (top + shift) / OVERSAMPLE;
            top = 0;
            if (pass == 0 && height > best)
                best = height;
            if (pass == 1 && height >= 0.9 * best) {
                result = rate / lag;
                break;
            }
        }
    free(re);
    free(im);
    return best >= MIN_CLARITY ? result : 0;
}

JNIEXPORT jdouble JNICALL Java_com_CymeRix_sightread_tuner_TunerEngine_processSampleData(JNIEnv *env, jobject self, jbyteArray data, jint rate)
{
    int n = (*env)->GetArrayLength(env, data) / 2;
    if (n < 2 || rate <= 0)
        return 0;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    double *x = malloc(n * sizeof(double)), mean = 0;
    if (!bytes || !x) {
        if (bytes)
            (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        free(x);
        return 0;
    }
    for (int i = 0; i < n; i++) {
        x[i] = (short) ((unsigned char) bytes[2 * i] | (bytes[2 * i + 1] << 8)) / 32768.0;
        mean += x[i];
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    mean /= n;
    for (int i = 0; i < n; i++)
        x[i] -= mean;
    double f = pitch(x, n, rate);
    free(x);
    return f;
}
