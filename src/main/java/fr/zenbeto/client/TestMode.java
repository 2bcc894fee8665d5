package fr.zenbeto.client;

/**
 * Mode test local : permet de lancer le mod sans appels réseau.
 */
public final class TestMode {
    private TestMode() {}

    /** Vrai quand -Dzenbeto.offline est défini. */
    public static boolean offline() {
        // True only when the property's value is "true", ignoring case.
        return Boolean.getBoolean("zenbeto.offline");
    }
}
