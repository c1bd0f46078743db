package com.privotec.publishingsdk.adsproviders.inmobi;

import static com.privotec.publishingsdk.Launches.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.inmobi.sdk.InMobiSdk;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.ConsentType;
import com.privotec.publishingsdk.Launches;
import com.quabelix.cocoballerina.example.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InMobiTest {

    @Test
    public void inMobiGetsTheConsentObjectOnceConsentIsValidAndHearsItsChanges() throws Exception {
        GameHost host = new GameHost();
        try {
            // The field is static and outlives earlier tests. It is cleared so the null check
            // below can only see this launch's result.
            InMobiSdk.sConsent = null;
            Launches.launch(host, config(host, "inmobi"));
            // The launch alone gives no valid consent, so InMobi gets no consent object yet.
            assertNull(InMobiSdk.sConsent);
            ServiceManager.instance().getConsentManager().setConsent(ConsentType.PA);
            assertTrue(GameHost.waitFor(() -> InMobiSdk.sConsent != null));
            assertEquals("coco-inmobi-account", InMobiSdk.sAccountId);
            assertEquals("{\"gdpr\":1,\"gdpr_consent_available\":\"true\"}", InMobiSdk.sConsent.toString());
            // No wait: the change to NPA is expected to have reached InMobi's object as soon as
            // setConsent returns.
            ServiceManager.instance().getConsentManager().setConsent(ConsentType.NPA);
            assertEquals("false", InMobiSdk.sConsent.getString("gdpr_consent_available"));
        } finally {
            host.quit();
            host.stop();
        }
    }
}
