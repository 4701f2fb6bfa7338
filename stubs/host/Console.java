// Stand-in for the game launcher: a console that starts the host and plays it line by line from standard input.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import host.twitch.TwitchStandIn;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Reads lines: "/..." is a command of the current player, anything else an action (see HELP); then prints the open screen. */
public final class Console {
    static final String HELP = """
            /<command> is a command of the current player; the actions are:
              login <name> [op 0-4] | logout [name] | as <name> | players | op <name> [level] | deop <name>
              chat <text> | give <item[components]> [count] | select <1-9> | inv | where
              place <x y z> | rightclick <x y z> [face] | break <x y z> | use | sneak on|off | look <yaw> [pitch]
              tp <x y z> [dimension] | spawn <type> [x y z] [{nbt}] | entities [radius]
              interact <entity> | kill <entity>      (entity: its #number, or a type id for the nearest)
              craft|smelt|fish <item> [count] | breed <entity|type> [entity] | tame <entity|type> | trade <villager|merchant> [offer]
              chunk <x z> | structure <id> [x z [radius]] | village <plains|desert|...> [x z] | biome <id> <x1 z1 x2 z2>
              block <x y z> | tick [n] (nothing moves otherwise) | screen | hud
              click <label> | click <x y> [right] | drag <x1 y1 x2 y2> | scroll <x y> [amount] (the wheel, -1 down) | type <text> | press <key> | key <mapping> | close | config [mod] (its config screen)
              curio <slot 1-8> <item|air> [count] (with -Dhost.mods=curios; journeymap's waypoints print with hud)
              save | stop | start | quit | wait <seconds> (ticks in real time, while Twitch answers)
              twitch on [client id] (the Twitch stand-in, and twitch.json pointing at it) | twitch codes
              twitch authorise|deny <code> | twitch live [title] | twitch offline | twitch expire (the tokens)
              twitch follow|sub|resub|gift|cheer|raid|redeem|chat <viewer> [tier|months|count|bits|viewers] [text]
              (the streamer on the site is the current player; send events to their channel)
            Coordinates may be ~ or ~n (relative to the player).""";

    private final Host host;
    private TwitchStandIn twitch;

    Console(Host host) {
        this.host = host;
    }

