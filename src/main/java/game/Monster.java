package game;

/**
 * An actor whose type code (bits 4-9 of its character data) is 40 or more. The player's attack
 * mode hits these (MapView.findHitTarget); otherwise it behaves as any actor.
 */
class Monster extends Entity {
    Monster(MapView view, int col, int row) {
        super(view, col, row);
    }
}
