/*
 * Checks that the English lang file has a text for every translation key the mod uses. It scans
 * every Java source under src/main/java, with comments stripped, for quoted keys in the mod's
 * namespaces. It then adds the keys built by node types and their props, node categories, quest
 * tiers, sources, goal types and shop materials. Finally it asserts that the sorted set of keys
 * missing from en_us.json is empty, so a failure lists them all.
 */
package com.alvovik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvovik.graph.NodeCategory;
import com.alvovik.graph.NodeType;
import com.alvovik.graph.NodeTypes;
import com.alvovik.graph.Prop;
import com.alvovik.quest.GoalType;
import com.alvovik.quest.QuestSource;
import com.alvovik.quest.QuestTier;
import com.alvovik.shop.ShopMaterial;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Every key the code names, literally or built from its enums and node types, has an English text. */
class LangTest {
    /**
     * Group 1 is a quoted key that starts with alvovik. or with item, block, entity, key,
     * key.categories or itemGroup followed by .alvovik, and that does not end in a dot. Group 2
     * catches a following plus sign.
     */
    private static final Pattern KEY = Pattern.compile(
            "\"((?:alvovik|(?:item|block|entity|key|key\\.categories|itemGroup)\\.alvovik)\\.[A-Za-z0-9_.]*[A-Za-z0-9_])\"(\\s*\\+)?");

    @Test
    void everyKeyTheCodeUsesIsInTheLangFile() throws IOException {
        JsonObject lang = JsonParser.parseString(Files.readString(
                Path.of("src/main/resources/assets/alvovik/lang/en_us.json"))).getAsJsonObject();
        List<String> used = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                // Comments are dropped so examples in the Javadoc are not taken for keys.
                String code = Files.readString(file).replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("(?m)^\\s*//.*$", "");
                Matcher m = KEY.matcher(code);
                while (m.find()) {
                    // A literal followed by + is only the start of a built key, so it is not
                    // checked on its own.
                    if (m.group(2) == null) used.add(m.group(1));
                }
            }
        }
        for (NodeType type : NodeTypes.all()) {
            used.add(type.langKey());
            for (Prop prop : type.props) used.add(prop.langKey());
        }
        for (NodeCategory c : NodeCategory.values()) used.add(c.langKey());
        for (QuestTier t : QuestTier.values()) used.add(t.langKey());
        for (QuestSource s : QuestSource.values()) used.add(s.langKey());
        for (GoalType g : GoalType.values()) used.add(g.langKey());
        for (ShopMaterial s : ShopMaterial.values()) used.add(s.langKey());
        TreeSet<String> missing = new TreeSet<>(used);
        // lang::has removes every key the file holds, whatever its text.
        missing.removeIf(lang::has);
        assertEquals(new TreeSet<String>(), missing);
    }
}
