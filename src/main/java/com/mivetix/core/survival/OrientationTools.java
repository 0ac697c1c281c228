package com.mivetix.core.survival;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

/**
 * Provides navigation and compass directions for player orientation.
 * 
 * Tracks player position and calculates distance/angle to targets.
 */
public class OrientationTools {

    private static final Logger log = LoggerFactory.getLogger(OrientationTools.class);

    /**
     * Index i covers yaw 45·i degrees: South at 0, West at 90, North at 180 and East at 270.
     */
    private static final String[] COMPASS_DIRECTIONS = {
        "South", "South-West", "West", "North-West",
        "North", "North-East", "East", "South-East"
    };

    private volatile double playerX;
    private volatile double playerZ;
    private volatile float playerYaw;

    public OrientationTools() {
        this.playerX = 0.0;
        this.playerZ = 0.0;
        this.playerYaw = 0.0f;
    }

    /**
     * Updates player position and facing.
     */
    public void updatePosition(double x, double z, float yaw) {
        this.playerX = x;
        this.playerZ = z;
        this.playerYaw = yaw;
    }

    /**
     * Gets the direction the player is currently facing.
     */
    public String getFacingDirection() {
        // Normalize yaw to 0-360
        float normalizedYaw = ((playerYaw % 360) + 360) % 360;
        
        // Map to octant (45-degree increments)
        int index = (int) Math.round(normalizedYaw / 45.0) % 8;
        // Rounding to the nearest 45° gives each label ±22.5°. The % 8 folds 337.5–360 back to
        // South. For example, yaw -100 normalizes to 260, and 260/45 = 5.78 rounds to 6, which is
        // East.
        return COMPASS_DIRECTIONS[index];
    }

    /**
     * Gets the player's coordinates.
     */
    public double[] getCoordinates() {
        return new double[]{playerX, playerZ};
    }

    /**
     * Calculates distance to a target location.
     */
    public double distanceTo(double targetX, double targetZ) {
        double dx = targetX - playerX;
        double dz = targetZ - playerZ;
        // This is horizontal distance only, since no Y coordinate is tracked.
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Calculates angle from south (0°, +Z) to target location.
     */
    public double angleTo(double targetX, double targetZ) {
        double dx = targetX - playerX;
        double dz = targetZ - playerZ;
        
        // atan2 gives angle from -π to π, convert to 0-360
        double angle = Math.toDegrees(Math.atan2(-dx, dz));
        // atan2(-dx, dz) gives 0 for a target straight toward +Z and 90 toward -X, matching the
        // yaw layout above. For example, dx = -10 and dz = 0 gives 90, which is West.
        return ((angle % 360) + 360) % 360;
    }

    /**
     * Gets direction to target as compass direction.
     */
    public String getDirectionTo(double targetX, double targetZ) {
        double angle = angleTo(targetX, targetZ);
        int index = (int) Math.round(angle / 45.0) % 8;
        return COMPASS_DIRECTIONS[index];
    }

    /**
     * Gets navigation info to a target.
     */
    public NavigationInfo getNavigationInfo(double targetX, double targetZ) {
        double distance = distanceTo(targetX, targetZ);
        double angle = angleTo(targetX, targetZ);
        String direction = getDirectionTo(targetX, targetZ);
        String facing = getFacingDirection();

        // Check if target is behind player
        boolean isBehind = isAngleBehind(angle);
        // Strictly under 10 blocks, measured horizontally.
        boolean isClose = distance < 10;

        return new NavigationInfo(
            distance,
            angle,
            direction,
            facing,
            isBehind,
            isClose,
            playerX,
            playerZ,
            targetX,
            targetZ
        );
    }

    /**
     * Checks if target angle is behind player (more than 90° away from facing).
     */
    private boolean isAngleBehind(double targetAngle) {
        float playerAngle = ((playerYaw % 360) + 360) % 360;
        double diff = Math.abs(targetAngle - playerAngle);
        // Takes the short way round. For example, target 10° and facing 350° give 20, not 340.
        if (diff > 180) diff = 360 - diff;
        // A target exactly 90° off counts as in front.
        return diff > 90;
    }

    /**
     * Formats coordinates as a readable string.
     */
    public String formatCoordinates() {
        return String.format("X: %.1f, Z: %.1f, Facing: %s", playerX, playerZ, getFacingDirection());
    }

    public record NavigationInfo(
        double distance,
        double angleToTarget,
        String directionToTarget,
        String facingDirection,
        boolean isBehindPlayer,
        boolean isClose,
        double playerX,
        double playerZ,
        double targetX,
        double targetZ
    ) {
        public String getSummary() {
            return String.format(
                "Target at %.1f blocks %s (%s), facing %s",
                distance,
                directionToTarget,
                isBehindPlayer ? "behind" : "in front",
                facingDirection
            );
        }
    }
}
