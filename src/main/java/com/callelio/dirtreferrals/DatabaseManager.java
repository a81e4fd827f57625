/*
 * Keeps one SQLite connection open for the plugin's lifetime, creates the five tables when they
 * are absent, and offers small reads and writes that all go through execute. Existence checks are
 * true when execute finds a row, name and uuid lookups give null when it finds none, and the
 * referral count gives 0. Writes other than insertReferral keep a single row per key, either by
 * ignoring repeats, replacing the row or adding to it. After close, every call fails with an
 * IllegalStateException.
 */
package com.callelio.dirtreferrals;

import java.io.File;
import java.sql.*;
import java.util.UUID;

/**
 * Stores players, their IPs, referrals, referral counts and claimed rewards in one SQLite file.
 */
public class DatabaseManager {
    private final Connection connection;

    /**
     * Any SQLException while opening the file or creating tables surfaces as an unchecked
     * IllegalStateException, and IF NOT EXISTS lets an existing file be reopened with its data
     * kept.
     */
    public DatabaseManager(File file) {
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
        execute("CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY, name TEXT)");
        execute("CREATE TABLE IF NOT EXISTS player_ips (uuid TEXT, ip TEXT, PRIMARY KEY (uuid, ip))");
        // This table has no key, so each insertReferral call adds a row even for a referrer and
        // referred pair already stored, while the has and any checks only ask whether at least one
        // row matches.
        execute("CREATE TABLE IF NOT EXISTS referrals (referrer TEXT, referred TEXT, referred_name TEXT, join_host TEXT, ip TEXT, counted INTEGER)");
        execute("CREATE TABLE IF NOT EXISTS referral_counts (uuid TEXT PRIMARY KEY, referrals INTEGER)");
        execute("CREATE TABLE IF NOT EXISTS claimed_rewards (uuid TEXT, milestone INTEGER, PRIMARY KEY (uuid, milestone))");
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * REPLACE overwrites the name of an existing uuid, so getPlayerName gives the name passed
     * last.
     */
    public void upsertPlayer(UUID uuid, String name) {
        execute("INSERT OR REPLACE INTO players VALUES (?, ?)", uuid, name);
    }

    public void addPlayerIp(UUID uuid, String ip) {
        // A uuid and ip pair already stored is skipped instead of failing on the key.
        execute("INSERT OR IGNORE INTO player_ips VALUES (?, ?)", uuid, ip);
    }

    public boolean playerHasIp(UUID uuid, String ip) {
        return execute("SELECT 1 FROM player_ips WHERE uuid = ? AND ip = ?", uuid, ip) != null;
    }

    public UUID getPlayerUuidByName(String name) {
        // NOCASE lets "ann" match a row stored as "Ann"; with no matching row the result is null
        // instead of an exception.
        Object uuid = execute("SELECT uuid FROM players WHERE name = ? COLLATE NOCASE", name);
        return uuid == null ? null : UUID.fromString((String) uuid);
    }

    public String getPlayerName(UUID uuid) {
        return (String) execute("SELECT name FROM players WHERE uuid = ?", uuid);
    }

    public void insertReferral(UUID referrer, UUID referred, String referredName, String joinHost, String ip, boolean counted) {
        execute("INSERT INTO referrals VALUES (?, ?, ?, ?, ?, ?)", referrer, referred, referredName, joinHost, ip, counted);
    }

    public boolean hasReferralRecord(UUID referrer, UUID referred) {
        return execute("SELECT 1 FROM referrals WHERE referrer = ? AND referred = ?", referrer, referred) != null;
    }

    public boolean hasAnyReferralRecordForReferred(UUID referred) {
        return execute("SELECT 1 FROM referrals WHERE referred = ?", referred) != null;
    }

    public boolean anyReferralUsesIpForReferrer(UUID referrer, String ip) {
        return execute("SELECT 1 FROM referrals WHERE referrer = ? AND ip = ?", referrer, ip) != null;
    }

    public void addReferralCount(UUID uuid, int amount) {
        // The first call for a uuid inserts amount, and later calls add it to the stored value
        // through excluded.referrals, so 1 and then 1 gives 2.
        execute("INSERT INTO referral_counts (uuid, referrals) VALUES (?, ?) ON CONFLICT (uuid) DO UPDATE SET referrals = referrals + excluded.referrals", uuid, amount);
    }

    public int getReferralCount(UUID uuid) {
        Object count = execute("SELECT referrals FROM referral_counts WHERE uuid = ?", uuid);
        // Number covers whichever integer type the driver returns, and a player with no row counts
        // as 0.
        return count == null ? 0 : ((Number) count).intValue();
    }

    public boolean hasClaimedReward(UUID uuid, int milestone) {
        return execute("SELECT 1 FROM claimed_rewards WHERE uuid = ? AND milestone = ?", uuid, milestone) != null;
    }

    public void setRewardClaimed(UUID uuid, int milestone) {
        // Claiming a milestone twice leaves one row, so hasClaimedReward stays true.
        execute("INSERT OR IGNORE INTO claimed_rewards VALUES (?, ?)", uuid, milestone);
    }

    // The first value of the first row, or null.
    private Object execute(String sql, Object... values) {
        // Parameters are 1-based, and a UUID is bound as its toString text so it matches the TEXT
        // columns written the same way.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i] instanceof UUID ? values[i].toString() : values[i]);
            }
            // execute gives false for statements with no result set, such as CREATE and INSERT, so
            // writes return null here.
            if (!statement.execute()) {
                return null;
            }
            try (ResultSet result = statement.getResultSet()) {
                // Only the first column of the first row is read and further rows are ignored,
                // which is enough for the SELECT 1 checks.
                return result.next() ? result.getObject(1) : null;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
