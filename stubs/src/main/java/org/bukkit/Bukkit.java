// Stand-in for the Bukkit API's Bukkit; main is the console.
package org.bukkit;

import java.net.*;
import java.util.*;
import org.bukkit.command.*;
import org.bukkit.configuration.*;
import org.bukkit.entity.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;
import org.bukkit.scheduler.*;

public final class Bukkit {
    private static final Map<String, Player> online = new LinkedHashMap<>();
    private static final BukkitScheduler scheduler = new BukkitScheduler();
    private static final PluginManager pluginManager = new PluginManager();
    private static final CommandSender console = () -> "CONSOLE";
    private static ConfigurationSection description;
    private static JavaPlugin plugin;

    public static BukkitScheduler getScheduler() { return scheduler; }
    public static Player getPlayer(UUID id) { return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findAny().orElse(null); }
    public static Collection<Player> getOnlinePlayers() { return online.values(); }
    public static CommandSender getConsoleSender() { return console; }
    public static PluginManager getPluginManager() { return pluginManager; }

    public static boolean dispatchCommand(CommandSender sender, String line) {
        System.out.println(sender.getName() + " issued /" + line);
        String[] args = line.split(" ");
        ConfigurationSection command = description.getConfigurationSection("commands." + args[0]);
        // Usage text is sent as written and no command permission is checked, while Bukkit
        // replaces <command> with the label and tests the permission first.
        if (command != null && !plugin.onCommand(sender, new Command(), args[0], Arrays.copyOfRange(args, 1, args.length))) sender.sendMessage(command.getString("usage", "/" + args[0]));
        return command != null;
    }

    public static JavaPlugin load() throws ReflectiveOperationException {
        description = JavaPlugin.resource("plugin.yml");
        plugin = (JavaPlugin) Class.forName(description.getString("main", null)).getDeclaredConstructor().newInstance();
        plugin.onEnable();
        return plugin;
    }

    public static boolean run(String line) {
        String[] words = line.trim().split(" +");
        Player player = online.get(words[0]);
        switch (words[0]) {
            case "join" -> {
                Player joining = new Player(words[1], new InetSocketAddress(words[2], 25565), words.length > 4);
                pluginManager.callEvent(new PlayerLoginEvent(joining, words[3] + ":25565"));
                online.put(words[1], joining);
                pluginManager.callEvent(new PlayerJoinEvent(joining));
            }
            case "quit" -> online.remove(words[1]);
            case "tick" -> scheduler.tick(Long.parseLong(words[1]));
            case "stop" -> { plugin.onDisable(); return false; }
            default -> dispatchCommand(player == null ? console : player, line.trim().substring(player == null ? 0 : words[0].length()).trim());
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        load();
        Scanner in = new Scanner(System.in);
        while (run(in.hasNextLine() ? in.nextLine() : "stop"));
    }
}
