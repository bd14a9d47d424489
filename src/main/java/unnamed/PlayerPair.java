/*
 * Holds an owner and a player; AndroidPlayer passes itself for both.
 */
package unnamed;

public final class PlayerPair implements PlayerCallback {

    final BasePlayer player;
    private BasePlayer owner;

    PlayerPair(BasePlayer owner, BasePlayer player) {
        this.player = player;
        this.owner = owner;
    }
}
