// Stand-in for the Bukkit API: the base of a plug-in, given its server, data folder and commands by the host.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private File dataFolder;
    private Map<String, Command> commands;
    private File configFile;
    private FileConfiguration config;

    public final void init(Server server, File dataFolder, Map<String, Command> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.commands = commands;
        this.configFile = new File(dataFolder, "config.yml");
    }

    public void onEnable() {}
    public void onDisable() {}

    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public Command getCommand(String name) { return commands.get(name); }
    /**
     * A plain Logger, not Bukkit's PluginLogger.
     */
    public Logger getLogger() { return Logger.getLogger(dataFolder.getName()); }

    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            if (in == null) throw new IllegalArgumentException("The plug-in has no config.yml");
            dataFolder.mkdirs();
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        // Unlike Bukkit, the jar's config.yml is not attached as defaults, so keys missing from
        // the file read as absent.
        if (config == null) config = FileConfiguration.load(configFile);
        return config;
    }

    public void saveConfig() {
        getConfig().save(configFile);
    }
}
