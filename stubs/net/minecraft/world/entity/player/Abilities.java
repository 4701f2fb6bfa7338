// Stand-in for Minecraft 1.21.1: Abilities, a player's flags (creative building, flying, invulnerability).
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    /**
     * Both speeds have no getters or setters here, unlike the game's class, so they are only saved
     * and loaded.
     */
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public void addSaveData(CompoundTag tag) {
        CompoundTag t = new CompoundTag();
        t.putBoolean("invulnerable", invulnerable);
        t.putBoolean("flying", flying);
        t.putBoolean("mayfly", mayfly);
        t.putBoolean("instabuild", instabuild);
        t.putBoolean("mayBuild", mayBuild);
        t.putFloat("flySpeed", flyingSpeed);
        t.putFloat("walkSpeed", walkingSpeed);
        tag.put("abilities", t);
    }

    public void loadSaveData(CompoundTag tag) {
        if (!tag.contains("abilities")) return;
        CompoundTag t = tag.getCompound("abilities");
        invulnerable = t.getBoolean("invulnerable");
        flying = t.getBoolean("flying");
        mayfly = t.getBoolean("mayfly");
        instabuild = t.getBoolean("instabuild");
        mayBuild = !t.contains("mayBuild") || t.getBoolean("mayBuild");
        if (t.contains("flySpeed")) flyingSpeed = t.getFloat("flySpeed");
        if (t.contains("walkSpeed")) walkingSpeed = t.getFloat("walkSpeed");
    }
}
