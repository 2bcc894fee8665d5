// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only what Zenbeto calls, written from its callers.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Any entity: a network id, a position, a yaw/pitch (degrees; yaw 0 faces +Z, 90 faces -X; pitch > 0 looks down). */
public class Entity {
    private final EntityType type;
    private final int id;
    private double x, y, z;
    private float yRot, xRot;
    private Component customName;
    private boolean customNameVisible, invisible, removed, crouching;
    private Entity vehicle;
    private final Set<String> tags = new HashSet<>();
    protected float width, height;

    public Entity(EntityType type, int id) {
        this.type = type;
        this.id = id;
        width = type.width;
        height = type.height;
    }

    public int getId() {
        return id;
    }

    public EntityType getType() {
        return type;
    }

    public UUID getUUID() {
        // Built from the network id, so two entities with equal ids share a UUID; the game gives
        // each entity a random UUID.
        return new UUID(0, id);
    }

    /** The name a scoreboard keys this entity by. */
    public String getScoreboardName() {
        return getUUID().toString();
    }

    public Set<String> entityTags() {
        return tags;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRot(float yaw, float pitch) {
        // The angles are kept as given, while the game's setRot takes each one modulo 360.
        yRot = yaw;
        xRot = pitch;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /** Where the entity is drawn between two ticks; the stand-in does not interpolate. */
    public Vec3 getPosition(float partialTick) {
        return position();
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(Math.floorDiv((int) Math.floor(x), 16), Math.floorDiv((int) Math.floor(z), 16));
    }

    public float getEyeHeight() {
        return height * 0.85f;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    /** The unit vector the entity looks along. */
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored and the current rotation is used, where the game blends the old
        // and new rotation.
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** Turns the entity to look at a point. */
    public void lookAt(Vec3 target) {
        Vec3 eye = getEyePosition();
        double dx = target.x - eye.x, dy = target.y - eye.y, dz = target.z - eye.z;
        setRot((float) Math.toDegrees(Math.atan2(-dx, dz)),
                (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    public AABB getBoundingBox() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public double distanceToSqr(Vec3 p) {
        return distanceToSqr(p.x, p.y, p.z);
    }

    public Component getName() {
        return customName != null ? customName : Component.literal(type.name);
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        customNameVisible = visible;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isCrouching() {
        return crouching;
    }

    public void setCrouching(boolean crouching) {
        this.crouching = crouching;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Host side: the level sets this when the entity leaves it. */
    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }

    /** Mounts {@code vehicle}; null gets off. */
    public void startRiding(Entity vehicle) {
        // Only the rider's field is set: the vehicle gets no passenger entry and no checks run.
        // Null gets off here, where the game uses stopRiding.
        this.vehicle = vehicle;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + "['" + getName().getString() + "' " + x + ", " + y + ", " + z + "]";
    }
}
