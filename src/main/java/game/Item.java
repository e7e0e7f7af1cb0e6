package game;

import javax.microedition.lcdui.Graphics;

/**
 * Loot lying on the map, kept in MapView.activeEntities. vars[5] == 255 marks it for the
 * player's pick-up test and attrs[5] is the item id; it shows the item's icon. pickable is
 * cleared when the bag was full, and the item is offered again once the player has stepped off.
 */
class Item extends Entity {
    boolean pickable = true;

    Item(MapView view, int col, int row) {
        super(view, col, row);
        vars[5] = 255;
    }

    boolean intersects(short[] box) {
        if (!pickable) {
            pickable = !super.intersects(box);
            return false;
        }
        return super.intersects(box);
    }

    void draw(Graphics g, short[] clip) {
        if (sprite != null) {
            view.canvas.drawSpriteVecClipped(g, view.canvas.sheet, vars[0] + view.coords[6], vars[1] + view.coords[7], 16, view.player.itemAttr(attrs[5], 2, null) - 1, clip);
        }
    }
}
