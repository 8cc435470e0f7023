/*
 * Stand-in for the maker's native face engine (libFaceDetect / libFaceGarraDor), which is not in
 * this repository. It is built into one libFaceGarraDor.so and defines every native method that
 * the Java classes declare, each answering from its input in the plainest way:
 *
 * - Frames: UVCYuvSPMirror turns an NV21 frame by the given degrees and mirrors it, in place;
 *   UVCYuvFlip turns a frame 180 degrees in place; UVCYuvtoRgb writes R, G, B, 255 per pixel.
 * - Faces: a face is a connected region of luma 128 and up, at least the minimum face size wide
 *   and high (and no larger than the maximum, where one is given).
 * - Gray, quality, illumination, blur, eyes and skin colour are simple statistics of the pixels in
 *   the given box: mean, spread, shares under 50 and over 240, mean gradient for sharpness.
 * - Liveness (jniGarraDorProcess, per channel, from the face boxes since the method was last set):
 *   no face gives NoFace, several NotSingleFace; ShakeHead passes once the box centre has moved
 *   both ways horizontally by 15% of the face width, NodHead the same vertically, LeftShakeHead
 *   (centre to the left) and RightShakeHead (to the right) one way; BlinkEye and OpenMouth pass
 *   once the upper or lower half of the box darkens by 25%; KeepStill and Idle never pass by
 *   themselves; a pass is reported on one frame only; movement along the wrong axis gives
 *   BadMovementType; a centre jump wider than the
 *   face between two frames BadContinuity; a face with no colour (U and V near 128) BadColor in
 *   the colour slot; request 6 (3D) gives IsLive when the box width changed by 5% during the turn
 *   and Bad3DStructure when it did not; no pass within ProcessMaxFrames gives NotLive (not for
 *   Idle). The status sign follows FaceGarraDor.noteInfos_CN.
 * - Check mode (request 0, a still gray picture): [2] gets a live score above zero for one face.
 * - EncData: 0 for an empty key, otherwise the source XOR the key bytes, and its length.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_CHANNEL 16
#define MAX_FACES 128

/* THIDMovementType */
enum { KEEP_STILL, SHAKE_HEAD, NOD_HEAD, LEFT_SHAKE, RIGHT_SHAKE, MOVEMENT_3D, IDLE, OPEN_MOUTH, MOVE_PHONE, BLINK_EYE };
/* THIDMovementLiveState */
enum { NO_ERROR, IS_LIVE, NOT_LIVE, NO_FACE, NOT_SINGLE_FACE, MOVE_CLOSER, MOVE_FARTHER, FACE_DETECT_ERROR,
	GARRADOR_ERROR, BAD_MOVEMENT_TYPE, BAD_COLOR, BAD_3D_STRUCTURE, BAD_CONTINUITY };

typedef struct { int left, top, right, bottom, count; } Box;

typedef struct {
	int inited, method, frames, passed, hasRef, hasLast;
	float refCx, refCy, refW, refUpper, refLower;
	float dxMin, dxMax, dyMin, dyMax, wMin, wMax;
	float lastCx, lastCy;
	int params[16], objX, objY;
} Track;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int engineInited, engineMinFace = 80, engineWidth = 480, engineHeight = 640, engineMaxFrames = 60;
static Track channels[MAX_CHANNEL];
static Track oldApi;
static int oldWidth = 480, oldHeight = 640, oldMinFace = 80, oldMaxFrames = 60;

/* ---------------------------------------------------------------- pixels */

