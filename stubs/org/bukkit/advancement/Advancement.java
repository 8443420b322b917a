// Stand-in for the Bukkit API.
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

/**
 * Bukkit's Advancement is an interface; this class holds only the key.
 */
public class Advancement {
    private final NamespacedKey key;

    public Advancement(NamespacedKey key) {
        this.key = key;
    }

    public NamespacedKey getKey() { return key; }
}
