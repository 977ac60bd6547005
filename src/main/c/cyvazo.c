/*
 * libCyvaZo: the blur behind GraffitiView.nativeBlur. The pixels are read and written through
 * the Bitmap's own getPixels and setPixels, so no graphics library is linked.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* One box-blur pass along rows (step 1) or columns (step w), edges clamped. */
static void box_pass(const jint *src, jint *dst, int w, int h, int r, int horizontal) {
    int lines = horizontal ? h : w, len = horizontal ? w : h;
    int step = horizontal ? 1 : w, div = 2 * r + 1;
    for (int l = 0; l < lines; l++) {
        const jint *s = src + (horizontal ? l * w : l);
        jint *d = dst + (horizontal ? l * w : l);
        long sum[4] = {0, 0, 0, 0};
        for (int i = -r; i <= r; i++) {
            unsigned int p = (unsigned int) s[(i < 0 ? 0 : i >= len ? len - 1 : i) * step];
            for (int c = 0; c < 4; c++) sum[c] += (p >> (c * 8)) & 0xFF;
        }
        for (int i = 0; i < len; i++) {
            unsigned int v = 0;
            for (int c = 0; c < 4; c++) v |= (unsigned int) (sum[c] / div) << (c * 8);
            d[i * step] = (jint) v;
            int out = i - r, in = i + r + 1;
            unsigned int po = (unsigned int) s[(out < 0 ? 0 : out) * step];
            unsigned int pi = (unsigned int) s[(in >= len ? len - 1 : in) * step];
            for (int c = 0; c < 4; c++)
                sum[c] += (long) ((pi >> (c * 8)) & 0xFF) - ((po >> (c * 8)) & 0xFF);
        }
    }
}

/* Halves an image by averaging each 2x2 block (the last odd row or column is clamped). */
static jint *halve(const jint *src, int w, int h, int *nw, int *nh) {
    *nw = w > 1 ? w / 2 : 1;
    *nh = h > 1 ? h / 2 : 1;
    jint *dst = malloc(sizeof(jint) * *nw * *nh);
    for (int y = 0; y < *nh; y++) {
        for (int x = 0; x < *nw; x++) {
            int x0 = x * 2, y0 = y * 2;
            int x1 = x0 + 1 < w ? x0 + 1 : x0, y1 = y0 + 1 < h ? y0 + 1 : y0;
            unsigned int p[4] = {(unsigned int) src[y0 * w + x0], (unsigned int) src[y0 * w + x1],
                                 (unsigned int) src[y1 * w + x0], (unsigned int) src[y1 * w + x1]};
            unsigned int v = 0;
            for (int c = 0; c < 4; c++) {
                unsigned int s = 0;
                for (int k = 0; k < 4; k++) s += (p[k] >> (c * 8)) & 0xFF;
                v |= (s / 4) << (c * 8);
            }
            dst[y * *nw + x] = (jint) v;
        }
    }
    return dst;
}

/* Scales an image to w x h with bilinear sampling. */
static void enlarge(const jint *src, int sw, int sh, jint *dst, int w, int h) {
    for (int y = 0; y < h; y++) {
        float fy = (y + 0.5f) * sh / h - 0.5f;
        if (fy < 0) fy = 0;
        int y0 = (int) fy, y1 = y0 + 1 < sh ? y0 + 1 : y0;
        float ty = fy - y0;
        for (int x = 0; x < w; x++) {
            float fx = (x + 0.5f) * sw / w - 0.5f;
            if (fx < 0) fx = 0;
            int x0 = (int) fx, x1 = x0 + 1 < sw ? x0 + 1 : x0;
            float tx = fx - x0;
            unsigned int a = (unsigned int) src[y0 * sw + x0], b = (unsigned int) src[y0 * sw + x1];
            unsigned int c2 = (unsigned int) src[y1 * sw + x0], d = (unsigned int) src[y1 * sw + x1];
            unsigned int v = 0;
            for (int c = 0; c < 4; c++) {
                float top = ((a >> (c * 8)) & 0xFF) * (1 - tx) + ((b >> (c * 8)) & 0xFF) * tx;
                float bottom = ((c2 >> (c * 8)) & 0xFF) * (1 - tx) + ((d >> (c * 8)) & 0xFF) * tx;
                v |= ((unsigned int) (top * (1 - ty) + bottom * ty + 0.5f) & 0xFF) << (c * 8);
            }
            dst[y * w + x] = (jint) v;
        }
    }
}

JNIEXPORT void JNICALL Java_cyvazo_photo_android_app_addquick_GraffitiView_nativeBlur(
        JNIEnv *env, jobject self, jobject in, jobject out, jint radius, jint pyramidLevel) {
    jclass bitmapClass = (*env)->GetObjectClass(env, in);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    int w = (*env)->CallIntMethod(env, in, getWidth), h = (*env)->CallIntMethod(env, in, getHeight);
    if (w <= 0 || h <= 0) return;

    jintArray array = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, in, getPixels, array, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return;
    jint *pixels = malloc(sizeof(jint) * w * h);
    (*env)->GetIntArrayRegion(env, array, 0, w * h, pixels);

    int sw = w, sh = h;
    jint *small = pixels;
    for (int level = 0; level < pyramidLevel && (sw > 1 || sh > 1); level++) {
        int nw, nh;
        jint *next = halve(small, sw, sh, &nw, &nh);
        if (small != pixels) free(small);
        small = next;
        sw = nw;
        sh = nh;
    }
    if (radius > 0) {
        jint *tmp = malloc(sizeof(jint) * sw * sh);
        box_pass(small, tmp, sw, sh, radius, 1);
        box_pass(tmp, small, sw, sh, radius, 0);
        free(tmp);
    }
    if (small != pixels) {
        enlarge(small, sw, sh, pixels, w, h);
        free(small);
    }

    (*env)->SetIntArrayRegion(env, array, 0, w * h, pixels);
    free(pixels);
    (*env)->CallVoidMethod(env, out, setPixels, array, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, array);
}
