/*
 * Runs a Bukkit plugin that keeps one recording session per player, keyed by UUID, and stamps
 * markers with the time elapsed since that session began. Commands start and stop sessions and add
 * bookmarks. Event listeners add death, totem, advancement and world-change markers, but only
 * while the player has a session. Joining starts a session for players in the auto-record set, and
 * quitting stops one. Stopping a session removes it and writes its markers into a new folder as a
 * chapter text file and a CSV. The auto-record set is read from the config in onEnable and written
 * back only in onDisable.
 */
package com.dranofen;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One object acts as plugin, event listener and command executor, so onEnable registers it in each
 * role.
 */
public final class DranoFen extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * A player is treated as recording exactly when their UUID has an entry here, and startSession
     * never replaces an existing entry.
     */
    private final Map<UUID, RecordingSession> activeSessions = new HashMap<>();
    /**
     * Changes are held only in memory until onDisable writes this set to the config.
     */
    private final Set<UUID> autoRecPlayers = new HashSet<>();

    @Override
    public void onEnable() {
        // 1. Ensure data directory
        if (!getDataFolder().exists()) getDataFolder().mkdirs();

        // 2. Setup configuration
        saveDefaultConfig();

        // 3. Register Events
        getServer().getPluginManager().registerEvents(this, this);

        // 4. Register Commands
        if (getCommand("rec") != null) getCommand("rec").setExecutor(this);
        // getCommand returns null for a command the plugin descriptor does not declare, so each
        // executor is set only when the command exists.
        if (getCommand("mark") != null) getCommand("mark").setExecutor(this);
        if (getCommand("toggleautorec") != null) getCommand("toggleautorec").setExecutor(this);

        // 5. Load auto-rec players from config
        List<String> savedUuids = getConfig().getStringList("auto-rec-players");
        for (String uuidStr : savedUuids) {
            try {
                // A malformed UUID string in the config throws IllegalArgumentException and is
                // skipped, so one bad entry does not stop the others from loading.
                autoRecPlayers.add(UUID.fromString(uuidStr));
            } catch (IllegalArgumentException ignored) {}
        }

        getLogger().info("DranoFen loaded successfully!");
    }

    @Override
    public void onDisable() {
        // Save auto-rec toggles to config
        List<String> uuidStrings = new ArrayList<>();
        for (UUID uuid : autoRecPlayers) {
            uuidStrings.add(uuid.toString());
        }
        // The whole list is replaced, so players removed by /toggleautorec drop out of the saved
        // config.
        getConfig().set("auto-rec-players", uuidStrings);
        saveConfig();

        // Auto-stop any lingering active sessions on server shutdown
        for (UUID uuid : new HashSet<>(activeSessions.keySet())) {
            stopSession(uuid);
        }
    }

    // --- Command Handler ---
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players can use these commands
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only in-game players can run DranoFen commands.");
            // Returning true here keeps Bukkit from also printing the command's usage text.
            return true;
        }

        // The registered command name is used rather than the typed label, so aliases reach the
        // same case.
        String cmd = command.getName().toLowerCase();

        switch (cmd) {
            case "rec":
                if (args.length == 0) {
                    player.sendMessage(ChatColor.YELLOW + "Usage: /rec <start|stop>");
                    return true;
                }
                if (args[0].equalsIgnoreCase("start")) {
                    if (activeSessions.containsKey(player.getUniqueId())) {
                        player.sendMessage(ChatColor.RED + "You already have an active recording session!");
                        return true;
                    }
                    startSession(player);
                    player.sendMessage(ChatColor.RED + "🔴 [REC STARTED] " + ChatColor.GREEN + "Sync your OBS/recording NOW!");
                    player.sendMessage(ChatColor.GRAY + "Use " + ChatColor.GOLD + "/mark <note>" + ChatColor.GRAY + " to save custom timestamps.");
                    return true;
                } else if (args[0].equalsIgnoreCase("stop")) {
                    if (!activeSessions.containsKey(player.getUniqueId())) {
                        player.sendMessage(ChatColor.RED + "No active session found. Type /rec start to begin.");
                        return true;
                    }
                    stopSession(player.getUniqueId());
                    player.sendMessage(ChatColor.GREEN + "⏹️ [REC STOPPED] Timestamps saved to plugin directory!");
                    return true;
                }
                // Any other first argument falls through to return false, which makes Bukkit show
                // the usage text declared for the command.
                break;

            case "mark":
                RecordingSession session = activeSessions.get(player.getUniqueId());
                if (session == null) {
                    player.sendMessage(ChatColor.RED + "You aren't recording! Start with /rec start");
                    return true;
                }
                // All arguments are joined with spaces, so "/mark boss fight" stores the note
                // "boss fight", and a bare /mark stores a default note.
                String note = args.length > 0 ? String.join(" ", args) : "Manual Bookmark";
                // addMarker reads the clock again, so the time shown in chat and the stored time
                // are taken separately, each truncated to whole seconds.
                String timestamp = session.getFormattedTimestamp();
                String coords = player.getLocation().getBlockX() + ", " + 
                                player.getLocation().getBlockY() + ", " + 
                                player.getLocation().getBlockZ();
                
                session.addMarker("BOOKMARK", note, coords);
                
                player.sendMessage(ChatColor.GOLD + "📌 [Marked @ " + timestamp + "] " + ChatColor.WHITE + note);
                return true;

            case "toggleautorec":
                UUID uuid = player.getUniqueId();
                // Each call flips membership, enabling auto-record if it was off and disabling it
                // if it was on.
                if (autoRecPlayers.contains(uuid)) {
                    autoRecPlayers.remove(uuid);
                    player.sendMessage(ChatColor.YELLOW + "⚙️ [DranoFen] Auto-record on join: " + ChatColor.RED + "DISABLED");
                } else {
                    autoRecPlayers.add(uuid);
                    player.sendMessage(ChatColor.YELLOW + "⚙️ [DranoFen] Auto-record on join: " + ChatColor.GREEN + "ENABLED");
                }
                return true;
        }
        return false;
    }

    // --- Event Listeners ---

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (autoRecPlayers.contains(player.getUniqueId())) {
            // If a session already exists, startSession leaves it alone, so its start time is not
            // reset.
            startSession(player);
            player.sendMessage(ChatColor.RED + "🔴 [Auto-REC] Session started automatically!");
            player.sendMessage(ChatColor.GRAY + "Type " + ChatColor.GOLD + "/toggleautorec" + ChatColor.GRAY + " to disable auto-start.");
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Stopping on quit writes the session files now instead of leaving the session until
        // shutdown.
        if (activeSessions.containsKey(player.getUniqueId())) {
            stopSession(player.getUniqueId());
            getLogger().info("Auto-stopped recording session for " + player.getName() + " on disconnect.");
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        RecordingSession session = activeSessions.get(player.getUniqueId());
        if (session != null) {
            // getDeathMessage can be null, for example when another plugin clears it, so a fixed
            // note is used in that case.
            String deathMsg = event.getDeathMessage() != null ? event.getDeathMessage() : "Player died";
            String coords = player.getLocation().getBlockX() + ", " + player.getLocation().getBlockY() + ", " + player.getLocation().getBlockZ();
            session.addMarker("DEATH", deathMsg, coords);
            player.sendMessage(ChatColor.DARK_RED + "💀 [Auto-Marked Death @ " + session.getFormattedTimestamp() + "]");
        }
    }

    @EventHandler
    public void onTotemPop(EntityResurrectEvent event) {
        // A cancelled resurrect event means the player was not saved, so no clutch marker is
        // added.
        if (!event.isCancelled() && event.getEntity() instanceof Player player) {
            RecordingSession session = activeSessions.get(player.getUniqueId());
            if (session != null) {
                String coords = player.getLocation().getBlockX() + ", " + player.getLocation().getBlockY() + ", " + player.getLocation().getBlockZ();
                session.addMarker("CLUTCH", "Totem Popped!", coords);
                player.sendMessage(ChatColor.YELLOW + "⚡ [Auto-Marked Totem Pop @ " + session.getFormattedTimestamp() + "]");
            }
        }
    }

    @EventHandler
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        Player player = event.getPlayer();
        RecordingSession session = activeSessions.get(player.getUniqueId());
        if (session == null) return;

        // This is the path part of the advancement key, such as "story/mine_stone". Recipe unlocks
        // share the "recipes/" prefix and would otherwise flood the markers.
        String key = event.getAdvancement().getKey().getKey();
        // Filter out recipe unlocks
        if (key.startsWith("recipes/")) return;

        String coords = player.getLocation().getBlockX() + ", " + player.getLocation().getBlockY() + ", " + player.getLocation().getBlockZ();
        session.addMarker("ACHIEVEMENT", "Advancement: " + key, coords);
        player.sendMessage(ChatColor.AQUA + "🏆 [Auto-Marked Advancement @ " + session.getFormattedTimestamp() + "]");
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        RecordingSession session = activeSessions.get(player.getUniqueId());
        if (session != null) {
            // getFrom is the world that was left, while the player's current world is the
            // destination.
            String fromWorld = event.getFrom().getName();
            String toWorld = player.getWorld().getName();
            String coords = player.getLocation().getBlockX() + ", " + player.getLocation().getBlockY() + ", " + player.getLocation().getBlockZ();
            
            session.addMarker("WORLD_CHANGE", "Transitioned: " + fromWorld + " -> " + toWorld, coords);
            player.sendMessage(ChatColor.LIGHT_PURPLE + "🌀 [Auto-Marked World Transition: " + toWorld + "]");
        }
    }

    // --- Session Logic Helpers ---

    private void startSession(Player player) {
        // The guard keeps an existing session, and its markers and start time, when auto-record
        // and /rec start overlap.
        if (!activeSessions.containsKey(player.getUniqueId())) {
            RecordingSession session = new RecordingSession(player.getName());
            activeSessions.put(player.getUniqueId(), session);
        }
    }

    private void stopSession(UUID uuid) {
        // The session is removed before any file is written, so a failed write still ends the
        // session. An unknown UUID returns null and does nothing.
        RecordingSession session = activeSessions.remove(uuid);
        if (session == null) return;

        // Generate output directory per session
        String dateStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        // The folder name has second resolution, so two stops for the same name within one second
        // share a folder, and FileWriter overwrites the earlier files.
        File sessionFolder = new File(getDataFolder(), session.getPlayerName() + "_" + dateStr);
        sessionFolder.mkdirs();

        // 1. Write YouTube Chapters TXT
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(sessionFolder, "YouTube_Chapters.txt")))) {
            // The fixed opening chapter is followed by markers in insertion order, which is
            // chronological because each marker is stamped when it is added.
            writer.println("00:00 - Recording Start");
            for (Marker m : session.getMarkers()) {
                writer.println(m.getFormattedTime() + " - " + m.getType() + ": " + m.getNote());
            }
        } catch (IOException e) {
            getLogger().severe("Failed to write YouTube chapters: " + e.getMessage());
        }

        // 2. Write Editor Markers CSV
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(sessionFolder, "Editor_Markers.csv")))) {
            // Every field is quoted so the commas inside coordinates stay in one column. Double
            // quotes in notes become single quotes so they cannot close a field early.
            writer.println("Timestamp,Type,Note,Coordinates");
            for (Marker m : session.getMarkers()) {
                writer.println(String.format("\"%s\",\"%s\",\"%s\",\"%s\"", 
                    m.getFormattedTime(), m.getType(), m.getNote().replace("\"", "'"), m.getCoords()));
            }
        } catch (IOException e) {
            getLogger().severe("Failed to write CSV markers: " + e.getMessage());
        }
    }

    // --- Internal State Structures ---

    private static class RecordingSession {
        private final String playerName;
        /**
         * This is wall-clock milliseconds at creation, and every timestamp in the session is
         * measured from it.
         */
        private final long startTime;
        /**
         * This list is returned directly by getMarkers and grows through addMarker.
         */
        private final List<Marker> markers = new ArrayList<>();

        public RecordingSession(String playerName) {
            this.playerName = playerName;
            this.startTime = System.currentTimeMillis();
        }

        public String getPlayerName() { return playerName; }
        public List<Marker> getMarkers() { return markers; }

        public String getFormattedTimestamp() {
            // Integer division drops partial seconds. For example, 3,725,400 ms gives 3725 s, then
            // hours 1, minutes 125/60 = 2 and seconds 5, so the result is "01:02:05".
            long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;
            long hours = elapsedSeconds / 3600;
            long minutes = (elapsedSeconds % 3600) / 60;
            long seconds = elapsedSeconds % 60;
            
            // The hours field appears only from one hour on, so 125 s formats as "02:05". Before
            // the first hour, chapter times keep the mm:ss form.
            if (hours > 0) {
                return String.format("%02d:%02d:%02d", hours, minutes, seconds);
            }
            return String.format("%02d:%02d", minutes, seconds);
        }

        public void addMarker(String type, String note, String coords) {
            // The elapsed time is fixed as text when the marker is created, so later output
            // repeats it unchanged.
            markers.add(new Marker(getFormattedTimestamp(), type, note, coords));
        }
    }

    /**
     * This is an immutable record of one event: its elapsed-time text, type label, note and "x, y,
     * z" block coordinates.
     */
    private static class Marker {
        private final String formattedTime;
        private final String type;
        private final String note;
        private final String coords;

        public Marker(String formattedTime, String type, String note, String coords) {
            this.formattedTime = formattedTime;
            this.type = type;
            this.note = note;
            this.coords = coords;
        }

        public String getFormattedTime() { return formattedTime; }
        public String getType() { return type; }
        public String getNote() { return note; }
        public String getCoords() { return coords; }
    }
}
