package com.privotec.publishingsdk;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentType;
import com.quabelix.cocoballerina.example.GameHost;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

/** The tests' launches of the game through the start, with parts of the sample configuration. */
public class Launches {

    /** The start's sections (global, consent) and the named ones of the sample configuration. */
    public static JSONObject config(GameHost host, String... sections) throws Exception {
        JSONObject all = host.sampleConfig();
        // The start reads global and consent on every launch, so they are always copied. A named
        // section missing from the sample configuration makes get throw.
        JSONObject config = new JSONObject().put("global", all.get("global")).put("consent", all.get("consent"));
        for (String section : sections) {
            config.put(section, all.get(section));
        }
        return config;
    }

    /** Launches the game (a restart when it ran before) and waits until the consent server's answer was handled. */
    public static void launch(GameHost host, JSONObject config) throws Exception {
        if (host.mController != null) {
            host.quit();
        }
        // Counted before launching, so the wait below needs an answer from this launch and not one
        // logged by an earlier launch in the same test.
        int answers = consentAnswers();
        host.launch(config);
        GameHost.waitFor(() -> consentAnswers() > answers);
        Thread.sleep(50);
        GameHost.idle();
    }

    /** Launches a new player's game, who gives consent (PA): the PSDK is then ready. */
    public static void launchReady(GameHost host, JSONObject config) throws Exception {
        launch(host, config);
        ServiceManager.instance().getConsentManager().setConsent(ConsentType.PA);
        GameHost.waitFor(() -> ServiceManager.instance().getAppLifeCycleMgr().mOnPSDKReadySent);
    }

    /**
     * Each consent answer handled logs one line under this tag starting with this prefix. The
     * prefix must match the logged text exactly as spelled.
     */
    private static int consentAnswers() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ConsentManager")) {
            if (item.msg.startsWith("manageConseent")) {
                count++;
            }
        }
        return count;
    }
}
