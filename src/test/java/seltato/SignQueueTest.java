/*
 * Tests that a soft key sign unit, built from the PKCS#12 key of SoftKeyTest, works through a
 * SignRequestQueue on its own sign thread. The @BeforeAll hook must call SoftKeyTest.keys first,
 * because that call creates the key file that unit loads and the public key that verifies checks
 * results against. The sign thread runs apart from the test, so each test polls for a bounded time
 * with sleeps and then asserts whatever state the queue or unit has reached.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Queued signing on the sign thread of a soft key unit, with its count limit and clearance.
 */
class SignQueueTest {

    /**
     * Copied from SoftKeyTest after its keys() call has replaced the key, so it matches the p12
     * bytes loaded in unit.
     */
    static java.security.PublicKey publicKey;

    @BeforeAll
    static void keys() throws Exception {
        SoftKeyTest.keys();
        publicKey = SoftKeyTest.publicKey;
    }

    /* a soft key unit with a sign thread, cleared to sign */
    static SignUnit unit(int countLimit) throws Exception {
        // Loading the key, preparing the signature session and then allowing signing leaves the
        // unit ready to sign. countLimit is 0 in two tests and 1 in the limit test, where the unit
        // locks after one signature.
        SignUnit unit = new SignUnit(null, null, 0, "queue", null, true, 0, countLimit, false, false, null, CardTokenTest.resolver(null),
                false, false, false, false, null, null, SoftKeyTest.factory(new Properties()), null, null, null, null, null);
        unit.loadSoftKey(new SoftKeyData(new SoftKeyCredentials(SoftKeyTest.p12, null), "pass123"), null);
        unit.prepareSignatureSession();
        unit.allowSigning();
        return unit;
    }

    static SignRequest rawRequest(String text) throws Exception {
        // The text is hashed with SHA-256 and wrapped as a DigestInfo, so the unit only adds
        // padding and signs. That is why verifies can check the result with SHA256withRSA over the
        // plain text.
        return new SignRequest(CardTokenTest.digestInfo(MessageDigest.getInstance("SHA-256").digest(text.getBytes())), 1);
    }

    static boolean verifies(SignRequest r, String text) throws Exception {
        java.security.Signature v = java.security.Signature.getInstance("SHA256withRSA");
        v.initVerify(publicKey);
        v.update(text.getBytes());
        // A request left without a result counts as not verified instead of failing inside
        // Signature.verify.
        return null != r.getResult() && v.verify(r.getResult());
    }

    static void awaitFinished(SignRequestQueue q) throws InterruptedException {
        // Waits at most 100 rounds of 100 ms, about ten seconds. The caller asserts isFinished
        // afterwards, so a queue that never finishes shows up as a failed assertion rather than a
        // hang.
        for (int i = 0; i < 100 && !q.isFinished(); i++)
            Thread.sleep(100);
    }

    @Test
    void signThreadCompletesAndFailsQueuedRequests() throws Exception {
        SignUnit unit = unit(0);
        SignRequest a = rawRequest("a"), b = rawRequest("b"), bad = rawRequest("c");
        // An unknown hash name makes only this request fail: a and b on either side of it are
        // still signed, and the queue keeps failure code 2006.
        bad.setHashAlgorithm("no-such-hash");
        SignRequestQueue q = new SignRequestQueue(new SignRequest[] { a, bad, b }, 10000, false);
        unit.addQueue(q);
        awaitFinished(q);
        assertTrue(q.isFinished());
        assertTrue(verifies(a, "a"));
        assertTrue(verifies(b, "b"));
        assertNull(bad.getResult());
        assertEquals(2006, q.getFailure().getCode());
        unit.close();
    }

    @Test
    void requestBeyondTheCountLimitGoesBackToTheQueue() throws Exception {
        SignUnit unit = unit(1);
        SignRequest a = rawRequest("a"), b = rawRequest("b"), c = rawRequest("c");
        SignRequestQueue q = new SignRequestQueue(new SignRequest[] { a, b, c }, 1000, true);
        unit.addQueue(q);
        // the thread signs one request, then the limit locks the unit and it waits for the timeout
        for (int i = 0; i < 40 && q.getTimeout() > -1500; i++)
            Thread.sleep(100);
        assertTrue(verifies(a, "a"));
        assertFalse(unit.isEnabled());
        assertFalse(q.isFinished());
        // The two requests handed back come in no fixed order, so they are compared as a set. b
        // having no result shows it went back to the queue unsigned.
        Set<SignRequest> left = new HashSet<>();
        left.add(q.nextRequest(null, false));
        left.add(q.nextRequest(null, false));
        assertEquals(Set.of(b, c), left);
        assertNull(b.getResult());
        unit.close();
    }

    @Test
    void endOfClearanceLocksTheUnit() throws Exception {
        SignUnit unit = unit(0);
        assertTrue(unit.isEnabled());
        // With these arguments the clearance ends by itself and locks the unit. The loop below
        // waits up to about five seconds for isEnabled to turn false.
        new SignatureClearance(unit, 0, null, false, null).start();
        for (int i = 0; i < 50 && unit.isEnabled(); i++)
            Thread.sleep(100);
        assertFalse(unit.isEnabled());
        unit.close();
    }
}
