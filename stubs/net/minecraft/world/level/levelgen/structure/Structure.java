// Stand-in for Minecraft 1.21.1: Structure, a structure kind in the worldgen/structure registry (generation is not modelled).
package net.minecraft.world.level.levelgen.structure;

public class Structure {
    private final String name;

    public Structure(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Structure[" + name + "]";
    }
}
