// Stand-in for the Bukkit API's CommandSender; prints what it is sent.
package org.bukkit.command;

public interface CommandSender {
    String getName();
    default boolean hasPermission(String permission) { return true; }
    default void sendMessage(String message) { System.out.println("[" + getName() + "] " + message); }
}
