// Stand-in for the Bukkit API's BukkitScheduler; the console moves its clock.
package org.bukkit.scheduler;

import java.util.*;
import org.bukkit.plugin.java.*;

public class BukkitScheduler {
    private final Map<Runnable, Long> tasks = new LinkedHashMap<>();
    private long now;

    /**
     * Scheduling the same Runnable again replaces its earlier run, while Bukkit keeps both.
     */
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) { tasks.put(task, now + delay); }

    public void tick(long ticks) {
        now += ticks;
        List<Runnable> due = new ArrayList<>();
        tasks.entrySet().removeIf(task -> task.getValue() <= now && due.add(task.getKey()));
        due.forEach(Runnable::run);
    }
}
