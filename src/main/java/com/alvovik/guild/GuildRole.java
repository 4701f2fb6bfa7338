package com.alvovik.guild;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

/**
 * Identities a player might meet at the guild hall.
 */
public enum GuildRole {

    GUILD_MASTER("weaponsmith", "diamond",
            List.of("Aldric", "Brann", "Hilda", "Rowena", "Torvald", "Maren")),
    BANKER("librarian", "gold",
            List.of("Oswin", "Edda", "Lysander", "Perrin", "Wilhelmina")),
    QUARTERMASTER("leatherworker", "gold",
            List.of("Garrick", "Tamsin", "Bram", "Odessa", "Fenwick")),
    CARTOGRAPHER("cartographer", "gold",
            List.of("Isolde", "Corwin", "Mirela", "Tobias", "Wren"));

    public final String id;
    /** Profession key used for the outfit. */
    public final String outfit;
    /** "diamond" or "gold". */
    public final String badge;
    private final List<String> names;

    GuildRole(String outfit, String badge, List<String> names) {
        // The id is the constant's name in lower case, so GUILD_MASTER gives "guild_master";
        // renaming a constant changes its id and its translation key.
        this.id = name().toLowerCase(Locale.ROOT);
        this.outfit = outfit;
        this.badge = badge;
        this.names = names;
    }

    /** The role's translated title. */
    public Component title() {
        return Component.translatable("alvovik.guild.role." + id);
    }

    /** A random name from this role's name list. */
    public String randomName(RandomSource random) {
        // Assumes a non-empty name list; an empty list would make nextInt throw.
        return names.get(random.nextInt(names.size()));
    }

    /**
     * Unknown or null ids fall back to GUILD_MASTER instead of failing, so a stale stored id still
     * yields a role.
     */
    public static GuildRole byId(String id) {
        for (GuildRole role : values()) {
            if (role.id.equals(id)) {
                return role;
            }
        }
        return GUILD_MASTER;
    }
}
