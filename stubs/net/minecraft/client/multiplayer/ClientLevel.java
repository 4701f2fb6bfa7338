// Stand-in for Minecraft 1.21.1: ClientLevel, the client's world: a client-side view of the server level of the same dimension.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerLevel source;

    public ClientLevel(ServerLevel source) {
        super(source, true);
        this.source = source;
    }

    /** The server level whose blocks, block entities, entities and time this level shows. */
    public ServerLevel source() {
        return source;
    }
}