static int clamp255(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

/* Finds the bright connected regions of a gray image inside the ROI. */
static int detectFaces(const unsigned char *gray, int w, int h, int l, int t, int r, int b,
		int minSize, int maxSize, Box *out, int maxOut) {
	if (gray == NULL || w <= 0 || h <= 0) return 0;
	if (r <= l || b <= t) { l = 0; t = 0; r = w; b = h; }
	if (l < 0) l = 0;
	if (t < 0) t = 0;
	if (r > w) r = w;
	if (b > h) b = h;
	unsigned char *seen = calloc((size_t) w * h, 1);
	int *stack = malloc(sizeof(int) * (size_t) w * h);
	int n = 0;
	for (int y = t; y < b; y++) {
		for (int x = l; x < r; x++) {
			int p = y * w + x;
			if (seen[p] || gray[p] < 128) continue;
			Box box = { x, y, x, y, 0 };
			int top = 0;
			stack[top++] = p;
			seen[p] = 1;
			while (top > 0) {
				int q = stack[--top], qx = q % w, qy = q / w;
				box.count++;
				if (qx < box.left) box.left = qx;
				if (qx > box.right) box.right = qx;
				if (qy < box.top) box.top = qy;
				if (qy > box.bottom) box.bottom = qy;
				int nb[4] = { qx > l ? q - 1 : -1, qx + 1 < r ? q + 1 : -1, qy > t ? q - w : -1, qy + 1 < b ? q + w : -1 };
				for (int k = 0; k < 4; k++) {
					if (nb[k] >= 0 && !seen[nb[k]] && gray[nb[k]] >= 128) {
						seen[nb[k]] = 1;
						stack[top++] = nb[k];
					}
				}
			}
			box.right++;
			box.bottom++;
			int bw = box.right - box.left, bh = box.bottom - box.top;
			if (bw >= minSize && bh >= minSize && (maxSize <= 0 || (bw <= maxSize && bh <= maxSize)) && n < maxOut) {
				out[n++] = box;
			}
		}
	}
	free(stack);
	free(seen);
	return n;
}

/* Share of the box that is bright, scaled to 0..scale. */
static int fillRatio(const Box *b, int scale) {
	return (int) ((long) scale * b->count / ((b->right - b->left) * (b->bottom - b->top)));
}

/* Tracking layout: six ints a face from [3]: left, top, right, bottom, track id, confidence. */
static void writeTracks(jint *out, const Box *boxes, int n) {
	for (int i = 0; i < n; i++) {
		jint *f = out + 3 + 6 * i;
		f[0] = boxes[i].left; f[1] = boxes[i].top; f[2] = boxes[i].right; f[3] = boxes[i].bottom;
		f[4] = i;
		f[5] = fillRatio(&boxes[i], 100);
	}
}

typedef struct { float mean, std, over, under, sharp; } Stats;

static Stats boxStats(const unsigned char *gray, int w, int h, int l, int t, int r, int b) {
	Stats s = { 0, 0, 0, 0, 0 };
	if (l < 0) l = 0;
	if (t < 0) t = 0;
	if (r > w) r = w;
	if (b > h) b = h;
	if (gray == NULL || r <= l || b <= t) return s;
	double sum = 0, sq = 0, grad = 0;
	long over = 0, under = 0, n = (long) (r - l) * (b - t);
	for (int y = t; y < b; y++) {
		for (int x = l; x < r; x++) {
			int v = gray[y * w + x];
			sum += v;
			sq += (double) v * v;
			if (v > 240) over++;
			if (v < 50) under++;
			if (x + 1 < r) grad += abs(v - gray[y * w + x + 1]);
			if (y + 1 < b) grad += abs(v - gray[(y + 1) * w + x]);
		}
	}
	s.mean = (float) (sum / n);
	s.std = (float) sqrt(fmax(0, sq / n - s.mean * s.mean));
	s.over = (float) over / n;
	s.under = (float) under / n;
	s.sharp = (float) (grad / n);
	return s;
}

/* Mean distance of the NV21 chroma of the box from neutral gray. */
static float boxChroma(const unsigned char *nv21, int w, int h, Box *box) {
	const unsigned char *vu = nv21 + w * h;
	double sum = 0;
	long n = 0;
	for (int y = box->top / 2; y < box->bottom / 2; y++) {
		for (int x = box->left / 2; x < box->right / 2; x++) {
			int p = y * w + x * 2;
			sum += abs(vu[p] - 128) + abs(vu[p + 1] - 128);
			n++;
		}
	}
	return n > 0 ? (float) (sum / n) : 0;
}

/* ---------------------------------------------------------------- liveness rules */

static void resetTrack(Track *tr, int method) {
	int inited = tr->inited, objX = tr->objX, objY = tr->objY, params[16];
	memcpy(params, tr->params, sizeof(params));
	memset(tr, 0, sizeof(*tr));
	tr->inited = inited;
	tr->method = method;
	tr->objX = objX;
	tr->objY = objY;
	memcpy(tr->params, params, sizeof(params));
}

static int statusSign(int state, int method) {
	switch (state) {
	case IS_LIVE: return 2;
	case NOT_LIVE: return 3;
	case NO_FACE: return 5;
	case NOT_SINGLE_FACE: return 8;
	case BAD_MOVEMENT_TYPE: case BAD_CONTINUITY: case BAD_COLOR: case BAD_3D_STRUCTURE: return 4;
	}
	return method == SHAKE_HEAD ? 9 : (method == NOD_HEAD ? 7 : 10);
}

/* Feeds one frame's faces to the channel and returns its movement state. */
static int trackFrame(Track *tr, int method, const unsigned char *gray, int w, int h, Box *boxes, int n, int maxFrames) {
	if (method != tr->method) resetTrack(tr, method);
	if (n == 0) { tr->hasLast = 0; return NO_FACE; }
	if (n > 1) return NOT_SINGLE_FACE;
	Box *f = &boxes[0];
	float cx = (f->left + f->right) / 2.0f, cy = (f->top + f->bottom) / 2.0f, fw = (float) (f->right - f->left);
	int midY = (f->top + f->bottom) / 2;
	float upper = boxStats(gray, w, h, f->left, f->top, f->right, midY).mean;
	float lower = boxStats(gray, w, h, f->left, midY, f->right, f->bottom).mean;
	int jumped = tr->hasLast && hypotf(cx - tr->lastCx, cy - tr->lastCy) > fw;
	tr->lastCx = cx;
	tr->lastCy = cy;
	tr->hasLast = 1;
	if (jumped) return BAD_CONTINUITY;
	if (!tr->hasRef) {
		tr->hasRef = 1;
		tr->refCx = cx; tr->refCy = cy; tr->refW = fw; tr->refUpper = upper; tr->refLower = lower;
		tr->wMin = tr->wMax = fw;
	}
	tr->frames++;
	float dx = cx - tr->refCx, dy = cy - tr->refCy, step = 0.15f * tr->refW;
	tr->dxMin = fminf(tr->dxMin, dx); tr->dxMax = fmaxf(tr->dxMax, dx);
	tr->dyMin = fminf(tr->dyMin, dy); tr->dyMax = fmaxf(tr->dyMax, dy);
	tr->wMin = fminf(tr->wMin, fw); tr->wMax = fmaxf(tr->wMax, fw);
	if (tr->passed) return NO_ERROR;
	int movedX = tr->dxMax >= step || -tr->dxMin >= step, movedY = tr->dyMax >= step || -tr->dyMin >= step;
	int pass = 0, wrong = 0;
	switch (method) {
	case SHAKE_HEAD: pass = tr->dxMax >= step && -tr->dxMin >= step; wrong = movedY; break;
	case NOD_HEAD: pass = tr->dyMax >= step && -tr->dyMin >= step; wrong = movedX; break;
	case LEFT_SHAKE: pass = -tr->dxMin >= step; wrong = movedY; break;
	case RIGHT_SHAKE: pass = tr->dxMax >= step; wrong = movedY; break;
	case BLINK_EYE: pass = upper <= 0.75f * tr->refUpper; wrong = movedX || movedY; break;
	case OPEN_MOUTH: pass = lower <= 0.75f * tr->refLower; wrong = movedX || movedY; break;
	}
	if (wrong) return BAD_MOVEMENT_TYPE;
	if (pass) { tr->passed = 1; return IS_LIVE; }
	if (method != IDLE && tr->frames > maxFrames) return NOT_LIVE;
	return NO_ERROR;
}

static int threeD(Track *tr) {
	if (!tr->hasRef) return NO_ERROR;
	return tr->wMax - tr->wMin >= 0.05f * tr->refW ? IS_LIVE : BAD_3D_STRUCTURE;
}

/* ---------------------------------------------------------------- com.dravelin.matching.UvcInputAPI */

static void transformPlane(const unsigned char *src, unsigned char *dst, int w, int h, int bpp, int degrees, int mirror) {
	int dw = (degrees == 90 || degrees == 270) ? h : w, dh = (degrees == 90 || degrees == 270) ? w : h;
	for (int y = 0; y < dh; y++) {
		for (int x = 0; x < dw; x++) {
			int sx, sy, ox = mirror ? dw - 1 - x : x;
			switch (degrees) {
			case 90: sx = y; sy = h - 1 - ox; break;
			case 180: sx = w - 1 - ox; sy = h - 1 - y; break;
			case 270: sx = w - 1 - y; sy = ox; break;
			default: sx = ox; sy = y; break;
			}
			memcpy(dst + (y * dw + x) * bpp, src + (sy * w + sx) * bpp, bpp);
		}
	}
}

JNIEXPORT void JNICALL Java_com_dravelin_matching_UvcInputAPI_UVCYuvSPMirror(JNIEnv *env, jclass c, jint w, jint h,
		jbyteArray data, jint degrees, jint mirror) {
	unsigned char *yuv = (unsigned char *) (*env)->GetByteArrayElements(env, data, NULL);
	int size = w * h * 3 / 2;
	unsigned char *copy = malloc(size);
	memcpy(copy, yuv, size);
	transformPlane(copy, yuv, w, h, 1, degrees, mirror);
	transformPlane(copy + w * h, yuv + w * h, w / 2, h / 2, 2, degrees, mirror);
	free(copy);
	(*env)->ReleaseByteArrayElements(env, data, (jbyte *) yuv, 0);
}

JNIEXPORT void JNICALL Java_com_dravelin_matching_UvcInputAPI_UVCYuvFlip(JNIEnv *env, jclass c, jint w, jint h, jbyteArray data) {
	unsigned char *yuv = (unsigned char *) (*env)->GetByteArrayElements(env, data, NULL);
	int n = w * h;
	for (int i = 0, j = n - 1; i < j; i++, j--) { unsigned char t = yuv[i]; yuv[i] = yuv[j]; yuv[j] = t; }
	unsigned short *vu = (unsigned short *) (yuv + n);
	for (int i = 0, j = n / 4 - 1; i < j; i++, j--) { unsigned short t = vu[i]; vu[i] = vu[j]; vu[j] = t; }
	(*env)->ReleaseByteArrayElements(env, data, (jbyte *) yuv, 0);
}

JNIEXPORT void JNICALL Java_com_dravelin_matching_UvcInputAPI_UVCYuvtoRgb(JNIEnv *env, jclass c, jint w, jint h,
		jbyteArray data, jbyteArray out) {
	if (data == NULL || out == NULL) return;
	unsigned char *yuv = (unsigned char *) (*env)->GetByteArrayElements(env, data, NULL);
	unsigned char *rgba = (unsigned char *) (*env)->GetByteArrayElements(env, out, NULL);
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			int Y = yuv[y * w + x], p = w * h + (y / 2) * w + (x / 2) * 2;
			int V = yuv[p] - 128, U = yuv[p + 1] - 128;
			unsigned char *o = rgba + (y * w + x) * 4;
			o[0] = clamp255(Y + (int) (1.402f * V));
			o[1] = clamp255(Y - (int) (0.344f * U + 0.714f * V));
			o[2] = clamp255(Y + (int) (1.772f * U));
			o[3] = 255;
		}
	}
	(*env)->ReleaseByteArrayElements(env, out, (jbyte *) rgba, 0);
	(*env)->ReleaseByteArrayElements(env, data, (jbyte *) yuv, JNI_ABORT);
}

