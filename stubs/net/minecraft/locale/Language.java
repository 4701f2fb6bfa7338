// Stand-in for Minecraft 1.21.1: Language, the en_us translations from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Loads lazily, on the first getInstance, one table merged from en_us.json under every namespace
 * found on the classpath. It finds them through the assets resources and java.class.path, in
 * directories and jars. minecraft comes first and the rest follow in name order, so later files
 * replace earlier keys; the game's default language reads only its own minecraft file. Values that
 * are not JSON primitives are skipped here, whereas the game's loader throws on them. A file that
 * fails to read is logged and skipped.
 */
public abstract class Language {
    /** %d, %f, %.2f (and with an index) become %s, as the game does when loading. */
    private static final Pattern UNSUPPORTED_FORMAT = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");
    private static final Pattern LANG_FILE = Pattern.compile("assets/([^/]+)/lang/en_us\\.json");
    private static volatile Language instance;

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = loadDefault();
                }
                l = instance;
            }
        }
        return l;
    }

    public abstract String getOrDefault(String key, String fallback);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        List<FormattedCharSequence> parts = new ArrayList<>();
        text.visit((style, s) -> {
            parts.add(FormattedCharSequence.forward(s, style));
            return Optional.empty();
        }, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    /** A language over a fixed map (e.g. for tests or a host that wants its own table). */
    public static Language of(Map<String, String> table) {
        Map<String, String> copy = Map.copyOf(table);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return copy.getOrDefault(key, fallback);
            }
        };
    }

    /** Reads one lang JSON (flat "key": "text" object) into out. */
    public static void loadFromJson(InputStream in, java.util.function.BiConsumer<String, String> out) throws IOException {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    out.accept(e.getKey(), UNSUPPORTED_FORMAT.matcher(e.getValue().getAsString()).replaceAll("%$1s"));
                }
            }
        }
    }

    /** minecraft's file first, then the other namespaces in name order, so mods can override vanilla keys. */
    private static Language loadDefault() {
        Map<String, List<URL>> files = new HashMap<>();
        for (URL url : findLangFiles()) {
            java.util.regex.Matcher m = LANG_FILE.matcher(url.toString().replace('\\', '/'));
            String ns = m.find() ? m.group(1) : "";
            files.computeIfAbsent(ns, k -> new ArrayList<>()).add(url);
        }
        List<String> namespaces = new ArrayList<>(files.keySet());
        namespaces.sort((a, b) -> a.equals("minecraft") ? -1 : b.equals("minecraft") ? 1 : a.compareTo(b));
        Map<String, String> table = new LinkedHashMap<>();
        for (String ns : namespaces) {
            for (URL url : files.get(ns)) {
                try (InputStream in = url.openStream()) {
                    loadFromJson(in, table::put);
                } catch (IOException | RuntimeException e) {
                    org.slf4j.LoggerFactory.getLogger(Language.class).error("Couldn't read strings from {}", url, e);
                }
            }
        }
        return of(table);
    }

    private static Set<URL> findLangFiles() {
        Set<String> seen = new LinkedHashSet<>();
        Set<URL> out = new LinkedHashSet<>();
        ClassLoader cl = Optional.ofNullable(Thread.currentThread().getContextClassLoader()).orElse(Language.class.getClassLoader());
        try {
            Enumeration<URL> roots = cl.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    scanDir(Paths.get(root.toURI()).getParent(), seen, out);
                } else {
                    URLConnection c = root.openConnection();
                    if (c instanceof JarURLConnection jc) {
                        scanJar(new File(jc.getJarFileURL().toURI()), seen, out);
                    }
                }
            }
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger(Language.class).warn("Couldn't scan the classpath for lang files", e);
        }
        // Jars without directory entries are not found through getResources("assets").
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            File f = new File(entry);
            if (entry.isEmpty() || !f.exists()) {
                continue;
            }
            try {
                if (f.isDirectory()) {
                    scanDir(f.toPath(), seen, out);
                } else if (f.getName().endsWith(".jar")) {
                    scanJar(f, seen, out);
                }
            } catch (IOException e) {
                org.slf4j.LoggerFactory.getLogger(Language.class).warn("Couldn't scan {} for lang files", f, e);
            }
        }
        return out;
    }

    private static void scanDir(Path base, Set<String> seen, Set<URL> out) throws IOException {
        Path assets = base.resolve("assets");
        if (!Files.isDirectory(assets) || !seen.add(base.toAbsolutePath().normalize().toString())) {
            return;
        }
        try (Stream<Path> dirs = Files.list(assets)) {
            for (Path ns : dirs.sorted().toList()) {
                Path lang = ns.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(lang)) {
                    out.add(lang.toUri().toURL());
                }
            }
        }
    }

    private static void scanJar(File jar, Set<String> seen, Set<URL> out) throws IOException {
        if (!seen.add(jar.getAbsoluteFile().toPath().normalize().toString())) {
            return;
        }
        try (JarFile jf = new JarFile(jar)) {
            for (JarEntry e : java.util.Collections.list(jf.entries())) {
                if (LANG_FILE.matcher(e.getName()).matches()) {
                    out.add(new URL("jar:" + jar.toURI().toURL() + "!/" + e.getName()));
                }
            }
        }
    }
}
