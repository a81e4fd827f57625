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
        System.setOut(new PrintStream(out));
        for (String line : lines) Bukkit.run(line);
        return out.toString();
    }

    private static int count() { return database.getReferralCount(database.getPlayerUuidByName("steve")); }

    @Test
    public void countsRewardsAndBlocksReferrals() {
        run("join Steve 127.0.0.2 x op", "join Alex 127.0.0.3 STEVE.mcserver.example", "tick 5999");
        assertEquals(0, count());
        String out = run("tick 1", "join Bob 127.0.0.4 steve.mcserver.example", "join Carl 127.0.0.5 steve.mcserver.example", "quit Carl", "tick 6000");
        assertEquals(2, count());
        assertTrue(out.split("/give Steve").length == 2 && out.contains("[Steve]") && out.contains("[Alex]"));
        out = run("join Dave 127.0.0.2 steve.mcserver.example", "tick 6000");
        assertEquals(2, count());
        assertTrue(database.hasAnyReferralRecordForReferred(database.getPlayerUuidByName("dave")) && out.startsWith("[Steve]") && !out.contains("[Alex]"));
    }

    @Test
    public void answersReferralCommands() throws IOException {
        Path config = Path.of("plugins/DirtReferrals/config.yml");
        String original = Files.readString(config);
        assertTrue(run("join Erin 127.0.0.6 x", "Erin referral").contains("erin.mcserver.example"));
        Files.writeString(config, original.replace("base: mcserver", "base: other"));
        assertTrue(run("Erin referral reload", "Erin referral").matches("(?s).*permission.*erin.mcserver.*"));
        assertTrue(run("referral reload", "Erin referral").contains("erin.other.example"));
        Files.writeString(config, original);
        run("referral reload");
    }
}
