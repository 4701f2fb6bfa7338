/*
 * Drives a full server through the host driver in a fresh run folder. Dev logs in and checks the
 * command output, then places a bank counter, opens its screen and deposits five gold coins. After
 * a restart, the bank balance is read back from the saved data.
 */
package com.alvovik;

import static com.alvovik.TestRuns.hold;
import static com.alvovik.TestRuns.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** The start as a player meets it, through the host driver: load, commands, the bank counter, a restart. */
class StartTest {
    private final List<String> out = new ArrayList<>();

    @Test
    void loadsStartsAndKeepsTheBankAcrossARestart() throws Exception {
        Path run = TestRuns.folder("start-test");
        Host host = new Host(run, out::add);
        host.start();
        host.login("Dev", 4);

        host.command("/alvovik");
        assertTrue(printed(out, "[Dev] /alvovik journal"), out.toString());
        host.command("/bank");
        assertTrue(printed(out, "[Dev] Bank: 0 coins"), out.toString());

        host.give("alvovik:bank_counter", 1);
        hold(host, "alvovik:bank_counter");
        BlockPos counter = new BlockPos(2, 64, 0);
        host.place(counter);
        // With no property set by placement other than facing, the placed counter's state string
        // shows only facing=north.
        assertEquals("alvovik:bank_counter[facing=north]", Host.stateString(host.player().level().getBlockState(counter)));
        host.useOn(counter, Direction.UP);
        String screen = host.screenText();
        assertTrue(screen.startsWith("== BankScreen \"Bank Counter\""), screen);
        assertTrue(screen.contains("[button \"Deposit all coins\"]"), screen);

        host.give("alvovik:gold_coin", 5);
        host.click("Deposit all coins");
        // Five gold coins deposit as 500, so each gold coin counts 100 coins here.
        assertTrue(printed(out, "[Dev] (action bar) Deposited 500 coins"), out.toString());
        screen = host.screenText();
        assertTrue(screen.contains("500 coins") && screen.contains("+500"), screen);

        host.stop();
        // Stopping must write world/data/alvovik.dat; the second start reads the bank back from
        // it.
        assertTrue(Files.exists(run.resolve("world/data/alvovik.dat")));
        host.start();
        host.login("Dev", 4);
        // Clearing out after the second login makes the next check see only this session's lines.
        out.clear();
        host.command("/bank");
        assertTrue(printed(out, "[Dev] Bank: 500 coins · Carried: 0 coins"), out.toString());
        host.stop();
    }
}
