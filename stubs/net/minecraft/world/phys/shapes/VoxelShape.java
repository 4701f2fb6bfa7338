// Stand-in for Minecraft 1.21.1: VoxelShape, a block-local shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB a : boxes) b = b.minmax(a);
        return b;
    }

    public VoxelShape move(double x, double y, double z) {
        return new VoxelShape(boxes.stream().map(b -> b.move(x, y, z)).toList());
    }

    /** True when the shape covers the whole unit cube (what a full, sturdy block has). */
    public boolean isFullBlock() {
        return !boxes.isEmpty() && bounds().equals(new AABB(0, 0, 0, 1, 1, 1))
                && boxes.stream().mapToDouble(b -> b.getXsize() * b.getYsize() * b.getZsize()).sum() >= 1.0 - 1e-9;
    }
}