/* ---------------------------------------------------------------- com.dravelin.facedetectv1small.FaceDetect */

#define FD(name) Java_com_dravelin_facedetectv1small_FaceDetect_##name

JNIEXPORT jint JNICALL FD(jniSetFaceDetectLibPath)(JNIEnv *env, jobject o, jstring path) { return path == NULL ? -1 : 0; }
JNIEXPORT jint JNICALL FD(jniInitFaceDetect)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL FD(jniUninitFaceDetect)(JNIEnv *env, jobject o) { return 0; }

JNIEXPORT jint JNICALL FD(jniGetFaceDetectSDKVersion)(JNIEnv *env, jclass c, jlongArray version) {
	jlong v[4] = { 1, 0, 0, 0 };
	jsize n = (*env)->GetArrayLength(env, version);
	(*env)->SetLongArrayRegion(env, version, 0, n < 4 ? n : 4, v);
	return 0;
}

JNIEXPORT jint JNICALL FD(jniFaceDetect)(JNIEnv *env, jobject o, jbyteArray image, jintArray faceRet, jint w, jint h) {
	jint *ret = (*env)->GetIntArrayElements(env, faceRet, NULL);
	int capacity = ((*env)->GetArrayLength(env, faceRet) - 2) / 8;
	unsigned char *gray = (unsigned char *) (*env)->GetByteArrayElements(env, image, NULL);
	Box boxes[MAX_FACES];
	int n = detectFaces(gray, w, h, ret[2], ret[3], ret[4], ret[5], ret[6], ret[7], boxes, capacity < MAX_FACES ? capacity : MAX_FACES);
	ret[0] = n;
	for (int i = 0; i < n; i++) {
		jint *r = ret + 2 + 8 * i;
		r[0] = boxes[i].left; r[1] = boxes[i].top; r[2] = boxes[i].right; r[3] = boxes[i].bottom;
		r[4] = (boxes[i].left + boxes[i].right) / 2; r[5] = (boxes[i].top + boxes[i].bottom) / 2;
		r[6] = fillRatio(&boxes[i], 1000);
		r[7] = 0;
	}
	(*env)->ReleaseByteArrayElements(env, image, (jbyte *) gray, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, faceRet, ret, 0);
	return 0;
}

