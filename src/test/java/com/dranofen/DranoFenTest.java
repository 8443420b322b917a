package com.dranofen;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Loads DranoFen through plugin.yml in the stand-in server and plays typed lines
class DranoFenTest {
    /**
     * JUnit gives each test its own empty folder, so every test starts with no config and no
     * sessions; only the restart test builds a second server over the same folder.
     */
    @TempDir Path plugins;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Kept so restore can put the real stream back after each test.
     */
    private final PrintStream stdout = System.out;
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Autoflush is on, so every println lands in printed before play reads it.
        System.setOut(new PrintStream(printed, true, UTF_8));
        server = new Server(plugins.toFile());
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
    }

    private String play(String... lines) {
        // Clearing first leaves only the output of these lines in the result.
        printed.reset();
        for (String line : lines) server.run(line);
        return printed.toString(UTF_8);
    }

    private List<String> written(String file) throws IOException {
        try (Stream<Path> folders = Files.list(plugins.resolve("DranoFen"))) {
            // Each test that reads files records a single session, so the first directory found is
            // that session; if there is none, orElseThrow fails the test.
            Path session = folders.filter(Files::isDirectory).findFirst().orElseThrow();
            return Files.readAllLines(session.resolve(file));
        }
    }

    /**
     * Other lines may be printed too, so this checks containment, and the whole output serves as
     * the failure message.
     */
    private static void assertPrinted(String expected, String printed) { assertTrue(printed.contains(expected), printed); }

    @Test
    void enableWritesDefaultConfigAndRegistersEachCommand() throws IOException {
        // The config exists straight after enable, before any line is played.
        assertEquals(List.of("auto-rec-players: []"), Files.readAllLines(plugins.resolve("DranoFen/config.yml")));
        // /mark before any /rec start gets the not-recording reply, and the toggle reports ENABLED
        // because the default list of auto-record players is empty.
        String said = play("Steve join", "Steve /rec", "Steve /mark", "Steve /toggleautorec");
        assertPrinted("[Steve] Usage: /rec <start|stop>", said);
        assertPrinted("[Steve] You aren't recording! Start with /rec start", said);
        assertPrinted("[Steve] ⚙️ [DranoFen] Auto-record on join: ENABLED", said);
    }

    @Test
    void recordMarkAndStopWritesChaptersAndCsv() throws IOException {
        // The stub floors coordinates, so 10.5 becomes block 10 and the CSV shows "10, 70, -5".
        // The lines run back to back, so every mark is at 00:00.
        play("Steve join", "Steve tp 10.5 70 -5", "Steve /rec start", "Steve /mark Big \"fight\" here", "Steve /mark", "Steve /rec stop");
        assertEquals(List.of("00:00 - Recording Start", "00:00 - BOOKMARK: Big \"fight\" here", "00:00 - BOOKMARK: Manual Bookmark"),
                written("YouTube_Chapters.txt"));
        // Double quotes in a note become single quotes in the CSV, and a bare /mark gets the note
        // "Manual Bookmark".
        assertEquals(List.of("Timestamp,Type,Note,Coordinates", "\"00:00\",\"BOOKMARK\",\"Big 'fight' here\",\"10, 70, -5\"",
                "\"00:00\",\"BOOKMARK\",\"Manual Bookmark\",\"10, 70, -5\""), written("Editor_Markers.csv"));
    }

    @Test
    void automaticMarkersWhileRecordingAreWrittenOnQuit() throws IOException {
        Player steve = server.join("Steve");
        play("Steve tp 1 2 3", "Steve /rec start", "Steve death fell off a cliff", "Steve death", "Steve totem");
        // This totem event is cancelled, and only one CLUTCH chapter is expected, so a cancelled
        // resurrection adds no marker.
        server.getPluginManager().callEvent(new EntityResurrectEvent(steve, true));
        // The recipes advancement is expected to leave no chapter, while the story one does. The
        // files are written on quit.
        play("Steve advancement recipes/misc/stick", "Steve advancement story/mine_stone", "Steve world world_nether", "Steve quit");
        assertEquals(List.of("00:00 - Recording Start", "00:00 - DEATH: fell off a cliff", "00:00 - DEATH: Player died",
                "00:00 - CLUTCH: Totem Popped!", "00:00 - ACHIEVEMENT: Advancement: story/mine_stone",
                "00:00 - WORLD_CHANGE: Transitioned: world -> world_nether"), written("YouTube_Chapters.txt"));
        // skip(1) passes over the header. The world change keeps the block coordinates, so every
        // marker row shows 1, 2, 3.
        assertTrue(written("Editor_Markers.csv").stream().skip(1).allMatch(line -> line.endsWith(",\"1, 2, 3\"")));
    }

    @Test
    void autoRecToggleSurvivesRestartAndStartsSessionOnJoin() throws Exception {
        // stop calls onDisable, and a new Server over the same folder then reads the saved config,
        // as a restart would.
        play("Steve join", "Steve /toggleautorec", "stop");
        server = new Server(plugins.toFile());
        assertPrinted("[Steve] 🔴 [Auto-REC] Session started automatically!", play("Steve join"));
    }

    @Test
    void shutdownWritesOpenSessions() throws IOException {
        // The session is still open at stop, so onDisable must write it.
        play("Steve join", "Steve /rec start", "Steve /mark late", "stop");
        assertEquals(List.of("00:00 - Recording Start", "00:00 - BOOKMARK: late"), written("YouTube_Chapters.txt"));
    }

    @Test
    void refusals() {
        // A line that starts with "/" is sent from the console sender, which gets the players-only
        // refusal.
        assertPrinted("[Console] Only in-game players can run DranoFen commands.", play("/rec start"));
        String said = play("Steve join", "Steve /rec stop", "Steve /rec foo", "Steve /rec start", "Steve /rec start");
        assertPrinted("[Steve] No active session found. Type /rec start to begin.", said);
        assertPrinted("[Steve] /rec <start|stop>", said);
        assertPrinted("[Steve] You already have an active recording session!", said);
    }
}
