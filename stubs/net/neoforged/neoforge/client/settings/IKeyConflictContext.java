// Stand-in for NeoForge 21.1: IKeyConflictContext, when a key mapping is active.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
}