JNIEXPORT jint JNICALL FD(jniRGB565toGray)(JNIEnv *env, jobject o, jbyteArray rgb, jbyteArray grayArr, jint w, jint h) {
	if (rgb == NULL || grayArr == NULL) return -1;
	unsigned char *in = (unsigned char *) (*env)->GetByteArrayElements(env, rgb, NULL);
	unsigned char *gray = (unsigned char *) (*env)->GetByteArrayElements(env, grayArr, NULL);
	for (int i = 0; i < w * h; i++) {
		int v = in[2 * i] | (in[2 * i + 1] << 8);
		int r = (v >> 11) << 3, g = ((v >> 5) & 63) << 2, b = (v & 31) << 3;
		gray[i] = (unsigned char) ((77 * r + 150 * g + 29 * b) >> 8);
	}
	(*env)->ReleaseByteArrayElements(env, grayArr, (jbyte *) gray, 0);
	(*env)->ReleaseByteArrayElements(env, rgb, (jbyte *) in, JNI_ABORT);
	return 0;
}

JNIEXPORT jint JNICALL FD(jniARGBtoGray)(JNIEnv *env, jobject o, jbyteArray rgb, jbyteArray grayArr, jint w, jint h) {
	if (rgb == NULL || grayArr == NULL) return -1;
	unsigned char *in = (unsigned char *) (*env)->GetByteArrayElements(env, rgb, NULL);
	unsigned char *gray = (unsigned char *) (*env)->GetByteArrayElements(env, grayArr, NULL);
	for (int i = 0; i < w * h; i++) {
		gray[i] = (unsigned char) ((77 * in[4 * i] + 150 * in[4 * i + 1] + 29 * in[4 * i + 2]) >> 8);
	}
	(*env)->ReleaseByteArrayElements(env, grayArr, (jbyte *) gray, 0);
	(*env)->ReleaseByteArrayElements(env, rgb, (jbyte *) in, JNI_ABORT);
	return 0;
}

JNIEXPORT jint JNICALL FD(jniGetFaceQuality)(JNIEnv *env, jobject o, jbyteArray image, jbyteArray reserve, jint w, jint h,
		jintArray rectArr, jfloatArray scoresArr, jbyteArray reserve1) {
	jint rect[4];
	(*env)->GetIntArrayRegion(env, rectArr, 0, 4, rect);
	unsigned char *gray = (unsigned char *) (*env)->GetByteArrayElements(env, image, NULL);
	Stats s = boxStats(gray, w, h, rect[0], rect[1], rect[2], rect[3]);
	int bw = rect[2] - rect[0], bh = rect[3] - rect[1];
	float cx = (rect[0] + rect[2]) / 2.0f;
	Stats left = boxStats(gray, w, h, rect[0], rect[1], (int) cx, rect[3]);
	Stats right = boxStats(gray, w, h, (int) cx, rect[1], rect[2], rect[3]);
	(*env)->ReleaseByteArrayElements(env, image, (jbyte *) gray, JNI_ABORT);
	jfloat scores[20];
	jsize n = (*env)->GetArrayLength(env, scoresArr);
	(*env)->GetFloatArrayRegion(env, scoresArr, 0, n < 20 ? n : 20, scores);
	float lighting = 1.0f - fabsf(s.mean - 128.0f) / 128.0f;
	scores[0] = s.mean > 0 ? (s.sharp + 1.0f) * lighting * 10.0f : 0;
	scores[1] = 1.0f - fabsf(left.mean - right.mean) / 255.0f;
	scores[2] = s.mean;
	scores[3] = s.std;
	scores[4] = s.over;
	scores[5] = s.under;
	scores[6] = s.std / 128.0f;
	scores[7] = s.sharp;
	scores[8] = 1.0f - s.std / 128.0f;
	scores[9] = 1.0f / (1.0f + s.sharp);
	scores[11] = bw * 0.4f;
	scores[12] = 0;
	scores[13] = 0;
	scores[14] = scores[1];
	scores[15] = (float) bh;
	(*env)->SetFloatArrayRegion(env, scoresArr, 0, n < 20 ? n : 20, scores);
	return (bw > 0 && bh > 0) ? 0 : -1;
}

