// Stand-in for the Bukkit API: a player; what it receives is printed as [name] text, colours removed.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements LivingEntity, CommandSender {
    private final String name;
    private final UUID uniqueId;
    private Location location;

    public Player(String name, UUID uniqueId, Location location) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public Location getLocation() { return location; }
    public World getWorld() { return location.getWorld(); }
    /**
     * Bukkit's teleport returns a boolean and fires a teleport event; this one only replaces the
     * location.
     */
    public void teleport(Location location) { this.location = location; }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message.replaceAll("\u00A7.", ""));
    }
}
