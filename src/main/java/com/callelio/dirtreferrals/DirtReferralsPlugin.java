/*
 * Wires the plugin together at enable time: it copies the default config, opens referrals.db in
 * the data folder, builds the message and referral managers and registers itself for player
 * events. A login hands the connection hostname to ReferralManager.queueReferral, and the later
 * join registers the player and then processes that queued referral. The referral command either
 * reloads the config and the referral rules or tells a player their referral address.
 */
package com.callelio.dirtreferrals;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Starts the storage, messages and referral rules; hands them joins and /referral.
 */
public class DirtReferralsPlugin extends JavaPlugin implements Listener {
    private DatabaseManager databaseManager;
    private MessageManager messageManager;
    private ReferralManager referralManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        databaseManager = new DatabaseManager(new File(getDataFolder(), "referrals.db"));
        messageManager = new MessageManager(this);
        referralManager = new ReferralManager(this);
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        referralManager.shutdown();
        databaseManager.close();
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        // The trailing :port is cut, so "ann.mcserver.example:25565" becomes
        // "ann.mcserver.example", and a hostname with no port passes unchanged.
        referralManager.queueReferral(event.getPlayer(), event.getHostname().replaceFirst(":\\d+$", ""));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        referralManager.registerPlayer(event.getPlayer());
        referralManager.processQueuedReferral(event.getPlayer());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // reload is matched in any case and always answered: "reloaded" when the sender holds
        // dirtreferrals.reload, otherwise "no-permission", and in that case nothing is reloaded.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            boolean allowed = sender.hasPermission("dirtreferrals.reload");
            if (allowed) {
                reloadConfig();
                referralManager.reload();
            }
            sender.sendMessage(messageManager.get(allowed ? "reloaded" : "no-permission"));
            return true;
        }
        // Any other use needs a player, and for the console false makes the server show the
        // command's usage.
        if (!(sender instanceof Player player)) {
            return false;
        }
        // The address from ReferralManager fills %address% in the prefixed, coloured message.
        player.sendMessage(messageManager.get("referral-address").replace("%address%", referralManager.getReferralAddress(player)));
        return true;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public ConfigurationSection getMessages() {
        return getConfig().getConfigurationSection("messages");
    }
}