/* ---------------------------------------------------------------- IllumineDetect, BlurDetect, EyeLocate, SkinColorDetect */

#define FV1(cls, name) Java_com_dravelin_facedetectv1small_##cls##_##name

static void setFloat(JNIEnv *env, jfloatArray arr, float v) {
	if (arr != NULL && (*env)->GetArrayLength(env, arr) > 0) (*env)->SetFloatArrayRegion(env, arr, 0, 1, &v);
}

JNIEXPORT jint JNICALL FV1(IllumineDetect, jniInitIllumineDetect)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL FV1(IllumineDetect, jniUnInitIllumineDetect)(JNIEnv *env, jobject o) { return 0; }

JNIEXPORT jint JNICALL FV1(IllumineDetect, jniIllumineDetect)(JNIEnv *env, jobject o, jbyteArray image, jint w, jint h,
		jfloatArray mean, jfloatArray std, jfloatArray over, jfloatArray under) {
	if (image == NULL || w <= 0 || h <= 0) return -1;
	unsigned char *gray = (unsigned char *) (*env)->GetByteArrayElements(env, image, NULL);
	Stats s = boxStats(gray, w, h, 0, 0, w, h);
	(*env)->ReleaseByteArrayElements(env, image, (jbyte *) gray, JNI_ABORT);
	setFloat(env, mean, s.mean);
	setFloat(env, std, s.std);
	setFloat(env, over, s.over);
	setFloat(env, under, s.under);
	return 0;
}

JNIEXPORT jint JNICALL FV1(IllumineDetect, jniRGBPicIllumineDetect)(JNIEnv *env, jobject o, jbyteArray image, jint w, jint h,
		jint channels, jfloatArray eye, jfloatArray mouth, jfloatArray score, jfloatArray bias) {
	if (image == NULL || w <= 0 || h <= 0 || channels <= 0) return -1;
	unsigned char *rgb = (unsigned char *) (*env)->GetByteArrayElements(env, image, NULL);
	double half[2] = { 0, 0 };
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			const unsigned char *p = rgb + (y * w + x) * channels;
			half[x >= w / 2] += channels >= 3 ? (p[0] + p[1] + p[2]) / 3.0 : p[0];
		}
	}
	(*env)->ReleaseByteArrayElements(env, image, (jbyte *) rgb, JNI_ABORT);
	float imbalance = (float) (fabs(half[0] - half[1]) / (255.0 * w * h / 2));
	setFloat(env, score, imbalance);
	setFloat(env, bias, 1.0f - imbalance);
	return 0;
}

JNIEXPORT jint JNICALL FV1(BlurDetect, jniInitBlurSDK)(JNIEnv *env, jobject o) { return 0; }
JNIEXPORT jint JNICALL FV1(BlurDetect, jniUnInitBlurSDK)(JNIEnv *env, jobject o) { return 0; }

JNIEXPORT jint JNICALL FV1(BlurDetect, jniBlurDect)(JNIEnv *env, jobject o, jbyteArray image, jint w, jint h,
		jfloatArray eye, jfloatArray svm, jfloatArray logi) {
	if (image == NULL) return -1;
	unsigned char *gray = (unsigned char *) (*env)->GetByteArrayElements(env, image, NULL);
	Stats s = boxStats(gray, w, h, 0, 0, w, h);
	(*env)->ReleaseByteArrayElements(env, image, (jbyte *) gray, JNI_ABORT);
	float blur = 1.0f / (1.0f + s.sharp);
	setFloat(env, svm, blur);
	setFloat(env, logi, blur);
	return 0;
}

JNIEXPORT jint JNICALL FV1(EyeLocate, jniTHIDEyeLocateEx)(JNIEnv *env, jobject o, jbyteArray image, jint w, jint h,
		jfloatArray faceArr, jfloatArray eyeArr) {
	jfloat f[5], e[5] = { 0, 0, 0, 0, 0 };
	(*env)->GetFloatArrayRegion(env, faceArr, 0, 5, f);
	int l = (int) f[0], t = (int) f[1], r = (int) f[2], b = (int) f[3];
	if (l < 0 || t < 0 || r > w || b > h || r - l < 2 || b - t < 2) return -1;
	unsigned char *gray = (unsigned char *) (*env)->GetByteArrayElements(env, image, NULL);
	/* each eye is the darkest pixel of its upper quarter of the face */
	int midX = (l + r) / 2, midY = (t + b) / 2, dark[2] = { 256, 256 };
	for (int y = t; y < midY; y++) {
		for (int x = l; x < r; x++) {
			int side = x >= midX, v = gray[y * w + x];
			if (v < dark[side]) { dark[side] = v; e[side * 2] = (float) x; e[side * 2 + 1] = (float) y; }
		}
	}
	Stats s = boxStats(gray, w, h, l, t, r, b);
	(*env)->ReleaseByteArrayElements(env, image, (jbyte *) gray, JNI_ABORT);
	e[4] = fmaxf(0, s.mean - (dark[0] + dark[1]) / 2.0f) / 255.0f;
	(*env)->SetFloatArrayRegion(env, eyeArr, 0, 5, e);
	return 0;
}

/* Cb and Cr of one pixel of a colour image in the given format (BGR, RGB, NV21, flipped BGR/RGB). */
static void pixelChroma(const unsigned char *img, int w, int h, int format, int x, int y, int *cb, int *cr) {
	if (format == 2) {
		int p = w * h + (y / 2) * w + (x / 2) * 2;
		*cr = img[p];
		*cb = img[p + 1];
		return;
	}
	if (format >= 3) y = h - 1 - y;
	const unsigned char *p = img + (y * w + x) * 3;
	int r = (format == 1 || format == 4) ? p[0] : p[2], g = p[1], b = (format == 1 || format == 4) ? p[2] : p[0];
	*cb = clamp255(128 + (int) (-0.169f * r - 0.331f * g + 0.5f * b));
	*cr = clamp255(128 + (int) (0.5f * r - 0.419f * g - 0.081f * b));
}

