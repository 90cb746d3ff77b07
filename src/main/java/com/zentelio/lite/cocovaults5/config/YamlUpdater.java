package com.zentelio.lite.cocovaults5.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Merges a user's settings into a newer template line by line, so the template's comments, order
 * and layout survive and only the values the user changed are written in.
 */
public final class YamlUpdater {

    /** {@code <indent><key>:[ <value>]}; list items and comments never match. */
    private static final Pattern KEY = Pattern.compile("^( *)([^#\\s-][^:]*):(?: +(.*))?$");

    private YamlUpdater() {
    }

    public static String merge(String template, YamlConfiguration user, Set<String> keep) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
        options.setWidth(Integer.MAX_VALUE);
        Yaml yaml = new Yaml(options);
        Map<?, ?> defaults = yaml.load(template);

        String[] lines = template.split("\n", -1);
        List<Integer> indents = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            Matcher matcher = KEY.matcher(line);
            if (!matcher.matches()) {
                out.append(line).append(i < lines.length - 1 ? "\n" : "");
                continue;
            }
            int indent = matcher.group(1).length();
            // Leaving a section: drop every parent at this depth or deeper.
            while (!indents.isEmpty() && indents.get(indents.size() - 1) >= indent) {
                indents.remove(indents.size() - 1);
                keys.remove(keys.size() - 1);
            }
            String key = matcher.group(2).trim();
            String path = keys.isEmpty() ? key : String.join(".", keys) + "." + key;
            Object fallback = lookup(defaults, path);
            if (fallback instanceof Map) {
                indents.add(indent);
                keys.add(key);
                out.append(line).append("\n");
                continue;
            }
            // A block list under the key belongs to its value; it is replaced together with it.
            int end = i;
            while (matcher.group(3) == null && end + 1 < lines.length && isListItem(lines[end + 1], indent)) end++;
            Object value = user.get(path);
            // A section where the template has a value cannot be written on one line; the default stays.
            if (keep.contains(path) || !user.contains(path) || Objects.equals(value, fallback)
                    || value instanceof ConfigurationSection) {
                for (int j = i; j <= end; j++) out.append(lines[j]).append(j < lines.length - 1 ? "\n" : "");
            } else {
                // A multi-line text dumps as a block scalar; its lines go under the key's indent.
                out.append(matcher.group(1)).append(key).append(": ")
                        .append(yaml.dump(value).trim().replace("\n", "\n" + matcher.group(1)))
                        .append(end < lines.length - 1 ? "\n" : "");
            }
            i = end;
        }
        return out.toString();
    }

    private static boolean isListItem(String line, int indent) {
        String trimmed = line.trim();
        return (trimmed.startsWith("- ") || trimmed.equals("-")) && line.indexOf('-') >= indent;
    }

    private static Object lookup(Map<?, ?> root, String path) {
        Object current = root;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) return null;
            current = map.get(part);
        }
        return current;
    }
}
