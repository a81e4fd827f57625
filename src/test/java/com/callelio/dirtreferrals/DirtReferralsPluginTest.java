/*
 * Starts the plugin through the stub server after deleting its database and config, so each run
 * begins empty with the default config copied in. It then drives the plugin with console lines and
 * checks the captured output. One test walks referrals through the 6000-tick wait, a quit, a
 * reward command and a join from the referrer's IP, and the other checks the referral address and
 * who may reload.
 */
package com.callelio.dirtreferrals;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import org.bukkit.Bukkit;
import org.junit.*;

public class DirtReferralsPluginTest {
    private static DatabaseManager database;

    @BeforeClass
    public static void load() throws Exception {
        new File("plugins/DirtReferrals/referrals.db").delete();
        new File("plugins/DirtReferrals/config.yml").delete();
        database = ((DirtReferralsPlugin) Bukkit.load()).getDatabaseManager();
    }

    private static String run(String... lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out goes to a fresh buffer on each call, so the result holds only the output of
        // these lines.
        System.setOut(new PrintStream(out));
        for (String line : lines) Bukkit.run(line);
        return out.toString();
    }

    private static int count() { return database.getReferralCount(database.getPlayerUuidByName("ann")); }

    @Test
    public void countsRewardsAndBlocksReferrals() {
        // Ben's host is upper case and still counts for Ann, but after 5999 ticks the count is 0;
        // one more tick reaches 6000.
        run("join Ann 127.0.0.2 x op", "join Ben 127.0.0.3 ANN.mcserver.example", "tick 5999");
        assertEquals(0, count());
        // Dot quits before this 6000-tick wait ends, and the count must then be 2.
        String out = run("tick 1", "join Cid 127.0.0.4 ann.mcserver.example", "join Dot 127.0.0.5 ann.mcserver.example", "quit Dot", "tick 6000");
        assertEquals(2, count());
        // Splitting on "/give Ann" into exactly two parts means that command was issued once.
        assertTrue(out.split("/give Ann").length == 2 && out.contains("[Ann]") && out.contains("[Ben]"));
        out = run("join Eve 127.0.0.2 ann.mcserver.example", "tick 6000");
        assertEquals(2, count());
        assertTrue(database.hasAnyReferralRecordForReferred(database.getPlayerUuidByName("eve")) && out.startsWith("[Ann]") && !out.contains("[Ben]"));
    }

    @Test
    public void answersReferralCommands() throws IOException {
        Path config = Path.of("plugins/DirtReferrals/config.yml");
        String original = Files.readString(config);
        // Fay's line has no fifth word, so she is not op and lacks the reload permission.
        assertTrue(run("join Fay 127.0.0.6 x", "Fay referral").contains("fay.mcserver.example"));
        Files.writeString(config, original.replace("base: mcserver", "base: other"));
        // Her reload is refused, so the address still uses mcserver.
        assertTrue(run("Fay referral reload", "Fay referral").matches("(?s).*permission.*fay.mcserver.*"));
        // The console may reload, so the edited base now shows.
        assertTrue(run("referral reload", "Fay referral").contains("fay.other.example"));
        Files.writeString(config, original);
        run("referral reload");
    }
}