/* Skin probability of a pixel: 1 at Cb 102 / Cr 153, falling to 0 fifty levels away. */
static float skinProbability(int cb, int cr) {
	return fmaxf(0, 1.0f - hypotf((float) (cb - 102), (float) (cr - 153)) / 50.0f);
}

JNIEXPORT jint JNICALL FV1(SkinColorDetect, jniInitSkinColorDetect)(JNIEnv *env, jobject o, jstring path) { return path == NULL ? -1 : 0; }
JNIEXPORT jint JNICALL FV1(SkinColorDetect, jniUninitSkinColorDetect)(JNIEnv *env, jobject o) { return 0; }

JNIEXPORT jint JNICALL FV1(SkinColorDetect, jniSkinColorDetect)(JNIEnv *env, jobject o, jbyteArray image, jfloatArray faceArr,
		jint w, jint h, jint format, jfloatArray histArr) {
	jfloat f[5], hist[100];
	(*env)->GetFloatArrayRegion(env, faceArr, 0, 5, f);
	int l = (int) fmaxf(0, f[0]), t = (int) fmaxf(0, f[1]), r = (int) fminf((float) w, f[2]), b = (int) fminf((float) h, f[3]);
	if (r <= l || b <= t) return -1;
	memset(hist, 0, sizeof(hist));
	unsigned char *img = (unsigned char *) (*env)->GetByteArrayElements(env, image, NULL);
	float n = (float) (r - l) * (b - t);
	for (int y = t; y < b; y++) {
		for (int x = l; x < r; x++) {
			int cb, cr;
			pixelChroma(img, w, h, format, x, y, &cb, &cr);
			hist[(int) (skinProbability(cb, cr) * 99)] += 1.0f / n;
		}
	}
	(*env)->ReleaseByteArrayElements(env, image, (jbyte *) img, JNI_ABORT);
	(*env)->SetFloatArrayRegion(env, histArr, 0, 100, hist);
	return 0;
}

/* ---------------------------------------------------------------- com.dravelin.facedetectv1small.GarraDor */

static int firstBox(JNIEnv *env, jintArray result, int faceNum, Box *box) {
	if (faceNum <= 0 || result == NULL || (*env)->GetArrayLength(env, result) < 7) return 0;
	jint r[4];
	(*env)->GetIntArrayRegion(env, result, 3, 4, r);
	box->left = r[0]; box->top = r[1]; box->right = r[2]; box->bottom = r[3];
	return 1;
}

static void setState(JNIEnv *env, jintArray arr, int state) {
	jint v = state;
	(*env)->SetIntArrayRegion(env, arr, 0, 1, &v);
}

JNIEXPORT jint JNICALL FV1(GarraDor, jniInitGarraDorSDK)(JNIEnv *env, jobject o, jint w, jint h, jint minFace, jint maxFrames) {
	if (w <= 0 || h <= 0) return -1;
	pthread_mutex_lock(&lock);
	oldWidth = w; oldHeight = h; oldMinFace = minFace; oldMaxFrames = maxFrames;
	resetTrack(&oldApi, IDLE);
	oldApi.inited = 1;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL FV1(GarraDor, jniUnInitGarraDorSDK)(JNIEnv *env, jobject o) {
	oldApi.inited = 0;
	return 0;
}

JNIEXPORT jint JNICALL FV1(GarraDor, jniSelectFaceTracking)(JNIEnv *env, jobject o, jbyteArray image, jintArray result, jintArray faceNum) {
	if (image == NULL || (*env)->GetArrayLength(env, image) < oldWidth * oldHeight) return -1;
	unsigned char *gray = (unsigned char *) (*env)->GetByteArrayElements(env, image, NULL);
	jint *r = (*env)->GetIntArrayElements(env, result, NULL);
	int capacity = ((*env)->GetArrayLength(env, result) - 3) / 6;
	Box boxes[MAX_FACES];
	int n = detectFaces(gray, oldWidth, oldHeight, 0, 0, 0, 0, oldMinFace, 0, boxes, capacity < MAX_FACES ? capacity : MAX_FACES);
	writeTracks(r, boxes, n);
	jint count = n;
	(*env)->SetIntArrayRegion(env, faceNum, 0, 1, &count);
	(*env)->ReleaseIntArrayElements(env, result, r, 0);
	(*env)->ReleaseByteArrayElements(env, image, (jbyte *) gray, JNI_ABORT);
	return 0;
}

JNIEXPORT jint JNICALL FV1(GarraDor, jniGarraDorProcess)(JNIEnv *env, jobject o, jbyteArray image, jintArray result, jint faceNum,
		jint movementType, jfloatArray conf, jintArray liveState) {
	if (image == NULL || (*env)->GetArrayLength(env, image) < oldWidth * oldHeight) return -1;
	Box boxes[2];
	int n = faceNum > 1 ? 2 : (firstBox(env, result, faceNum, &boxes[0]) ? 1 : 0);
	unsigned char *gray = (unsigned char *) (*env)->GetByteArrayElements(env, image, NULL);
	pthread_mutex_lock(&lock);
	int state = trackFrame(&oldApi, movementType, gray, oldWidth, oldHeight, boxes, n, oldMaxFrames);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, image, (jbyte *) gray, JNI_ABORT);
	setState(env, liveState, state);
	return 0;
}

