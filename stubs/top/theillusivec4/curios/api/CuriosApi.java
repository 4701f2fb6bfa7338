// Stand-in for the Curios API: CuriosApi, each living entity's curio slots (stacks the host can fill).
package top.theillusivec4.curios.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
    /** Slots every entity gets: ring x2, necklace, belt, back, head, hands, charm. */
    public static final int SLOTS = 8;

    // By UUID, so a local client's player and its server player share the same curios.
    private static final Map<UUID, ICuriosItemHandler> INVENTORIES = new HashMap<>();

    private CuriosApi() {}

    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        // Never empty here; Curios gives empty for entities lacking its capability.
        return Optional.of(INVENTORIES.computeIfAbsent(entity.getUUID(), id -> new Inventory()));
    }

    private static final class Inventory implements ICuriosItemHandler {
        private final ItemStackHandler equipped = new ItemStackHandler(SLOTS);

        @Override
        public IItemHandlerModifiable getEquippedCurios() {
            return equipped;
        }
    }
}
