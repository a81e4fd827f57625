// Stand-in for the Bukkit API's PlayerLoginEvent.
package org.bukkit.event.player;

import org.bukkit.entity.*;

public record PlayerLoginEvent(Player getPlayer, String getHostname) { }