JNIEXPORT jint JNICALL FV1(GarraDor, jniLive3DDetectProcess)(JNIEnv *env, jobject o, jbyteArray image, jint format, jintArray result,
		jint faceNum, jint movementType, jfloatArray conf, jintArray liveState) {
	Box box;
	pthread_mutex_lock(&lock);
	int state = faceNum == 0 ? NO_FACE : (faceNum > 1 ? NOT_SINGLE_FACE : (firstBox(env, result, faceNum, &box) ? threeD(&oldApi) : NO_ERROR));
	pthread_mutex_unlock(&lock);
	setState(env, liveState, state);
	return 0;
}

JNIEXPORT jint JNICALL FV1(GarraDor, jniSkinColorDetectProcess)(JNIEnv *env, jobject o, jbyteArray image, jint format, jintArray result,
		jint faceNum, jfloatArray conf, jintArray liveState) {
	Box box;
	if (!firstBox(env, result, faceNum, &box)) { setState(env, liveState, faceNum == 0 ? NO_FACE : NOT_SINGLE_FACE); return 0; }
	if (image == NULL || (*env)->GetArrayLength(env, image) < oldWidth * oldHeight * 3) return -1;
	unsigned char *img = (unsigned char *) (*env)->GetByteArrayElements(env, image, NULL);
	double chroma = 0;
	long n = 0;
	for (int y = box.top; y < box.bottom && y < oldHeight; y++) {
		for (int x = box.left; x < box.right && x < oldWidth; x++, n++) {
			int cb, cr;
			pixelChroma(img, oldWidth, oldHeight, format, x, y, &cb, &cr);
			chroma += abs(cb - 128) + abs(cr - 128);
		}
	}
	(*env)->ReleaseByteArrayElements(env, image, (jbyte *) img, JNI_ABORT);
	setState(env, liveState, n > 0 && chroma / n < 4 ? BAD_COLOR : NO_ERROR);
	return 0;
}

JNIEXPORT jint JNICALL FV1(GarraDor, jniLive3DDetectWorking)(JNIEnv *env, jclass c, jint movementType) { return 0; }

/* ---------------------------------------------------------------- com.dravelin.FaceSDK.FaceGarraDor */

#define FG(name) Java_com_dravelin_FaceSDK_FaceGarraDor_##name

