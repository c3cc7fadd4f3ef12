// Plain-Java stand-in for the native image-analysis library: its shared flags.
package AI;

public class NativeFlags {
    /** set once the landmark model file has been read */
    public static boolean modelLoaded = false;
    /** type of the camera's NV21 frame Mat: one 8-bit channel */
    public static int matType = 0;
}
