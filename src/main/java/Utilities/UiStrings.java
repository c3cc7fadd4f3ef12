package Utilities;

public class UiStrings {
    public static String okLabel = "Ok";
    public static String retakeLabel = "Retake";
    public static String continueLabel = "Continue";
    public static String faceNotDetectedKey = "ENV_LIVE_FACE_NOT_DETECTED";
    public static String cameraGuidelineKey = "CameraGuideline";
}
