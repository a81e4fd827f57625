// Stand-in for the Bukkit API's Player; op gives every permission.
package org.bukkit.entity;

import java.net.*;
import java.util.*;
import org.bukkit.*;
import org.bukkit.command.*;

public record Player(String getName, InetSocketAddress getAddress, boolean op) implements CommandSender {
    /**
     * Always name-derived, unlike an online-mode server's account UUID.
     */
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName).getBytes()); }
    public boolean isOnline() { return Bukkit.getOnlinePlayers().contains(this); }
    @Override public boolean hasPermission(String permission) { return op; }
}
