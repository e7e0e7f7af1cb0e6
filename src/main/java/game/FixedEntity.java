package game;

/**
 * Marker for actors kept out of the depth order: MapView.addEntity appends them after the
 * sorted ones (or drops them while a script runs), paintMap draws them after the grid, and the
 * save does not write those added after the map's own sprites.
 */
class FixedEntity extends Entity {
    FixedEntity(MapView view, int col, int row) {
        super(view, col, row);
    }
}
