// Stand-in for the PSDK's consent server: a small HTTP server on 127.0.0.1 with its three routes.
// config answers from what it was sent and what it stored for the device; set stores a device's consent mode;
// forget stores the device as forgotten, with non-personalized ads. It can be taken down (answers 503) and brought back.
package localservers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsentServer {
    private static final String ROOT = "/privacy/v4/rest/consent/";

    private final HttpServer mServer;
    /** the stored consent mode of each device (idfa) */
    private final Map<String, String> mConsentModes = new ConcurrentHashMap<>();
    /** the settings of each app (bundle id) that override the players' consent: its overrideConsentMode */
    private final Map<String, String> mOverrideModes = new ConcurrentHashMap<>();
    private volatile boolean mDown;

    public ConsentServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext(ROOT, this::handle);
        mServer.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The app's setting on the server: every player gets this mode (null clears it). */
    public void setOverrideConsentMode(String bundleId, String mode) {
        if (mode == null) {
            mOverrideModes.remove(bundleId);
        } else {
            mOverrideModes.put(bundleId, mode);
        }
    }

    /** While down, every route answers 503 Service Unavailable. */
    public void setDown(boolean down) {
        mDown = down;
    }

    public String getStoredConsentMode(String idfa) {
        return mConsentModes.get(idfa);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(ROOT.length());
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            String idfa = request.optString("idfa", "anonymous");
            if (mDown) {
                status = 503;
            } else if (path.startsWith("config/") && path.split("/").length == 3) {
                answerConfig(path.split("/")[2], idfa, request, answer);
            } else if (path.startsWith("user/set")) {
                mConsentModes.put(idfa, request.getString("consentMode"));
                answer.put("status", "stored");
            } else if (path.startsWith("user/forget")) {
                mConsentModes.put(idfa, "NPA");
                answer.put("status", "forgotten");
            } else {
                status = 404;
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void answerConfig(String bundleId, String idfa, JSONObject request, JSONObject answer) throws JSONException {
        String override = mOverrideModes.get(bundleId);
        answer.put("useLocalConsent", override == null);
        if (override != null) {
            answer.put("overrideConsentMode", override);
        }
        String stored = mConsentModes.get(idfa);
        String audience = request.optString("audienceMode");
        if (stored != null) {
            answer.put("remoteConsentMode", stored);
        } else if (audience.equals("children") || audience.equals("mixed_children")) {
            answer.put("remoteConsentMode", "UA");
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), "UTF-8");
    }
}
