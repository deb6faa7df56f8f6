package seltato;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Login at the SecRouter through SeltaToSession and its SessionHandler (no screen needed). */
class SecRouterLoginTest {

    @Test
    void softKeyLoginSignsTheChallengeAndGetsTheCookie() throws Exception {
        SeltaToSession session = SecRouterFixture.session("S-42");
        byte[] p12 = SecRouterFixture.keyFile("Soft User", "RSA");
        CardException wrong = assertThrows(CardException.class,
                () -> session.loginWithCertificate(new SoftKeyCredentials(p12, null), "wrong"));
        assertNotNull(wrong.getMessage());
        session.loginWithCertificate(new SoftKeyCredentials(p12, null), "secret");
        assertEquals("cookie-1", session.performLogin(null, false));
        assertTrue(SecRouterFixture.signatureValid);
        InitRequest init = (InitRequest) SecRouterFixture.received.get(0);
        assertEquals("S-42", init.getSessionId());
    }
}