    public static void main(String[] args) throws Exception {
        Path run = Path.of(args.length > 0 ? args[0] : System.getProperty("host.run", "run"));
        Host host = new Host(run, System.out::println);
        Console console = new Console(host);
        console.run("start");
        System.out.println("Alvovik host: world " + run.toAbsolutePath().resolve("world") + ", playing as "
                + host.player().getGameProfile().getName() + " (op 4). Type help for the actions.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean typed = System.console() != null; // at a terminal: a prompt; from a pipe: each line echoed
        while (true) {
            if (typed) System.out.print("> ");
            String line = in.readLine();
            if (line == null) break;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (!typed) System.out.println("> " + line);
            if (line.equals("quit") || line.equals("exit")) break;
            try {
                console.run(line);
            } catch (IndexOutOfBoundsException missing) {
                System.out.println("(usage: " + usage(line) + ")");
            } catch (RuntimeException e) {
                System.out.println("(" + (e.getMessage() != null ? e.getMessage() : e.toString()) + ")");
            }
            if (host.running() && host.minecraft().screen != null) System.out.print(host.screenText());
        }
        host.stop();
        if (console.twitch != null) console.twitch.close();
        System.out.println("Stopped.");
    }

    /** The help's entry for the line's action word: what to type when an argument is missing. */
    static String usage(String line) {
        String word = line.split(" ")[0].toLowerCase(Locale.ROOT);
        for (String entry : HELP.split(" \\| |\n|  +")) {
            if (List.of(entry.strip().split(" ")[0].split("\\|")).contains(word)) return entry.strip();
        }
        return word;
    }

    /** Runs one line. */
    public void run(String line) {
        if (line.startsWith("/")) {
            host.command(line);
            return;
        }
        List<String> a = split(line);
        String word = a.remove(0).toLowerCase(Locale.ROOT);
        switch (word) {
            case "help" -> say(HELP);
            case "login" -> host.login(a.get(0), num(a, 1, -1));
            case "logout" -> host.logout(a.isEmpty() ? me().getGameProfile().getName() : a.get(0));
            case "as" -> host.as(a.get(0));
            case "players" -> host.players().forEach(q -> say(" " + q.getGameProfile().getName() + (host.isLocal(q) ? " (local client)" : "")
                    + " op " + q.getPermissionLevel() + " at " + q.blockPosition().toShortString() + (q == host.player() ? " *" : "")
                    + (q.getTabListDisplayName() == null ? "" : ", in the tab list \"" + q.getTabListDisplayName().getString() + "\"")));
            case "op" -> host.op(a.get(0), num(a, 1, 4));
            case "deop" -> host.deop(a.get(0));
            case "chat", "say" -> host.chat(String.join(" ", a));
            case "give" -> {
                ItemStack given = host.give(a.get(0), num(a, 1, 1));
                int slot = me().getInventory().findSlotMatchingItem(given);
                say("(gave " + given.getCount() + " " + a.get(0) + (slot < 0 ? "" : slot < 9 ? ", hotbar slot " + (slot + 1) : ", slot " + slot) + ")");
            }
            case "select" -> host.select(num(a, 0, 1) - 1);
            case "inv" -> host.inventory().forEach(this::say);
            case "where" -> say(String.format(Locale.ROOT, "(%s at %.1f %.1f %.1f in %s, facing %s)", me().getGameProfile().getName(),
                    me().getX(), me().getY(), me().getZ(), me().level().dimension().location(), me().getDirection().getName()));
            case "place" -> say("(" + host.place(pos(a, 0)) + ")");
            case "rightclick" -> say("(" + host.useOn(pos(a, 0), a.size() > 3 ? Direction.byName(a.get(3)) : Direction.UP) + ")");
            case "break" -> say(host.breakBlock(pos(a, 0)) ? "(broken)" : "(not broken)");
            case "use" -> say("(" + host.use() + ")");
            case "sneak" -> me().setShiftKeyDown(a.isEmpty() || a.get(0).equals("on"));
            case "look" -> host.look(Float.parseFloat(a.get(0)), a.size() > 1 ? Float.parseFloat(a.get(1)) : 0);
            case "tp" -> host.teleport(coord(a.get(0), me().getX()), coord(a.get(1), me().getY()), coord(a.get(2), me().getZ()), a.size() > 3 ? a.get(3) : null);
            case "spawn", "summon" -> {
                Vec3 at = a.size() >= 4 ? Vec3.atBottomCenterOf(pos(a, 1)) : me().position().add(2, 0, 0);
                String nbt = a.size() > 4 ? a.get(4) : a.size() == 2 ? a.get(1) : null;
                say("(spawned " + describe(host.spawn(a.get(0), at, nbt == null ? null : TagParser.parseTag(nbt))) + ")");
            }
            case "entities" -> {
                for (Entity e : me().serverLevel().getAllEntities()) if (e.distanceTo(me()) <= num(a, 0, 32)) say(" " + describe(e));
            }
            case "interact" -> say("(" + host.interact(host.entity(a.get(0))) + ")");
            case "kill", "attack" -> {
                Entity e = host.entity(a.get(0));
                say(host.kill(e) ? "(" + describe(e) + (e.isAlive() ? " was hit)" : " was killed)") : "(no effect)");
            }
            case "craft" -> host.craft(a.get(0), num(a, 1, 1));
            case "smelt" -> host.smelt(a.get(0), num(a, 1, 1));
            case "fish" -> host.fish(a.get(0), num(a, 1, 1));
            case "breed" -> {
                Mob first = mob(a.get(0));
                Mob second = a.size() > 1 ? mob(a.get(1))
                        : (Mob) host.spawn(BuiltInRegistries.ENTITY_TYPE.getKey(first.getType()).toString(), first.position().add(1, 0, 0), null);
                Entity baby = host.breed(first, second);
                say(baby == null ? "(no baby)" : "(born " + describe(baby) + ")");
            }
            case "tame" -> {
                if (!(mob(a.get(0)) instanceof Animal animal)) throw new IllegalArgumentException(a.get(0) + " is not an animal");
                say(host.tame(animal) ? "(tamed " + describe(animal) + ")" : "(the taming failed)");
            }
            case "trade" -> {
                Entity e = host.entity(a.get(0));
                var offer = e instanceof AbstractVillager v ? host.trade(v, num(a, 1, 0)) // other merchants: on their open trading menu
                        : e instanceof net.minecraft.world.item.trading.Merchant m ? host.trade(m, num(a, 1, 0)) : null;
                if (offer == null) throw new IllegalArgumentException(a.get(0) + " is not a merchant");
                say("(traded for " + offer.getResult().getCount() + " " + offer.getResult().getHoverName().getString() + ")");
            }
            case "chunk" -> host.loadChunk(BlockPos.containing(coord(a.get(0), me().getX()), 64, coord(a.get(1), me().getZ())), false);
            case "structure", "village" -> {
                String id = word.equals("village") ? "village_" + a.remove(0) : a.remove(0);
                int x = (int) (a.size() >= 2 ? coord(a.get(0), me().getX()) : me().getBlockX());
                int z = (int) (a.size() >= 2 ? coord(a.get(1), me().getZ()) : me().getBlockZ());
                host.structure(id, x, z, num(a, 2, 32));
                say("(placed " + id + " around " + x + " " + z + ")");
            }
            case "biome" -> host.biome(a.get(0), (int) coord(a.get(1), me().getX()), (int) coord(a.get(2), me().getZ()),
                    (int) coord(a.get(3), me().getX()), (int) coord(a.get(4), me().getZ()));
            case "block" -> {
                var be = me().level().getBlockEntity(pos(a, 0));
                say("(" + Host.stateString(me().level().getBlockState(pos(a, 0)))
                        + (be == null ? "" : " with " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType())) + ")");
            }
            case "tick" -> host.tick(num(a, 0, 1));
            case "wait" -> host.tickUntil(() -> false, Double.parseDouble(a.get(0)));
            case "twitch" -> twitch(a);
            case "screen" -> say(host.minecraft().screen == null ? "(no screen is open)" : "");
            case "hud" -> System.out.print(host.hudText());
            case "curio" -> say("(wearing " + host.curio(num(a, 0, 1) - 1, a.get(1), num(a, 2, 1)) + " in Curios slot " + a.get(0) + ")");
            case "config" -> host.configScreen(a.isEmpty() ? "alvovik" : a.get(0));
            case "click" -> {
                if (a.size() >= 2 && a.size() <= 3 && a.get(0).matches("-?\\d+") && a.get(1).matches("-?\\d+")
                        && (a.size() == 2 || a.get(2).equals("right"))) host.click(num(a, 0, 0), num(a, 1, 0), a.size() == 3 ? 1 : 0);
                else host.click(String.join(" ", a));
            }
            case "drag" -> host.drag(num(a, 0, 0), num(a, 1, 0), num(a, 2, 0), num(a, 3, 0));
            case "scroll" -> host.scroll(num(a, 0, 0), num(a, 1, 0), a.size() > 2 ? Double.parseDouble(a.get(2)) : -1);
            case "type" -> host.type(line.substring(line.indexOf(' ') + 1));
            case "press" -> host.press(a.get(0));
            case "key" -> host.key(String.join(" ", a));
            case "close" -> host.press("escape");
            case "save" -> {
                host.save();
                say("(saved)");
            }
            case "stop" -> {
                host.stop();
                say("(server stopped; start to play again)");
            }
            case "start" -> {
                host.start();
                host.login(System.getProperty("host.player", "Dev"), 4);
            }
            default -> say("(unknown action " + word + "; try help)");
        }
    }

