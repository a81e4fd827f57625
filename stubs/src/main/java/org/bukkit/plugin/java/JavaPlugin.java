// Stand-in for the Bukkit API's JavaPlugin.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;
import org.bukkit.command.*;
import org.bukkit.configuration.*;
import org.yaml.snakeyaml.*;

public class JavaPlugin {
    private ConfigurationSection config;

    public static ConfigurationSection resource(String name) { return new ConfigurationSection(new Yaml().load(JavaPlugin.class.getClassLoader().getResourceAsStream(name))); }
    public void onEnable() { }
    public void onDisable() { }
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    public File getDataFolder() { return new File("plugins", resource("plugin.yml").getString("name", null)); }
    public ConfigurationSection getConfig() { if (config == null) reloadConfig(); return config; }

    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        file.getParentFile().mkdirs();
        if (!file.exists()) try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) { Files.copy(in, file.toPath()); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public void reloadConfig() {
        // No defaults from the jar's config.yml are applied and a missing file throws, while
        // Bukkit falls back to those defaults.
        try (InputStream in = new FileInputStream(new File(getDataFolder(), "config.yml"))) { config = new ConfigurationSection(new Yaml().load(in)); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
