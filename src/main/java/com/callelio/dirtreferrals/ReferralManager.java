/*
 * Turns player-named subdomains into referrals. When a player connects through a host such as
 * "name.<base domain>", the name is looked up and a pending referral is held in memory under the
 * joining player's UUID. processQueuedReferral later takes that entry and runs the self,
 * first-join, duplicate and IP checks. It then either records a blocked referral or counts it, at
 * once or after a scheduled delay. Counting adds one to the referrer's total and fires any numeric
 * milestone rewards that are reached and not yet claimed. queueReferral must run before
 * processQueuedReferral for the same player, because processing only acts on an entry that
 * queueing stored.
 */
package com.callelio.dirtreferrals;

import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class ReferralManager {
    private final DirtReferralsPlugin plugin;
    /**
     * At most one pending referral per joining player: a second queueReferral replaces the first,
     * and reload or shutdown discards every entry.
     */
    private final Map<UUID, PendingReferral> pendingReferrals = new ConcurrentHashMap<>();

    public ReferralManager(DirtReferralsPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        this.pendingReferrals.clear();
    }

    public void shutdown() {
        this.pendingReferrals.clear();
    }

    /**
     * Example: player "Steve" with lowercasing on and the default base gives
     * "steve.mcserver.example".
     */
    public String getReferralAddress(Player player) {
        String baseDomain = plugin.getConfig().getString("domain.base", "mcserver.example");
        boolean lowercase = plugin.getConfig().getBoolean("domain.use-lowercase-playernames", true);
        String name = lowercase ? player.getName().toLowerCase(Locale.ROOT) : player.getName();
        return name + "." + baseDomain;
    }

    /**
     * The IP goes through transformIp, the same step processQueuedReferral uses, so stored values
     * and later comparisons are in the same form.
     */
    public void registerPlayer(Player player) {
        plugin.getDatabaseManager().upsertPlayer(player.getUniqueId(), player.getName());
        String ip = getPlayerIp(player);
        if (ip != null && plugin.getConfig().getBoolean("referral.store-ip-addresses", true)) {
            plugin.getDatabaseManager().addPlayerIp(player.getUniqueId(), transformIp(ip));
        }
    }

    public void queueReferral(Player player, String joinHost) {
        if (joinHost == null || joinHost.isBlank()) {
            return;
        }

        String baseDomain = plugin.getConfig().getString("domain.base", "mcserver.example").toLowerCase(Locale.ROOT);
        String normalizedHost = joinHost.toLowerCase(Locale.ROOT);
        // Example: "Steve.MCServer.Example" with base "mcserver.example" becomes
        // "steve.mcserver.example" and passes. The bare base domain fails because the check needs
        // the leading dot.
        if (!normalizedHost.endsWith("." + baseDomain)) {
            return;
        }

        // Strips ".<base>" from the end. "a.b.mcserver.example" yields "a.b", and the name lookup
        // then decides whether it matches anyone.
        String subdomain = normalizedHost.substring(0, normalizedHost.length() - ("." + baseDomain).length());
        if (subdomain.isBlank()) {
            return;
        }

        UUID referrerUuid = plugin.getDatabaseManager().getPlayerUuidByName(subdomain);
        if (referrerUuid == null) {
            return;
        }

        pendingReferrals.put(player.getUniqueId(), new PendingReferral(referrerUuid, normalizedHost, System.currentTimeMillis()));
    }

    public void processQueuedReferral(Player player) {
        // Removing rather than reading means each queued referral is handled at most once, even
        // when a check below returns early.
        PendingReferral pending = pendingReferrals.remove(player.getUniqueId());
        if (pending == null) {
            return;
        }

        UUID referredUuid = player.getUniqueId();
        UUID referrerUuid = pending.referrerUuid();

        if (plugin.getConfig().getBoolean("referral.block-self-referrals", true) && referredUuid.equals(referrerUuid)) {
            return;
        }

        // Any existing record for the referred player ends processing here, including one stored
        // as blocked.
        if (plugin.getConfig().getBoolean("referral.count-only-first-join", true)
                && plugin.getDatabaseManager().hasAnyReferralRecordForReferred(referredUuid)) {
            return;
        }

        if (plugin.getDatabaseManager().hasReferralRecord(referrerUuid, referredUuid)) {
            return;
        }

        String rawIp = getPlayerIp(player);
        String transformedIp = rawIp == null ? null : transformIp(rawIp);

        // IP checks run only when an address is known. Blocked referrals are still stored (last
        // flag false), so later joins are stopped by the record checks above and are not evaluated
        // again.
        if (plugin.getConfig().getBoolean("referral.block-same-ip", true) && transformedIp != null) {
            if (plugin.getConfig().getBoolean("referral.compare-against-referrer-known-ips", true)
                    && plugin.getDatabaseManager().playerHasIp(referrerUuid, transformedIp)) {
                alertBlocked(player.getName(), plugin.getDatabaseManager().getPlayerName(referrerUuid), "same IP as referrer");
                plugin.getDatabaseManager().insertReferral(referrerUuid, referredUuid, player.getName(), pending.joinHost(), transformedIp, false);
                return;
            }

            if (plugin.getConfig().getBoolean("referral.compare-against-other-referred-ips", true)
                    && plugin.getDatabaseManager().anyReferralUsesIpForReferrer(referrerUuid, transformedIp)) {
                alertBlocked(player.getName(), plugin.getDatabaseManager().getPlayerName(referrerUuid), "reused referral IP");
                plugin.getDatabaseManager().insertReferral(referrerUuid, referredUuid, player.getName(), pending.joinHost(), transformedIp, false);
                return;
            }
        }

        // Zero or a negative value counts the referral immediately. Otherwise, for example, 5
        // minutes becomes 5 * 60 * 20 = 6000 ticks. The long literals keep the product out of int
        // range limits.
        int requiredMinutes = plugin.getConfig().getInt("referral.require-player-to-stay-online-minutes", 5);
        if (requiredMinutes <= 0) {
            countReferralNow(player, referrerUuid, pending.joinHost(), transformedIp);
            return;
        }

        // Delay is given in ticks (20 per second)
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Looks the player up again because they may have left during the delay. If they are
            // offline now, the referral is dropped, since the pending entry was already removed.
            Player online = Bukkit.getPlayer(referredUuid);
            if (online == null || !online.isOnline()) {
                return;
            }
            // Another scheduled task for the same pair may have counted the referral while this
            // one waited.
            if (plugin.getDatabaseManager().hasReferralRecord(referrerUuid, referredUuid)) {
                return;
            }
            countReferralNow(online, referrerUuid, pending.joinHost(), transformedIp);
        }, requiredMinutes * 60L * 20L);
    }

    private void countReferralNow(Player referredPlayer, UUID referrerUuid, String joinHost, String transformedIp) {
        UUID referredUuid = referredPlayer.getUniqueId();
        // Guards every caller against inserting a second record for the same referrer and referred
        // pair.
        if (plugin.getDatabaseManager().hasReferralRecord(referrerUuid, referredUuid)) {
            return;
        }

        plugin.getDatabaseManager().insertReferral(referrerUuid, referredUuid, referredPlayer.getName(), joinHost, transformedIp, true);
        // The count is raised before checkMilestones, so the milestone check sees the new total.
        plugin.getDatabaseManager().addReferralCount(referrerUuid, 1);

        String referrerName = plugin.getDatabaseManager().getPlayerName(referrerUuid);
        checkMilestones(referrerUuid, referrerName);

        String message = plugin.getMessageManager().get("referral-counted")
                .replace("%referrer%", referrerName == null ? "Unknown" : referrerName);
        referredPlayer.sendMessage(message);
    }

    private void checkMilestones(UUID referrerUuid, String referrerName) {
        int count = plugin.getDatabaseManager().getReferralCount(referrerUuid);
        ConfigurationSection milestones = plugin.getConfig().getConfigurationSection("rewards.milestones");
        if (milestones == null) {
            return;
        }

        // Keys that are not integers are skipped. Every milestone at or below the count that is
        // still unclaimed fires in this pass. For example, a count of 10 with 5 and 10 both
        // unclaimed runs the commands for both.
        for (String key : milestones.getKeys(false)) {
            int milestone;
            try {
                milestone = Integer.parseInt(key);
            } catch (NumberFormatException ex) {
                continue;
            }

            if (count < milestone || plugin.getDatabaseManager().hasClaimedReward(referrerUuid, milestone)) {
                continue;
            }

            List<String> commands = plugin.getConfig().getStringList("rewards.milestones." + key + ".commands");
            for (String command : commands) {
                String parsed = command
                        .replace("%referrer%", referrerName == null ? "Unknown" : referrerName)
                        .replace("%count%", String.valueOf(count))
                        .replace("%milestone%", String.valueOf(milestone));
                // Commands run as the console, with %referrer%, %count% and %milestone% replaced
                // first.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed);
            }

            // Marked claimed after the commands run, so the next counted referral does not repeat
            // this reward.
            plugin.getDatabaseManager().setRewardClaimed(referrerUuid, milestone);

            Player referrer = Bukkit.getPlayer(referrerUuid);
            if (referrer != null && referrer.isOnline()) {
                // The default text includes the milestone number. The prefix comes from the
                // messages file and the whole line is color-translated.
                String rewardMessage = plugin.getConfig().getString("rewards.milestones." + key + ".message", "&aYou reached " + milestone + " referrals and earned a reward!");
                referrer.sendMessage(plugin.getMessageManager().color(plugin.getMessages().getString("prefix", "&6[DirtReferrals] ") + rewardMessage));
            }
        }
    }

    /**
     * Sends the alert only to online players who hold the configured permission. The config toggle
     * turns alerts off entirely.
     */
    private void alertBlocked(String referredName, String referrerName, String reason) {
        if (!plugin.getConfig().getBoolean("alerts.notify-on-blocked-same-ip", true)) {
            return;
        }
        String permission = plugin.getConfig().getString("alerts.notify-permission", "dirtreferrals.alerts");
        String message = plugin.getMessages().getString("prefix", "&6[DirtReferrals] ") +
                "&cBlocked referral: &e" + referredName + " &7-> &e" + (referrerName == null ? "Unknown" : referrerName) + " &7(" + reason + ")";
        String colored = plugin.getMessageManager().color(message);

        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission(permission)) {
                online.sendMessage(colored);
            }
        }
    }

    /**
     * Returns null when the player has no socket address or the address has no resolved
     * InetAddress. Callers then skip IP storage and IP checks.
     */
    private String getPlayerIp(Player player) {
        if (player.getAddress() == null) {
            return null;
        }
        InetAddress address = player.getAddress().getAddress();
        return address == null ? null : address.getHostAddress();
    }

    private String transformIp(String ip) {
        boolean hash = plugin.getConfig().getBoolean("referral.hash-ip-addresses", false);
        if (!hash) {
            return ip;
        }
        // Yields the hex form of the string's 32-bit hash. The same IP text always gives the same
        // value, so stored and fresh values still compare equal. Values stored while the setting
        // was off stay in raw form.
        return Integer.toHexString(ip.hashCode());
    }

    private record PendingReferral(UUID referrerUuid, String joinHost, long createdAt) {}
}