    /** The Twitch site, with the current player as the streamer (see HELP). */
    private void twitch(List<String> a) {
        String word = a.isEmpty() ? "on" : a.remove(0);
        if (word.equals("on")) {
            twitch = host.twitch(a.isEmpty() ? "alvovik-dev" : a.get(0));
            say("(Twitch stand-in at " + twitch.authUrl() + " and " + twitch.eventsubUrl() + "; config/alvovik/twitch.json points at it"
                    + (host.running() ? ", read by /alvovik admin reload)" : ")"));
            return;
        }
        if (twitch == null) throw new IllegalStateException("The Twitch stand-in is not running (twitch on)");
        String name = me().getGameProfile().getName(), id = Host.twitchUserId(name), who = a.isEmpty() ? "viewer" : a.get(0);
        int n = a.size() > 1 && a.get(1).matches("\\d+") ? Integer.parseInt(a.get(1)) : 1;
        String text = String.join(" ", a.subList(Math.min(a.size(), a.size() > 1 && a.get(1).matches("\\d+") ? 2 : 1), a.size()));
        say("(" + switch (word) {
            case "codes" -> "codes waiting: " + twitch.pendingUserCodes();
            case "authorise", "authorize" -> twitch.authorise(who, id, name, name) ? "authorised as " + name + ", Twitch id " + id : "no such code is waiting";
            case "deny" -> twitch.deny(who) ? "refused" : "no such code is waiting";
            case "expire" -> twitch.expireTokens(id) + " token(s) expired";
            case "live" -> twitch.goLive(id, a.isEmpty() ? "Playing Alvovik" : String.join(" ", a), "Minecraft", 12) + " sent";
            case "offline" -> twitch.goOffline(id) + " sent";
            case "follow" -> twitch.follow(id, who) + " sent";
            case "sub" -> twitch.subscribe(id, who, n, false) + " sent";
            case "resub" -> twitch.resubscribe(id, who, 1, n, text) + " sent";
            case "gift" -> twitch.gift(id, who, 1, n) + " sent";
            case "cheer" -> twitch.cheer(id, who, n, text) + " sent";
            case "raid" -> twitch.raid(id, who, n) + " sent";
            case "redeem" -> twitch.redeem(id, who, text, 100, "") + " sent";
            case "chat" -> twitch.chat(id, who, text) + " sent";
            default -> throw new IllegalArgumentException("Unknown twitch word " + word + "; try help");
        } + ")");
    }

