package lib.app.core.base.common.config;

/**
 * The app's feature flags, with the Bloom player's options among them.
 */
public class Features extends KeyValues {

    /**
     * A missing flag counts as independent. Any text other than "true" (case ignored) counts as
     * not.
     */
    public BloomPlayer getBloomPlayer() {
        return new BloomPlayer(getBoolean("bloom-player-independent", true));
    }

    public static class BloomPlayer {
        private final boolean independent;

        BloomPlayer(boolean independent) {
            this.independent = independent;
        }

        public boolean isIndependent() {
            return independent;
        }
    }
}
