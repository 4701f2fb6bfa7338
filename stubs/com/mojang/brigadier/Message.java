// Stand-in for Brigadier: Message, the text of a command error or tooltip.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
