package com.raldelor.cosmetics;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * A player's cosmetic selection: one style from a closed allow-list and a male/female presentation.
 * Any allowed style may be paired with either presentation.
 */
public record CosmeticChoice(String style, Presentation presentation) {
    public enum Presentation {
        MALE,
        FEMALE;

        /** The only wire form; {@link #parse} accepts exactly what {@link #wire} produces. */
        public String wire() {
            // Locale.ROOT keeps the lowercase form independent of the server's default locale, so
            // it always matches what parse accepts.
            return name().toLowerCase(Locale.ROOT);
        }

        /** Strict read: only lowercase "male"/"female"; anything else is empty. */
        static Optional<Presentation> parse(String value) {
            // Checked first because a string switch on null throws NullPointerException instead of
            // reaching default.
            if (value == null) {
                return Optional.empty();
            }
            // Matching is case-sensitive: "Male" or "FEMALE" are rejected.
            return switch (value) {
                case "male" -> Optional.of(MALE);
                case "female" -> Optional.of(FEMALE);
                default -> Optional.empty();
            };
        }
    }

    /** Hard ceiling shared with the wire and the store format. */
    public static final int MAX_STYLE_LENGTH = 32;

    /** The closed style set the client can render. A client id naming anything else is refused. */
    public static final Set<String> ALLOWED = Set.of(
        "classic_m", "boss_m", "cyber_m", "ninja_m",
        "classic_f", "gamer_f", "explorer_f", "princess_f",
        "classic_cute", "diamond_knight", "netherite_warlord",
        "creeper_hoodie", "ender_mage", "warden_sculk",
        "redstone_eng", "golden_king", "honey_bee_f",
        "axolotl_f", "streamer_bizz", "herobrine_glitch");

    /** Applied to any player without a stored choice. */
    public static final CosmeticChoice DEFAULT =
        new CosmeticChoice("classic_cute", Presentation.MALE);

    /**
     * Throws rather than returning empty; untrusted text should go through parse, which applies
     * the same checks without throwing.
     */
    public CosmeticChoice {
        if (
            style == null
                || style.length() > MAX_STYLE_LENGTH
                || !ALLOWED.contains(style)
                || presentation == null
        ) {
            throw new IllegalArgumentException("invalid cosmetic choice");
        }
    }

    /** Factory for untrusted input; empty unless the style is allowed and the presentation is valid. */
    public static Optional<CosmeticChoice> parse(String style, String presentation) {
        if (style == null || style.length() > MAX_STYLE_LENGTH || !ALLOWED.contains(style)) {
            return Optional.empty();
        }
        // An unknown presentation yields empty here; the constructor is reached only with an
        // allowed style and a parsed presentation, so it cannot throw.
        return Presentation.parse(presentation).map(p -> new CosmeticChoice(style, p));
    }
}
