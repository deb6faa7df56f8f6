package seltato;

/**
 * Seed material for a random generator, taken from the card: the token's generator for a
 * PKCS#11 card, the JDK's for a soft key.
 */
public class RandomSeed {

    private final byte[] extraSeed;
    private final CardHandle card;

    public RandomSeed(byte[] extraSeed, CardHandle card, SignUnitCallback callback) {
        this.extraSeed = extraSeed;
        this.card = card;
    }

    /* length random bytes, followed by the extra seed given at construction, if any */
    public byte[] getSeed(int length) throws CardException {
        // A token session uses the card's generator; anything else gets a fresh SecureRandom on
        // each call.
        byte[] random = (card instanceof CardReaderSession.TokenSession)
                ? ((CardReaderSession.TokenSession) card).generateRandom(length)
                : new java.security.SecureRandom().generateSeed(length);
        if (null == extraSeed)
            return random;
        // The result is length plus the extra seed's length, e.g. 32 + 8 = 40 bytes.
        byte[] seed = java.util.Arrays.copyOf(random, length + extraSeed.length);
        System.arraycopy(extraSeed, 0, seed, length, extraSeed.length);
        return seed;
    }
}
