// Stand-in for the remote skin analysis service that org.elrilin.btbplibrary.ApiClient calls: IQC parameters, app strings, image upload, progress, results computed from the image.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class AnalysisServer {
    public static final String PATH = "/MSAServiceApp20V3/Service.svc/";
    private static HttpServer server;
    static final Map<String, Analysis> analyses = new ConcurrentHashMap<>();

    static class Analysis {
        BufferedImage image;
        byte[] jpeg;
        String interest;
        int polls;
        int failure; // 0, or 996..999
    }

    public static synchronized HttpServer start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        server.createContext(PATH, AnalysisServer::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        analyses.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String op = ex.getRequestURI().getPath().substring(PATH.length());
        try {
            if (op.startsWith("GetIQCForCamera/")) {
                Servers.sendJson(ex, 200, iqc(op.substring(16)));
            } else if (op.startsWith("GetAllAppStrings/")) {
                Servers.sendJson(ex, 200, appStrings(op.substring(17)));
            } else if (op.equals("SaveImageInfoAndRawMultiPartServer")) {
                Servers.sendJson(ex, 200, upload(Servers.multipart(ex)));
            } else if (op.equals("GetAnalysisStatusProgress")) {
                Analysis a = analyses.get(Servers.readJson(ex).getAsJsonObject().get("imageKey").getAsString());
                if (a == null) { Servers.sendText(ex, 404, "Unknown imageKey"); return; }
                int status;
                synchronized (a) {
                    a.polls++;
                    status = a.polls >= 3 ? (a.failure != 0 ? a.failure : 10) : a.polls * 4;
                }
                Servers.sendText(ex, 200, String.valueOf(status));
            } else if (op.equals("GetAnalysisResults20")) {
                JsonObject req = Servers.readJson(ex).getAsJsonObject();
                Analysis a = analyses.get(req.get("imageKey").getAsString());
                if (a == null) { Servers.sendText(ex, 404, "Unknown imageKey"); return; }
                Servers.sendJson(ex, 200, results(a, req.has("lang") ? req.get("lang").getAsString() : "en-US"));
            } else {
                Servers.sendText(ex, 404, "Unknown operation");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Servers.sendText(ex, 500, String.valueOf(e));
        }
    }

    private static boolean spanish(String lang) {
        return lang.toLowerCase().startsWith("es");
    }

    private static JsonObject iqc(String lang) {
        String[][] msgs = spanish(lang) ? new String[][]{
                {"Acercate", "Tu cara está muy lejos."}, {"Alejate", "Tu cara está muy cerca."}, {"Centrá tu cara", "Poné tu cara en el óvalo."},
                {"Enderezá la cabeza", "Tu cabeza está inclinada."}, {"Poca luz", "Buscá un lugar con más luz."}, {"Contraste", "La luz no es pareja."},
                {"Mirá al frente", "Levantá o bajá la cabeza."}, {"Cara inclinada", "Girá menos la cara."}, {"Frente", "Luz despareja en la frente."},
                {"Mejillas", "Luz despareja en las mejillas."}, {"Luz", "Luz despareja de arriba a abajo."}, {"Sin cara", "No encontramos una cara."},
                {"Brillo", "Tu frente brilla demasiado."}, {"Boca", "Cerrá la boca."}, {"Ojos", "Abrí los ojos."}, {"Movimiento", "Quedate quieta."}, {"Anteojos", "Sacate los anteojos."}}
                : new String[][]{
                {"Come closer", "Your face is too far away."}, {"Move back", "Your face is too close."}, {"Centre your face", "Place your face in the oval."},
                {"Straighten your head", "Your head is tilted."}, {"Too dark", "Find a brighter place."}, {"Contrast", "The light is uneven."},
                {"Look straight", "Raise or lower your head."}, {"Face turned", "Turn your face less."}, {"Forehead", "Uneven light on your forehead."},
                {"Cheeks", "Uneven light on your cheeks."}, {"Light", "Uneven light from top to bottom."}, {"No face", "We could not find a face."},
                {"Shine", "Your forehead is too shiny."}, {"Mouth", "Close your mouth."}, {"Eyes", "Open your eyes."}, {"Movement", "Hold still."}, {"Glasses", "Take off your glasses."}};
        JsonArray arr = new JsonArray();
        for (int i = 0; i < msgs.length; i++) arr.add(rejection(String.valueOf(2001 + i), msgs[i][0], msgs[i][1]));
        arr.add(rejection("415", msgs[11][0], msgs[11][1]));
        arr.add(rejection("416", msgs[2][0], msgs[2][1]));
        arr.add(rejection("509", msgs[4][0], msgs[4][1]));
        JsonObject o = new JsonObject();
        o.add("RejectionMsgs", arr);
        o.addProperty("minRamForLiveFeatures", "800");
        o.addProperty("minNumberOfCoresForLiveFeatures", "4");
        return o;
    }

    private static JsonObject rejection(String code, String title, String content) {
        JsonObject r = new JsonObject();
        r.addProperty("Code", code);
        r.addProperty("ResponseTitle", title);
        r.addProperty("ResponseContent", content);
        return r;
    }

    private static JsonArray appStrings(String lang) {
        boolean es = spanish(lang);
        String[][] kv = {{"Ok", es ? "Aceptar" : "Ok"}, {"Retake", es ? "Repetir" : "Retake"}, {"Continue", es ? "Continuar" : "Continue"},
                {"ENV_LIVE_FACE_NOT_DETECTED", es ? "No se detecta una cara" : "Face not detected"},
                {"CameraGuideline", es ? "Mirá a la cámara con buena luz" : "Look at the camera in good light"}};
        JsonArray arr = new JsonArray();
        for (String[] p : kv) {
            JsonObject o = new JsonObject();
            o.addProperty("Key", p[0]);
            o.addProperty("Value", p[1]);
            arr.add(o);
        }
        return arr;
    }

    private static JsonObject upload(Map<String, byte[]> parts) throws IOException {
        JsonObject res = new JsonObject();
        byte[] file = parts.get("file");
        BufferedImage img = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
        if (!parts.containsKey("param") || img == null) {
            res.addProperty("UploadStatus", "false");
            res.addProperty("errorCode", 400);
            return res;
        }
        JsonObject param = new JsonParser().parse(new String(parts.get("param"), StandardCharsets.UTF_8)).getAsJsonObject();
        Analysis a = new Analysis();
        a.image = img;
        a.jpeg = file;
        a.interest = param.has("SkinCareInterest") ? param.get("SkinCareInterest").getAsString() : "";
        a.failure = failureOf(img);
        String id = UUID.randomUUID().toString();
        analyses.put(id, a);
        res.addProperty("UploadStatus", "true");
        res.addProperty("ImageId", id);
        return res;
    }

    /** A picture that can't be analysed: 996 too small, 997 too dark, 998 too bright, 999 no detail at all. */
    static int failureOf(BufferedImage img) {
        if (img.getWidth() < 32 || img.getHeight() < 32) return 996;
        double[] s = lumaStats(img);
        if (s[0] < 25) return 997;
        if (s[0] > 235) return 998;
        if (s[1] < 2) return 999;
        return 0;
    }

    private static double luma(int rgb) {
        return 0.299 * ((rgb >> 16) & 255) + 0.587 * ((rgb >> 8) & 255) + 0.114 * (rgb & 255);
    }

    /** mean and standard deviation of the luminance */
    private static double[] lumaStats(BufferedImage img) {
        double sum = 0, sq = 0;
        int n = img.getWidth() * img.getHeight();
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                double l = luma(img.getRGB(x, y));
                sum += l;
                sq += l * l;
            }
        double mean = sum / n;
        return new double[]{mean, Math.sqrt(Math.max(0, sq / n - mean * mean))};
    }

    private static JsonObject results(Analysis a, String lang) throws IOException {
        JsonObject res = new JsonObject();
        if (a.failure != 0) {
            String[] t = spanish(lang) ? new String[]{"No pudimos analizar tu foto", "Probá de nuevo con buena luz y tu cara centrada."}
                    : new String[]{"We could not analyse your picture", "Try again in good light with your face centred."};
            JsonObject rej = new JsonObject();
            rej.addProperty("ResponseTitle", t[0]);
            rej.addProperty("ResponseContent", t[1] + " (" + a.failure + ")");
            res.add("RejectionDetails", rej);
            return res;
        }
        BufferedImage img = a.image;
        int w = img.getWidth(), h = img.getHeight();
        double[] stats = lumaStats(img);
        // per-pixel measures: redness (acne), dark specks (spots), local gradient (wrinkles), luminance spread (uneven tone), dark under-eye band (dark circles)
        String[] names = {"Acne", "Spots", "Wrinkles", "Uneven Skin Tone", "Dark Circles"};
        boolean[][] marks = new boolean[5][w * h];
        double[] counts = new double[5];
        double gradSum = 0, bandSum = 0;
        int bandN = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);
                int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
                double l = luma(rgb);
                int i = y * w + x;
                if (r > g + 40 && r > b + 40) { marks[0][i] = true; counts[0]++; }
                if (l < stats[0] - 2 * stats[1]) { marks[1][i] = true; counts[1]++; }
                if (x + 1 < w && y + 1 < h) {
                    double gr = Math.abs(l - luma(img.getRGB(x + 1, y))) + Math.abs(l - luma(img.getRGB(x, y + 1)));
                    gradSum += gr;
                    if (gr > 40) { marks[2][i] = true; counts[2]++; }
                }
                if (Math.abs(l - stats[0]) > stats[1]) { marks[3][i] = true; counts[3]++; }
                if (y > h * 0.35 && y < h * 0.5) {
                    bandSum += l;
                    bandN++;
                    if (l < stats[0] - stats[1] / 2) { marks[4][i] = true; counts[4]++; }
                }
            }
        }
        double n = (double) w * h;
        double[] severity = {
                clamp(counts[0] / n * 20), clamp(counts[1] / n * 60), clamp(gradSum / n / 4),
                clamp(stats[1] / Math.max(1, stats[0]) * 20), clamp(bandN == 0 ? 0 : Math.max(0, stats[0] - bandSum / bandN) / 8)};
        int main = 0;
        for (int i = 1; i < 5; i++) if (severity[i] > severity[main]) main = i;
        for (int i = 0; i < 5; i++) {
            String key = names[i].split(" ")[0].toLowerCase();
            if (a.interest != null && a.interest.toLowerCase().contains(key)) main = i;
        }
        JsonArray mainArr = new JsonArray(), addArr = new JsonArray();
        for (int i = 0; i < 5; i++) {
            JsonObject c = new JsonObject();
            double treated = Math.round(severity[i] * 0.6 * 100) / 100.0;
            c.addProperty("ConcernName", names[i]);
            c.addProperty("ConcernSeverity", (int) Math.ceil(severity[i] / 2));
            c.addProperty("ConcernAbsoluteSeverity", Math.round(severity[i] * 100) / 100.0);
            c.addProperty("ConcernTreatedSeverity", (int) Math.ceil(treated / 2));
            c.addProperty("ConcernTreatedAbsoluteSeverity", treated);
            c.addProperty("Img", base64(marked(img, marks[i])));
            (i == main ? mainArr : addArr).add(c);
        }
        JsonObject mainObj = new JsonObject(), addObj = new JsonObject();
        mainObj.add("Concerns", mainArr);
        addObj.add("Concerns", addArr);
        res.add("MainConcernByUser", mainObj);
        res.add("AdditionalConcerns", addObj);
        res.addProperty("OriginalImage", Base64.getEncoder().encodeToString(a.jpeg));
        res.addProperty("TreatedImagePath", base64(treated(img)));
        return res;
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(10, v));
    }

    private static BufferedImage marked(BufferedImage src, boolean[] mark) {
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) out.setRGB(x, y, mark[y * w + x] ? 0x00E5FF : src.getRGB(x, y));
        return out;
    }

    /** the picture after a 3x3 smoothing, as a "treated skin" preview */
    private static BufferedImage treated(BufferedImage src) {
        int w = src.getWidth(), h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int r = 0, g = 0, b = 0, k = 0;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx, yy = y + dy;
                        if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                        int p = src.getRGB(xx, yy);
                        r += (p >> 16) & 255; g += (p >> 8) & 255; b += p & 255; k++;
                    }
                out.setRGB(x, y, ((r / k) << 16) | ((g / k) << 8) | (b / k));
            }
        return out;
    }

    private static String base64(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
