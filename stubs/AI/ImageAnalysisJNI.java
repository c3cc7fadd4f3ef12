// Plain-Java stand-in for the native image-analysis library: face box, landmarks, quality codes and blue lens from the frames.
package AI;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Arrays;

public class ImageAnalysisJNI {
    private static final int NO_FACE = 2012;
    private static final int RGBA = 24;
    private static final int FRONT_CAMERA = 1;
    /** luma step between a face and the background around it */
    private static final int EDGE = 32;

    /** a grey image: w x h bytes */
    private static final class Gray {
        final int w, h;
        final byte[] px;

        Gray(int w, int h, byte[] px) {
            this.w = w;
            this.h = h;
            this.px = px;
        }

        int at(int x, int y) {
            return px[y * w + x] & 0xff;
        }
    }

    private static Gray gray(Mat mat) {
        synchronized (mat) {
            return new Gray(mat.cols, mat.rows, mat.data);
        }
    }

    public void n_loadModel(String path) {
        File model = path == null ? null : new File(path);
        NativeFlags.modelLoaded = model != null && model.isFile() && model.canRead() && model.length() > 0;
        if (!NativeFlags.modelLoaded) {
            throw new IllegalStateException("cannot read the landmark model " + path);
        }
    }

    public void n_setFPS(int fps, int frameDivision) {
        // every check here works on a single frame, so the frame rate changes nothing
    }

    public void n_releaseMemory(int flag) {
        // nothing is held outside the Mats, which the garbage collector frees
    }

    /** keeps the NV21 frame and writes its luma, rotated upright and divided by downscale, to the grey Mat */
    public void n_preprocessing(byte[] nv21, long yuvAddr, long grayAddr, double downscale, int cameraRotation,
                                int cameraId) {
        Mat yuv = Mat.at(yuvAddr);
        int w = yuv.cols, h = yuv.rows * 2 / 3;
        yuv.set(yuv.rows, w, yuv.type, nv21.clone());
        Gray upright = rotate(new Gray(w, h, nv21), cameraRotation, downscale, cameraId == FRONT_CAMERA);
        Mat.at(grayAddr).set(upright.h, upright.w, NativeFlags.matType, upright.px);
    }

