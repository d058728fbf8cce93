/**
 * One row of an enemy's attack data, as getSpawnData gives it: the bullet type, the damage it
 * deals and its speed.
 */
public class AttackPattern {
    public byte type;
    public byte attackPower;
    public int speed;

    public AttackPattern(byte type, byte attackPower, byte speed) {
        this.type = type;
        this.attackPower = attackPower;
        // Scaled by 100 like the unit data in Enemy.loadStats, so speed is in hundredths of a
        // pixel per update.
        this.speed = speed * 100;
    }
}