JNIEXPORT jint JNICALL FG(jniInitGarraDor)(JNIEnv *env, jclass c, jintArray paramArr) {
	jint p[12];
	if ((*env)->GetArrayLength(env, paramArr) < 6) return -1;
	(*env)->GetIntArrayRegion(env, paramArr, 0, 6, p);
	if (p[2] <= 0 || p[3] <= 0) return -1;
	pthread_mutex_lock(&lock);
	engineMinFace = p[1]; engineWidth = p[2]; engineHeight = p[3]; engineMaxFrames = p[5];
	engineInited = 1;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL FG(jniUninitGarraDor)(JNIEnv *env, jclass c) {
	engineInited = 0;
	return 0;
}

JNIEXPORT jint JNICALL FG(THIDInitGarraDorChannel)(JNIEnv *env, jclass c, jint ch, jintArray params) {
	if (ch < 0 || ch >= MAX_CHANNEL) return -1;
	pthread_mutex_lock(&lock);
	memset(&channels[ch], 0, sizeof(Track));
	channels[ch].method = IDLE;
	channels[ch].inited = 1;
	if (params != NULL) {
		jsize n = (*env)->GetArrayLength(env, params);
		(*env)->GetIntArrayRegion(env, params, 0, n < 16 ? n : 16, channels[ch].params);
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL FG(THIDUninitGarraDorChannel)(JNIEnv *env, jclass c, jint ch) {
	if (ch < 0 || ch >= MAX_CHANNEL || !channels[ch].inited) return -1;
	channels[ch].inited = 0;
	return 0;
}

JNIEXPORT jint JNICALL FG(THIDSetLiveParam)(JNIEnv *env, jobject o, jint ch, jintArray params) {
	if (ch < 0 || ch >= MAX_CHANNEL || !channels[ch].inited || params == NULL) return -1;
	jsize n = (*env)->GetArrayLength(env, params);
	(*env)->GetIntArrayRegion(env, params, 0, n < 16 ? n : 16, channels[ch].params);
	return 0;
}

JNIEXPORT jint JNICALL FG(THIDGetLiveParam)(JNIEnv *env, jobject o, jint ch, jintArray params) {
	if (ch < 0 || ch >= MAX_CHANNEL || !channels[ch].inited || params == NULL) return -1;
	jsize n = (*env)->GetArrayLength(env, params);
	(*env)->SetIntArrayRegion(env, params, 0, n < 16 ? n : 16, channels[ch].params);
	return 0;
}

JNIEXPORT jint JNICALL FG(THIDSetMethod)(JNIEnv *env, jclass c, jint ch, jintArray methods, jint count) {
	if (ch < 0 || ch >= MAX_CHANNEL || !channels[ch].inited || methods == NULL || count <= 0) return -1;
	jint method;
	(*env)->GetIntArrayRegion(env, methods, 0, 1, &method);
	pthread_mutex_lock(&lock);
	resetTrack(&channels[ch], method);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL FG(THIDSetNextObjPositionEx)(JNIEnv *env, jclass c, jint ch, jint x, jint y) {
	if (ch < 0 || ch >= MAX_CHANNEL || !channels[ch].inited) return -1;
	channels[ch].objX = x;
	channels[ch].objY = y;
	return 0;
}

/*
 * [0] process type (1 tracking, 2 live state, 0 both), [1] request (3 process, 6 3D, 0 check a
 * still gray picture), [2] movement type. Tracking writes the face count to [2] and six ints a
 * face from [3]; the live state writes the status sign to [0], the colour state to [1] and the
 * movement state to [2]; 3D writes its state to [3].
 */
JNIEXPORT jint JNICALL FG(jniGarraDorProcess)(JNIEnv *env, jclass c, jbyteArray image, jintArray resultArr) {
	jint *ld = (*env)->GetIntArrayElements(env, resultArr, NULL);
	jsize ldLen = (*env)->GetArrayLength(env, resultArr);
	jsize len = (*env)->GetArrayLength(env, image);
	int w = engineWidth, h = len / engineWidth, procType = ld[0], request = ld[1], method = ld[2];
	if (request != 0) h = engineHeight;
	if (len < w * h || h <= 0) {
		(*env)->ReleaseIntArrayElements(env, resultArr, ld, 0);
		return -1;
	}
	unsigned char *img = (unsigned char *) (*env)->GetByteArrayElements(env, image, NULL);
	Box boxes[MAX_FACES];
	int maxOut = request == 0 ? MAX_FACES : (ldLen - 3) / 6;
	int n = detectFaces(img, w, h, 0, 0, 0, 0, request == 0 ? 40 : engineMinFace, 0, boxes, maxOut < MAX_FACES ? maxOut : MAX_FACES);
	if (request == 0) {
		ld[2] = n == 1 ? 1 + fillRatio(&boxes[0], 99) : 0;
	} else if (request == 6) {
		pthread_mutex_lock(&lock);
		ld[3] = n == 1 ? threeD(&channels[0]) : NO_ERROR;
		pthread_mutex_unlock(&lock);
	} else {
		if (procType == 0 || procType == 1) {
			ld[2] = n;
			writeTracks(ld, boxes, n);
		}
		if (procType == 0 || procType == 2) {
			int colour = n == 1 && boxChroma(img, w, h, &boxes[0]) < 4 ? BAD_COLOR : NO_ERROR;
			pthread_mutex_lock(&lock);
			int state = trackFrame(&channels[0], method, img, w, h, boxes, n, engineMaxFrames);
			pthread_mutex_unlock(&lock);
			ld[0] = statusSign(state, method);
			ld[1] = colour;
			ld[2] = state;
		}
	}
	(*env)->ReleaseByteArrayElements(env, image, (jbyte *) img, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, resultArr, ld, 0);
	return 0;
}

JNIEXPORT jint JNICALL FG(EncData)(JNIEnv *env, jclass c, jbyteArray source, jint len, jbyteArray key, jbyteArray out) {
	jsize keyLen = key == NULL ? 0 : (*env)->GetArrayLength(env, key);
	if (keyLen == 0 || len <= 0 || (*env)->GetArrayLength(env, out) < len || (*env)->GetArrayLength(env, source) < len) return 0;
	jbyte *src = (*env)->GetByteArrayElements(env, source, NULL);
	jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
	jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
	for (int i = 0; i < len; i++) dst[i] = (jbyte) (src[i] ^ k[i % keyLen]);
	(*env)->ReleaseByteArrayElements(env, out, dst, 0);
	(*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, source, src, JNI_ABORT);
	return len;
}

JNIEXPORT jint JNICALL FG(jniGetHardwardInfo)(JNIEnv *env, jclass c, jbyteArray msg) {
	const char *info = "GarraDor engine stand-in";
	jsize n = (*env)->GetArrayLength(env, msg), len = (jsize) strlen(info);
	(*env)->SetByteArrayRegion(env, msg, 0, n < len ? n : len, (const jbyte *) info);
	return 0;
}

JNIEXPORT jstring JNICALL FG(jniGetSDKVersionInfo)(JNIEnv *env, jclass c, jlongArray times) {
	if (times != NULL && (*env)->GetArrayLength(env, times) > 0) {
		jlong unlimited = 0;
		(*env)->SetLongArrayRegion(env, times, 0, 1, &unlimited);
	}
	return (*env)->NewStringUTF(env, "GarraDor stand-in 1.0.0 ");
}

JNIEXPORT jint JNICALL FG(jniRGBtoYUV)(JNIEnv *env, jclass c, jbyteArray rgbArr, jbyteArray yuvArr, jint w, jint h) {
	if (rgbArr == NULL || (*env)->GetArrayLength(env, rgbArr) < w * h * 3) return -1;
	unsigned char *rgb = (unsigned char *) (*env)->GetByteArrayElements(env, rgbArr, NULL);
	unsigned char *yuv = (unsigned char *) (*env)->GetByteArrayElements(env, yuvArr, NULL);
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			const unsigned char *p = rgb + (y * w + x) * 3;
			yuv[y * w + x] = (unsigned char) ((77 * p[0] + 150 * p[1] + 29 * p[2]) >> 8);
			if (y % 2 == 0 && x % 2 == 0) {
				int q = w * h + (y / 2) * w + x;
				yuv[q] = clamp255(128 + (int) (0.5f * p[0] - 0.419f * p[1] - 0.081f * p[2]));
				yuv[q + 1] = clamp255(128 + (int) (-0.169f * p[0] - 0.331f * p[1] + 0.5f * p[2]));
			}
		}
	}
	(*env)->ReleaseByteArrayElements(env, yuvArr, (jbyte *) yuv, 0);
	(*env)->ReleaseByteArrayElements(env, rgbArr, (jbyte *) rgb, JNI_ABORT);
	return 0;
}
