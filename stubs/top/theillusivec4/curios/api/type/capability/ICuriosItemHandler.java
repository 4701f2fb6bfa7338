// Stand-in for the Curios API: ICuriosItemHandler, an entity's curio inventory.
package top.theillusivec4.curios.api.type.capability;

import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * Declares only getEquippedCurios, unlike the real Curios interface, which has many more methods.
 */
public interface ICuriosItemHandler {
    IItemHandlerModifiable getEquippedCurios();
}
