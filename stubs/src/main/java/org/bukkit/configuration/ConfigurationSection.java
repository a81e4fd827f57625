// Stand-in for the Bukkit API's ConfigurationSection, over YAML.
package org.bukkit.configuration;

import java.util.*;

public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public ConfigurationSection(Map<?, ?> map) { map.forEach((key, value) -> this.map.put(String.valueOf(key), value)); }

    public Object get(String path) {
        String[] keys = path.split("\\.", 2);
        ConfigurationSection section = keys.length > 1 ? getConfigurationSection(keys[0]) : null;
        return keys.length < 2 ? map.get(path) : section == null ? null : section.get(keys[1]);
    }

    public String getString(String path, String def) { Object value = get(path); return value == null ? def : String.valueOf(value); }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }
    public int getInt(String path, int def) { return get(path) instanceof Number value ? value.intValue() : def; }
    public List<String> getStringList(String path) { return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : new ArrayList<>(); }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof Map<?, ?> section ? new ConfigurationSection(section) : null; }
    /**
     * deep is ignored and only top-level keys come back, while Bukkit with deep true also lists
     * nested paths.
     */
    public Set<String> getKeys(boolean deep) { return map.keySet(); }
}
