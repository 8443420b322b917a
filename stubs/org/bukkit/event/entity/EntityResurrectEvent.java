// Stand-in for the Bukkit API: a totem is about to save an entity, unless the event is cancelled.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class EntityResurrectEvent {
    private final LivingEntity entity;
    private final boolean cancelled;

    public EntityResurrectEvent(LivingEntity entity, boolean cancelled) {
        this.entity = entity;
        this.cancelled = cancelled;
    }

    public LivingEntity getEntity() { return entity; }
    public boolean isCancelled() { return cancelled; }
}
