// Stand-in for the Bukkit API's PlayerJoinEvent.
package org.bukkit.event.player;

import org.bukkit.entity.*;

public record PlayerJoinEvent(Player getPlayer) { }
