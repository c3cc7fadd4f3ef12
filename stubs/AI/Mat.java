// Plain-Java stand-in for the native image-analysis library: an image matrix held in a Java array.
package AI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Mat {
    private static final Map<Long, Mat> REGISTRY = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ADDRESS = new AtomicLong(1);

    /** the handle the ImageAnalysisJNI functions take in place of a native pointer */
    public final long nativeAddr;
    int rows, cols, type;
    /** rows x cols pixels of channels() bytes each; replaced, never changed, once published */
    byte[] data = new byte[0];

    public Mat() {
        nativeAddr = NEXT_ADDRESS.getAndIncrement();
        REGISTRY.put(nativeAddr, this);
    }

    static Mat at(long address) {
        Mat mat = REGISTRY.get(address);
        if (mat == null) {
            throw new IllegalArgumentException("no Mat at address " + address);
        }
        return mat;
    }

    /** type 0: one 8-bit channel; 24: four 8-bit channels (RGBA) */
    static int channels(int type) {
        return (type >> 3) + 1;
    }

    synchronized void set(int rows, int cols, int type, byte[] data) {
        this.rows = rows;
        this.cols = cols;
        this.type = type;
        this.data = data;
    }

    public synchronized void create(int rows, int cols, int type) {
        if (this.rows != rows || this.cols != cols || this.type != type) {
            set(rows, cols, type, new byte[rows * cols * channels(type)]);
        }
    }

    public void copyTo(Mat other) {
        int r, c, t;
        byte[] d;
        synchronized (this) {
            r = rows;
            c = cols;
            t = type;
            d = data;
        }
        other.set(r, c, t, d);
    }

    public void release() {
        set(0, 0, type, new byte[0]);
    }

    public void delete() {
        release();
        REGISTRY.remove(nativeAddr);
    }
}
