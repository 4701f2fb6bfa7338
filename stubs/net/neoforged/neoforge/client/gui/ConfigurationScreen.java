// Stand-in for NeoForge 21.1: ConfigurationScreen, the generic config screen of a mod: its config values a page at a time, set and saved on Done.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec.ConfigValue;

/**
 * Flattens the values of all the mod's configs into one paged list of toggle buttons and text
 * boxes, unlike NeoForge, whose screen first offers each config type and opens each section as a
 * screen of its own. Edits stay in this screen's maps until Done sets them and saves each config
 * that holds one, and text the spec refuses is kept in its box and marked rather than applied.
 */
public class ConfigurationScreen extends Screen {
    private static final int TOP = 32, ROW = 22;
    private final ModContainer mod;
    private final Screen parent;
    private final List<ConfigValue<?>> values = new ArrayList<>();
    /** Edits the spec accepts (set on Done), and those it refused, as typed. */
    private final Map<ConfigValue<?>, Object> changed = new LinkedHashMap<>();
    private final Map<ConfigValue<?>, String> refused = new LinkedHashMap<>();
    private int page;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.translatable("neoforge.configuration.uitext.title", mod.getModId()));
        this.mod = mod;
        this.parent = parent;
        for (ModConfig config : mod.getConfigs()) values.addAll(config.getSpec().getValues());
    }

    private int rows() {
        return Math.max(1, (height - TOP - 36) / ROW);
    }

    private int pages() {
        return Math.max(1, (values.size() + rows() - 1) / rows());
    }

    @Override
    protected void init() {
        page = Math.min(page, pages() - 1);
        for (int i = page * rows(); i < Math.min(values.size(), (page + 1) * rows()); i++) {
            ConfigValue<?> v = values.get(i);
            int x = width - 170, y = TOP + (i - page * rows()) * ROW;
            if (value(v) instanceof Boolean || value(v) instanceof Enum<?>) {
                addRenderableWidget(Button.builder(Component.literal(text(value(v))), b -> {
                    edited(v, next(value(v)));
                    b.setMessage(Component.literal(text(value(v))));
                }).bounds(x, y, 160, 20).build());
            } else {
                EditBox box = new EditBox(font, x, y, 160, 20, Component.literal(path(v)));
                box.setMaxLength(256);
                box.setValue(refused.getOrDefault(v, text(value(v))));
                box.setResponder(s -> {
                    Object ok = v.accept(raw(v.getDefault(), s));
                    if (ok == null) refused.put(v, s);
                    else refused.remove(v);
                    edited(v, ok == null ? v.get() : ok);
                });
                addRenderableWidget(box);
            }
        }
        addRenderableWidget(Button.builder(Component.literal("<"), b -> turn(-1)).bounds(width / 2 - 126, height - 27, 20, 20).build()).active = page > 0;
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> done()).bounds(width / 2 - 100, height - 27, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> turn(1)).bounds(width / 2 + 106, height - 27, 20, 20).build()).active = page < pages() - 1;
    }

    private void turn(int by) {
        page += by;
        rebuildWidgets();
    }

    private void edited(ConfigValue<?> v, Object now) {
        if (now.equals(v.get())) changed.remove(v);
        else changed.put(v, now);
    }

    private Object value(ConfigValue<?> v) {
        return changed.containsKey(v) ? changed.get(v) : v.get();
    }

    /** The value of every accepted edit is set, and each config holding one saved to its file. */
    private void done() {
        changed.forEach(ConfigurationScreen::set);
        for (ModConfig config : mod.getConfigs()) {
            if (config.getSpec().getValues().stream().anyMatch(changed::containsKey)) config.getSpec().save();
        }
        changed.clear();
        onClose();
    }

    @SuppressWarnings("unchecked")
    private static <T> void set(ConfigValue<T> v, Object value) {
        v.set((T) value);
    }

    private static Object next(Object value) {
        if (value instanceof Boolean b) return !b;
        Object[] all = ((Enum<?>) value).getDeclaringClass().getEnumConstants();
        return all[(((Enum<?>) value).ordinal() + 1) % all.length];
    }

    /** Typed text as the file would hold it: a string for string values, a list for lists, else a number (or the text). */
    private static Object raw(Object type, String text) {
        String t = text.strip();
        if (type instanceof String) return text;
        if (type instanceof List<?>) {
            List<Object> list = new ArrayList<>();
            t = t.startsWith("[") && t.endsWith("]") ? t.substring(1, t.length() - 1) : t;
            for (String part : t.split(",")) if (!part.isBlank()) list.add(raw(0, part.strip().replaceAll("^\"|\"$", "")));
            return list;
        }
        try {
            return t.matches("[+-]?\\d+") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t);
        } catch (NumberFormatException e) {
            return t;
        }
    }

    private static String text(Object value) {
        return value instanceof List<?> list ? String.join(", ", list.stream().map(String::valueOf).toList())
                : value instanceof Enum<?> e ? e.name() : String.valueOf(value);
    }

    private static String path(ConfigValue<?> v) {
        return String.join(".", v.getPath());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFF);
        graphics.drawString(font, (page + 1) + " / " + pages(), width - 40, 15, 0xA0A0A0);
        for (int i = page * rows(); i < Math.min(values.size(), (page + 1) * rows()); i++) {
            ConfigValue<?> v = values.get(i);
            String mark = refused.containsKey(v) ? "  (refused)" : changed.containsKey(v) ? " *" : "";
            graphics.drawString(font, path(v) + mark, 10, TOP + (i - page * rows()) * ROW + 6, refused.containsKey(v) ? 0xFF5555 : 0xFFFFFF);
        }
    }

    /** A click on a row's name goes to the row's button or box. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        int rowY = mouseY < TOP ? -1 : TOP + (int) (mouseY - TOP) / ROW * ROW;
        for (var w : widgets()) if (w.getY() == rowY && mouseX < w.getX()) return mouseClicked(w.getX() + 1, w.getY() + 1, button);
        return false;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    public ModContainer mod() {
        return mod;
    }
}