    private void say(String text) {
        if (!text.isEmpty()) System.out.println(text);
    }

    private ServerPlayer me() {
        host.server();
        return host.player();
    }

    private static int num(List<String> a, int i, int otherwise) {
        return a.size() > i ? Integer.parseInt(a.get(i)) : otherwise;
    }

    /** An entity by reference, or a new one of that type beside the player. */
    private Mob mob(String ref) {
        Entity e;
        try {
            e = host.entity(ref);
        } catch (IllegalArgumentException none) {
            e = host.spawn(ref, host.player().position().add(2, 0, 0), null);
        }
        if (!(e instanceof Mob mob)) throw new IllegalArgumentException(ref + " is not a mob");
        return mob;
    }

    private static String describe(Entity e) {
        return String.format(Locale.ROOT, "#%d %s \"%s\" at %.1f %.1f %.1f", e.getId(), BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()),
                e.getName().getString(), e.getX(), e.getY(), e.getZ());
    }

    private BlockPos pos(List<String> a, int from) {
        ServerPlayer p = host.player();
        return BlockPos.containing(coord(a.get(from), p.getX()), coord(a.get(from + 1), p.getY()), coord(a.get(from + 2), p.getZ()));
    }

    /** A coordinate: a number, or ~ / ~n relative to the player's block. */
    private static double coord(String s, double base) {
        return s.startsWith("~") ? Math.floor(base) + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0) : Double.parseDouble(s);
    }

    /** Splits on spaces outside brackets, braces and quotes, so components and SNBT stay one argument. */
    static List<String> split(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') quoted = !quoted;
            if (!quoted && (c == '[' || c == '{')) depth++;
            if (!quoted && (c == ']' || c == '}')) depth--;
            if (c == ' ' && depth <= 0 && !quoted) {
                if (cur.length() > 0) out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }
}
