// Stand-in for the Minecraft server: loads the plug-in through plugin.yml and plays the lines typed on standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.advancement.Advancement;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * In Bukkit, Server is an interface that the server software implements; this stub is a concrete
 * class that loads and enables the plug-in itself.
 */
public class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final CommandSender console = message -> System.out.println("[Console] " + message.replaceAll("\u00A7.", ""));
    private final JavaPlugin plugin;

    // Reads plugin.yml, creates its main class with plugins/<name>/ and its commands, and enables it
    @SuppressWarnings("unchecked")
    public Server(File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        // Only the name and usage of each declared command are read; the aliases, description and
        // permission that Bukkit also registers from plugin.yml are ignored.
        declared.forEach((name, values) -> commands.put(name, new Command(name, (String) values.get("usage"))));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, (String) description.get("name")), commands);
        // Bukkit calls onLoad before onEnable; this stub has no load step.
        plugin.onEnable();
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public Player join(String name) {
        UUID offlineId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(name, offlineId, new Location(new World("world"), 0, 64, 0));
        players.put(name, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    // line is "/name args...", as typed in chat or at the console
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.substring(1).trim().split(" +");
        Command command = commands.get(words[0]);
        if (command == null) sender.sendMessage("Unknown command.");
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // Plays one typed line (see the README); returns false once the server has stopped
    public boolean run(String line) {
        String[] words = line.trim().split(" +", 3);
        Player player = players.get(words[0]);
        String rest = words.length > 2 ? words[2] : "";
        if (words[0].equals("stop")) {
            plugin.onDisable();
            return false;
        } else if (words[0].startsWith("/")) {
            dispatch(console, line.trim());
        } else if (words.length > 1 && words[1].equals("join")) {
            join(words[0]);
        } else if (player == null || words.length < 2) {
            System.out.println("Unknown line: " + line);
        } else if (words[1].startsWith("/")) {
            dispatch(player, words[1] + " " + rest);
        } else {
            act(player, words[1], rest);
        }
        return true;
    }

    private void act(Player player, String action, String rest) {
        Location at = player.getLocation();
        switch (action) {
            case "quit" -> {
                pluginManager.callEvent(new PlayerQuitEvent(player));
                players.remove(player.getName());
            }
            case "tp" -> {
                String[] xyz = rest.split(" +");
                player.teleport(new Location(at.getWorld(), Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2])));
            }
            case "death" -> pluginManager.callEvent(new PlayerDeathEvent(player, rest.isEmpty() ? null : rest));
            case "totem" -> pluginManager.callEvent(new EntityResurrectEvent(player, false));
            case "advancement" -> pluginManager.callEvent(new PlayerAdvancementDoneEvent(player, new Advancement(new NamespacedKey(rest))));
            case "world" -> {
                player.teleport(new Location(new World(rest), at.getBlockX(), at.getBlockY(), at.getBlockZ()));
                pluginManager.callEvent(new PlayerChangedWorldEvent(player, at.getWorld()));
            }
            default -> System.out.println("Unknown action: " + action);
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            if (!line.isBlank() && !server.run(line)) return;
        }
        server.plugin.onDisable();
    }
}
