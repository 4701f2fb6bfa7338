package com.alvovik.client;

import net.neoforged.neoforge.client.event.ModelEvent;

/** Model event hooks for the display case; both currently do nothing. */
public final class DisplayCaseModel {

    private DisplayCaseModel() {
    }

    /**
     * Left empty; registers no extra models.
     */
    public static void registerModels(ModelEvent.RegisterAdditional event) {
    }

    /**
     * Left empty; baked models are not changed.
     */
    public static void wrapModels(ModelEvent.ModifyBakingResult event) {
    }
}