    private static Gray rotate(Gray src, int rotation, double downscale, boolean mirror) {
        int w = src.w, h = src.h;
        boolean quarter = rotation % 180 != 0;
        int rw = quarter ? h : w, rh = quarter ? w : h;
        int ow = (int) (rw / downscale), oh = (int) (rh / downscale);
        byte[] out = new byte[ow * oh];
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                int rx = Math.min(rw - 1, (int) (x * downscale)), ry = Math.min(rh - 1, (int) (y * downscale));
                if (mirror) {
                    rx = rw - 1 - rx;
                }
                int sx = rx, sy = ry;
                if (rotation == 90) {
                    sx = ry;
                    sy = h - 1 - rx;
                } else if (rotation == 180) {
                    sx = w - 1 - rx;
                    sy = h - 1 - ry;
                } else if (rotation == 270) {
                    sx = w - 1 - ry;
                    sy = rx;
                }
                out[y * ow + x] = src.px[sy * w + sx];
            }
        }
        return new Gray(ow, oh, out);
    }

    public int[] n_faceBoxDetection(long grayAddr, double detectScale) {
        return faceBox(gray(Mat.at(grayAddr)), detectScale);
    }

    /** the largest face-shaped region that stands out from the background, sampled every detectScale pixels */
    private static int[] faceBox(Gray g, double detectScale) {
        int[] box = new int[4];
        int step = Math.max(1, (int) detectScale);
        int gw = g.w / step, gh = g.h / step;
        if (gw < 8 || gh < 8) {
            return box;
        }
        int[] v = new int[gw * gh];
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                v[y * gw + x] = g.at(x * step, y * step);
            }
        }
        int[] border = new int[2 * gw + 2 * gh];
        for (int x = 0; x < gw; x++) {
            border[x] = v[x];
            border[gw + x] = v[(gh - 1) * gw + x];
        }
        for (int y = 0; y < gh; y++) {
            border[2 * gw + y] = v[y * gw];
            border[2 * gw + gh + y] = v[y * gw + gw - 1];
        }
        Arrays.sort(border);
        int background = border[border.length / 2];
        boolean[] seen = new boolean[v.length];
        int[] queue = new int[v.length];
        int bestArea = 0, bx1 = 0, by1 = 0, bx2 = 0, by2 = 0;
        for (int start = 0; start < v.length; start++) {
            if (seen[start] || Math.abs(v[start] - background) <= EDGE) {
                continue;
            }
            int head = 0, tail = 0, x1 = gw, y1 = gh, x2 = 0, y2 = 0;
            seen[start] = true;
            queue[tail++] = start;
            while (head < tail) {
                int p = queue[head++], x = p % gw, y = p / gw;
                x1 = Math.min(x1, x);
                x2 = Math.max(x2, x);
                y1 = Math.min(y1, y);
                y2 = Math.max(y2, y);
                int[] next = {x > 0 ? p - 1 : -1, x < gw - 1 ? p + 1 : -1, y > 0 ? p - gw : -1, y < gh - 1 ? p + gw : -1};
                for (int q : next) {
                    if (q >= 0 && !seen[q] && Math.abs(v[q] - background) > EDGE) {
                        seen[q] = true;
                        queue[tail++] = q;
                    }
                }
            }
            if (tail > bestArea) {
                bestArea = tail;
                bx1 = x1;
                by1 = y1;
                bx2 = x2;
                by2 = y2;
            }
        }
        int bw = bx2 - bx1 + 1, bh = by2 - by1 + 1;
        double fill = bestArea / (double) (bw * bh), aspect = bh / (double) bw;
        if (bestArea < v.length / 200 || fill < 0.45 || fill > 0.95 || aspect < 0.8 || aspect > 2.2) {
            return box;
        }
        box[0] = bx1 * step;
        box[1] = by1 * step;
        box[2] = bx2 * step + step - 1;
        box[3] = by2 * step + step - 1;
        return box;
    }

    /** 75 points (x, y), then [150] = 1 when there is no face: outline 0-20, brows 21-30, eyes 31-46,
     *  nose 47-54 (tip 51), mouth 55-66, forehead 67-74 */
    public int[] n_facialLandmarkDetection_SingleFace(long grayAddr, double detectScale, boolean flag, int[] box) {
        return landmarks(gray(Mat.at(grayAddr)), box);
    }

    private static int[] landmarks(Gray g, int[] box) {
        int[] lm = new int[151];
        if (box[2] - box[0] <= 0 || box[3] - box[1] <= 0 || box[2] >= g.w || box[3] >= g.h) {
            lm[150] = 1;
            return lm;
        }
        double cx = (box[0] + box[2]) / 2.0, cy = (box[1] + box[3]) / 2.0;
        double a = (box[2] - box[0]) / 2.0, b = (box[3] - box[1]) / 2.0;
        int n = 0;
        for (int i = 0; i <= 20; i++) {
            double t = Math.PI * i / 20;
            n = put(lm, n, cx - a * Math.cos(t), cy + b * Math.sin(t));
        }
        for (int s = -1; s <= 1; s += 2) {
            for (int i = 0; i < 5; i++) {
                n = put(lm, n, cx + s * a * (0.15 + 0.125 * i), cy - 0.45 * b);
            }
        }
        for (int s = -1; s <= 1; s += 2) {
            double[] eye = darkSpot(g, cx + s * 0.38 * a, cy - 0.25 * b, 0.18 * a, 0.12 * b);
            for (int i = 0; i < 8; i++) {
                double t = Math.PI * i / 4;
                n = put(lm, n, eye[0] + 0.15 * a * Math.cos(t), eye[1] + 0.07 * b * Math.sin(t));
            }
        }
        for (int i = 0; i < 5; i++) {
            n = put(lm, n, cx, cy - 0.2 * b + 0.0875 * b * i);
        }
        n = put(lm, n, cx - 0.15 * a, cy + 0.2 * b);
        n = put(lm, n, cx, cy + 0.22 * b);
        n = put(lm, n, cx + 0.15 * a, cy + 0.2 * b);
        double mouthHalf = Math.max(0.04 * b, darkRun(g, (int) cx, cy + 0.5 * b, 0.25 * b) / 2.0);
        for (int i = 0; i < 12; i++) {
            double t = Math.PI * i / 6;
            n = put(lm, n, cx + 0.35 * a * Math.cos(t), cy + 0.5 * b + mouthHalf * Math.sin(t));
        }
        for (int i = 1; i <= 8; i++) {
            double t = Math.PI * i / 9;
            n = put(lm, n, cx + 0.85 * a * Math.cos(t), cy - 0.85 * b * Math.sin(t));
        }
        return lm;
    }

    private static int put(int[] lm, int n, double x, double y) {
        lm[2 * n] = (int) Math.round(x);
        lm[2 * n + 1] = (int) Math.round(y);
        return n + 1;
    }

    /** centre of the darkest pixels in the window, or the window's centre when nothing dark stands out */
    private static double[] darkSpot(Gray g, double x, double y, double rx, double ry) {
        int x1 = Math.max(0, (int) (x - rx)), x2 = Math.min(g.w - 1, (int) (x + rx));
        int y1 = Math.max(0, (int) (y - ry)), y2 = Math.min(g.h - 1, (int) (y + ry));
        int min = 255, max = 0;
        for (int j = y1; j <= y2; j++) {
            for (int i = x1; i <= x2; i++) {
                min = Math.min(min, g.at(i, j));
                max = Math.max(max, g.at(i, j));
            }
        }
        if (max - min < EDGE) {
            return new double[]{x, y};
        }
        double sx = 0, sy = 0, count = 0;
        for (int j = y1; j <= y2; j++) {
            for (int i = x1; i <= x2; i++) {
                if (g.at(i, j) < min + (max - min) / 4) {
                    sx += i;
                    sy += j;
                    count++;
                }
            }
        }
        return new double[]{sx / count, sy / count};
    }

    /** number of dark pixels down the column x within ry of y (an open mouth) */
    private static int darkRun(Gray g, int x, double y, double ry) {
        int y1 = Math.max(0, (int) (y - ry)), y2 = Math.min(g.h - 1, (int) (y + ry));
        int min = 255, max = 0, count = 0;
        for (int j = y1; j <= y2; j++) {
            min = Math.min(min, g.at(x, j));
            max = Math.max(max, g.at(x, j));
        }
        for (int j = y1; j <= y2 && max - min >= EDGE; j++) {
            count += g.at(x, j) < (min + max) / 2 ? 1 : 0;
        }
        return count;
    }

    /** 0 when the frame is fit for capture, else the code of the first check that fails; thresholds in the
     *  order of AutoCaptureActivity's thresholdIndex */
    public int n_imageQualityChecking(long matAddr, int[] landmarks, double[] thresholds, int mode) {
        return quality(gray(Mat.at(matAddr)), landmarks, thresholds);
    }

    private static int quality(Gray g, int[] lm, double[] th) {
        if (lm[150] == 1 || g.w == 0) {
            return NO_FACE;
        }
        double minX = g.w, minY = g.h, maxX = 0, maxY = 0;
        for (int i = 0; i < 75; i++) {
            minX = Math.min(minX, lm[2 * i]);
            maxX = Math.max(maxX, lm[2 * i]);
            minY = Math.min(minY, lm[2 * i + 1]);
            maxY = Math.max(maxY, lm[2 * i + 1]);
        }
        double fw = maxX - minX, fh = maxY - minY, fx = (minX + maxX) / 2, fy = (minY + maxY) / 2;
        double[] le = centre(lm, 31, 8), re = centre(lm, 39, 8), mouth = centre(lm, 55, 12);
        double mouthW = 0, mouthH = 0;
        for (int i = 55; i < 67; i++) {
            mouthW = Math.max(mouthW, Math.abs(lm[2 * i] - mouth[0]) * 2);
            mouthH = Math.max(mouthH, Math.abs(lm[2 * i + 1] - mouth[1]) * 2);
        }
        double eyeX = (le[0] + re[0]) / 2, eyeY = (le[1] + re[1]) / 2;
        double foreheadTop = minY + 0.05 * fh, foreheadBottom = minY + 0.2 * fh;
        double foreheadL = mean(g, fx - 0.25 * fw, foreheadTop, fx, foreheadBottom, 0);
        double foreheadR = mean(g, fx, foreheadTop, fx + 0.25 * fw, foreheadBottom, 0);
        double cheekL = mean(g, minX + 0.15 * fw, fy, minX + 0.35 * fw, fy + 0.15 * fh, 0);
        double cheekR = mean(g, maxX - 0.35 * fw, fy, maxX - 0.15 * fw, fy + 0.15 * fh, 0);
        double chin = mean(g, fx - 0.15 * fw, maxY - 0.2 * fh, fx + 0.15 * fw, maxY - 0.1 * fh, 0);
        if (fw / g.w < th[0]) return 2001;
        if (fw / g.w > th[1]) return 2002;
        if (Math.abs(fx - g.w / 2.0) / g.w > th[2] || Math.abs(fy - g.h / 2.0) / g.h > th[2]) return 2003;
        if (Math.abs(Math.toDegrees(Math.atan2(re[1] - le[1], re[0] - le[0]))) > th[3]) return 2004;
        if (mean(g, fx - 0.3 * fw, fy - 0.3 * fh, fx + 0.3 * fw, fy + 0.3 * fh, 0) < th[4]) return 2005;
        if (Math.sqrt(mean(g, 0, 0, g.w, g.h, 2) - Math.pow(mean(g, 0, 0, g.w, g.h, 0), 2)) < th[5]) return 2006;
        if (Math.abs((lm[103] - eyeY) / (mouth[1] - eyeY) - 0.53) > th[6]) return 2007;
        if (Math.abs(lm[102] - eyeX) / Math.max(1, re[0] - le[0]) > th[7]) return 2008;
        if (Math.abs(foreheadL - foreheadR) > th[8]) return 2009;
        if (Math.abs(cheekL - cheekR) > th[9]) return 2010;
        if (Math.abs((foreheadL + foreheadR) / 2 - chin) > th[10]) return 2011;
        if (mean(g, fx - 0.25 * fw, foreheadTop, fx + 0.25 * fw, foreheadBottom, 1) > th[11]) return 2013;
        if (mouthH / mouthW > th[12]) return 2014;
        return 0;
    }

    private static double[] centre(int[] lm, int first, int count) {
        double x = 0, y = 0;
        for (int i = first; i < first + count; i++) {
            x += lm[2 * i];
            y += lm[2 * i + 1];
        }
        return new double[]{x / count, y / count};
    }

    /** over the window: kind 0 the mean luma, 1 the share of saturated (shining) pixels, 2 the mean squared luma */
    private static double mean(Gray g, double x1, double y1, double x2, double y2, int kind) {
        int i1 = Math.max(0, (int) x1), i2 = Math.min(g.w, (int) x2), j1 = Math.max(0, (int) y1), j2 = Math.min(g.h, (int) y2);
        double sum = 0;
        for (int j = j1; j < j2; j++) {
            for (int i = i1; i < i2; i++) {
                int v = g.at(i, j);
                sum += kind == 0 ? v : kind == 1 ? (v >= 250 ? 1 : 0) : (double) v * v;
            }
        }
        return i2 > i1 && j2 > j1 ? sum / ((i2 - i1) * (j2 - j1)) : 0;
    }

    /** the same checks on a saved picture, turned upright by rotationDeg */
    public int n_capturedImageQualityChecking(String imagePath, int rotationDeg, int cameraId, double[] thresholds) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 1280);
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            return NO_FACE;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] luma = new byte[w * h];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            luma[i] = (byte) ((299 * (p >> 16 & 0xff) + 587 * (p >> 8 & 0xff) + 114 * (p & 0xff)) / 1000);
        }
        Gray g = rotate(new Gray(w, h, luma), rotationDeg, Math.sqrt(w * h / 307200.0), false);
        return quality(g, landmarks(g, faceBox(g, Math.sqrt(307200.0 / 43200.0))), thresholds);
    }

    /** stretches the contrast inside a lens of radius percent of the face around its centre, tinted blue when colored */
    public void n_blueLens(long matAddr, int[] landmarks, boolean mirrored, boolean colored, int featureType,
                           int radius, double contrast) {
        Mat mat = Mat.at(matAddr);
        Gray g = gray(mat);
        double[] face = centre(landmarks, 0, 75);
        double lens = radius / 100.0 * (landmarks[40] - landmarks[0]);
        double faceMean = mean(g, face[0] - lens / 2, face[1] - lens / 2, face[0] + lens / 2, face[1] + lens / 2, 0);
        int channels = colored ? 4 : 1;
        byte[] out = new byte[g.w * g.h * channels];
        for (int y = 0; y < g.h; y++) {
            for (int x = 0; x < g.w; x++) {
                int sx = mirrored ? g.w - 1 - x : x, v = g.at(sx, y), r = v, gr = v, b = v;
                if (Math.hypot(sx - face[0], y - face[1]) < lens) {
                    v = (int) Math.max(0, Math.min(255, faceMean + (v - faceMean) * (1 + contrast)));
                    r = colored ? v * 35 / 100 : v;
                    gr = colored ? v * 60 / 100 : v;
                    b = v;
                }
                int o = (y * g.w + x) * channels;
                out[o] = (byte) r;
                if (colored) {
                    out[o + 1] = (byte) gr;
                    out[o + 2] = (byte) b;
                    out[o + 3] = (byte) 255;
                }
            }
        }
        mat.set(g.h, g.w, colored ? RGBA : NativeFlags.matType, out);
    }

    /** draws the Mat, grey or RGBA, scaled to fill the ARGB_8888 bitmap */
    public void n_matToBitmap(long matAddr, Bitmap bitmap) {
        Mat mat = Mat.at(matAddr);
        int rows, cols, channels;
        byte[] data;
        synchronized (mat) {
            rows = mat.rows;
            cols = mat.cols;
            channels = Mat.channels(mat.type);
            data = mat.data;
        }
        if (rows == 0 || cols == 0) {
            return;
        }
        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
        int[] pixels = new int[bw * bh];
        for (int y = 0; y < bh; y++) {
            for (int x = 0; x < bw; x++) {
                int o = ((y * rows / bh) * cols + x * cols / bw) * channels;
                int r = data[o] & 0xff;
                int g = channels == 1 ? r : data[o + 1] & 0xff, b = channels == 1 ? r : data[o + 2] & 0xff;
                pixels[y * bw + x] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        bitmap.setPixels(pixels, 0, bw, 0, 0, bw, bh);
    }
}
