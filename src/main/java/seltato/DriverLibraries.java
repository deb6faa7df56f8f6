package seltato;

/**
 * Paths of the card reader driver libraries (PKCS#11, CT-API, PC/SC); a path may be null.
 */
public class DriverLibraries {

    /**
     * Each path may be null when that kind of driver is absent. Callers must check before loading.
     */
    private final String pkcs11, ctApi, pcsc;

    public DriverLibraries(String pkcs11, String ctApi, String pcsc) {
        this.pkcs11 = pkcs11;
        this.ctApi = ctApi;
        this.pcsc = pcsc;
    }

    public String getPkcs11() {
        return pkcs11;
    }

    public String getCtApi() {
        return ctApi;
    }

    public String getPcsc() {
        return pcsc;
    }
}
