package com.callelio.dirtreferrals;

/**
 * Builds chat messages from the messages section of config.yml.
 */
public class MessageManager {
    private final DirtReferralsPlugin plugin;

    public MessageManager(DirtReferralsPlugin plugin) {
        this.plugin = plugin;
    }

    public String get(String key) {
        return color(plugin.getMessages().getString("prefix", "&6[DirtReferrals] ") + plugin.getMessages().getString(key, key));
    }

    // Turns &-codes into the codes that chat shows as colours and formats.
    public String color(String text) {
        return text.replaceAll("&([0-9a-fk-or])", "\u00a7$1");
    }
}
