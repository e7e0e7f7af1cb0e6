package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An actor on the map: NPC, event trigger (no sprite), monster, item or the player.
 * attrs: [0],[1] tile col,row; [5] item id of an Item; [7] id = script group; [8] facing 0..3;
 * [9] action mode; [11] kind (2 character, 3 item trigger, -1 removed); [14],[15] walk target
 * tile; [16] script value.
 * vars: [0],[1] pixel position; [2] trigger-2 script value; [3] animation tick; [5] current
 * animation (255 on a lying Item); [6] sprite id (-1 none); [9] animation frame.
 */
class Entity {
    MapView view;
    byte[] attrs = new byte[17];
    short[] vars = new short[10];
    /** GameCanvas.tiles[sprite id]: one frame sequence per animation; null = invisible trigger. */
    short[][] sprite;
    /** GameCanvas.characterData[sprite id]; bits 4-9 are the type code. */
    int typeData;
    String talk;
    int talkData;
    /** Frame hold: an animation frame lasts (mode & 15) * speed ticks; speed is also pixels per walk tick. */
    int mode;
    int speed;
    /** Facings of the steps of the current walk (PathFinder.path). */
    byte[] path;
    int pathIndex;
    int pathStep;
    int pathTarget;

    Entity(MapView view, int col, int row) {
        this.view = view;
        attrs[0] = (byte) col;
        attrs[1] = (byte) row;
        vars[6] = -1;
        mode = 2;
        speed = 2;
        pathTarget = -1;
    }

    /**
     * Puts the actor on a tile. A sprite id of -1 leaves it without a picture (an event trigger).
     * Facing and animation are left as they are.
     */
    void place(int col, int row, int spriteId, int id, int kind) {
        attrs[7] = (byte) id;
        attrs[11] = (byte) kind;
        vars[6] = (short) spriteId;
        if (spriteId >= 0) {
            sprite = GameCanvas.tiles[spriteId];
            typeData = GameCanvas.characterData[spriteId];
        } else {
            sprite = null;
            typeData = 0;
        }
        setPosition(col, row, true);
    }

    /**
     * With tile set, x and y are a column and row and the pixel position becomes that tile's
     * centre; otherwise they are pixels and the tile follows from them.
     */
    void setPosition(int x, int y, boolean tile) {
        if (tile) {
            attrs[0] = (byte) x;
            attrs[1] = (byte) y;
            view.tileToPixelInto(x, y, vars);
        } else {
            vars[0] = (short) x;
            vars[1] = (short) y;
            short[] cell = view.pixelToTile(x, y, null, true);
            attrs[0] = (byte) cell[0];
            attrs[1] = (byte) cell[1];
        }
    }

    /** Faces the given way and plays animation n * 4 + facing (4 animations per state). */
    void setState(int facing, int n) {
        attrs[8] = (byte) facing;
        int anim = (n << 2) + facing;
        if (sprite != null && anim >= sprite.length) {
            anim %= sprite.length;
        }
        if (anim != vars[5]) {
            setAnimation(anim);
        }
    }

    /** Plays animation n from its first frame. */
    void setAnimation(int n) {
        vars[5] = (short) n;
        vars[9] = 0;
        vars[3] = 0;
    }

    /** Restarts the animation after sprite has been replaced. */
    void refreshSprite() {
        vars[5] = -1;
        setState(attrs[8], 0);
    }

    int getId() {
        return attrs[7];
    }

    /** Type code of the character data; 40 and above is a Monster. */
    int getKind() {
        return typeData >> 4 & 63;
    }

    /** Re-reads the actor's state byte; 8 or more takes it out of play. */
    void refreshState() {
        if (view.getTileByte(-1, attrs[7], 0, false) >= 8) {
            remove();
        }
    }

    /**
     * Takes the actor out of play. It stays in MapView.sprites (the save counts on the map's
     * sprites keeping their places) but no longer shows, blocks or triggers.
     */
    void remove() {
        sprite = null;
        vars[6] = -1;
        attrs[11] = -1;
        view.entities.removeElement(this);
        view.activeEntities.removeElement(this);
    }

    /** 16x16 box round the position, in the grid pixels findHitTarget uses, against {l,t,r,b}. */
    boolean intersects(short[] box) {
        short[] pos = view.pixelToTile(vars[0], vars[1], null, false);
        return pos[0] - 8 < box[2] && box[0] < pos[0] + 8 && pos[1] - 8 < box[3] && box[1] < pos[1] + 8;
    }

    /** On screen (with room for pictures larger than a tile) and not removed. */
    boolean isVisibleIn(short[] bounds) {
        int x = vars[0] + view.coords[6];
        int y = vars[1] + view.coords[7];
        return attrs[11] >= 0 && x + 48 > bounds[0] && x - 48 < bounds[2] && y + 48 > bounds[1] && y - 48 < bounds[3];
    }

    /** Drawing order: row ascending, then column descending, as paintMap walks the grid. */
    int getDepth(int mode) {
        return (attrs[1] << 8) - attrs[0];
    }

    /** True if the actor's script group has a command for this trigger under its state byte. */
    boolean hasFlag(int type) {
        int condition;
        // A state byte of 8 or more (also what an id outside the map's groups reads) never matches.
        return attrs[11] >= 0 && (condition = view.getTileByte(-1, attrs[7], 0, false)) < 8
                && MapView.containsType(MapView.scripts[attrs[7]], type, condition);
    }

    /**
     * Raises the trigger on the actor's script group if it has a command for it: the event is
     * queued and run at once; one that stops on a waiting command is left to state 13. Returns
     * what runTask returns, true when the script changed the map or ended all scripts.
     */
    boolean checkEvent(int type) {
        // Map entry raises trigger 1 on every actor: one whose state byte has reached 8 since
        // the map was last loaded leaves play here.
        refreshState();
        if (!hasFlag(type)) {
            return false;
        }
        Effect effect = new Effect(attrs[7], type, view.getTileByte(-1, attrs[7], 0, false), this);
        view.eventQueue.addElement(effect);
        if (view.runTask(effect)) {
            return true;
        }
        if (view.eventQueue.contains(effect)) {
            view.getStateValue(0, 13, true);
        }
        return false;
    }

    /**
     * One free-play tick: the animation runs on. Talking is the player's (GameData.handleInput),
     * so no key is taken here.
     */
    boolean handleInput(int key) {
        if (sprite != null) {
            animate();
        }
        return false;
    }

    /**
     * One tick of a scripted walk along path: speed pixels toward the next tile. Once the path
     * is done the actor stands and leaves the effect's targets.
     */
    void apply(Effect effect) {
        if (path == null || pathIndex >= path.length) {
            setState(attrs[8], 0);
            effect.targets.removeElement(this);
            return;
        }
        int dir = path[pathIndex];
        if (pathTarget == -1) {
            pathTarget = dir;
            setState(dir, 1);
        }
        pathStep += speed;
        if (pathStep >= view.flags[11]) {
            setPosition(attrs[0] + MapView.DIRECTIONS[dir][0], attrs[1] + MapView.DIRECTIONS[dir][1], true);
            pathIndex++;
            pathStep = 0;
            pathTarget = -1;
        } else {
            view.tileToPixelInto(attrs[0], attrs[1], vars);
            short[] pos = view.tileToPixel(vars[0], vars[1], pathStep, dir);
            vars[0] = pos[0];
            vars[1] = pos[1];
        }
        animate();
    }

    /** Advances the frame every (mode & 15) * speed ticks, looping the animation. */
    private void animate() {
        int interval;
        if ((interval = (mode & 0xf) * speed) < 2 || vars[3] % interval == 0) {
            vars[9]++;
            if (sprite != null && vars[5] >= 0 && vars[5] < sprite.length && vars[9] >= sprite[vars[5]].length) {
                vars[9] = 0;
            }
        }
        vars[3]++;
        if (vars[3] < 0) {
            vars[3] = 0;
        }
    }

    /** The current animation frame at the position, scrolled with the view. */
    void draw(Graphics g, short[] clip) {
        if (sprite != null && vars[5] >= 0 && vars[5] < sprite.length) {
            view.canvas.drawSpriteFrame(g, sprite[vars[5]], vars[0] + view.coords[6], vars[1] + view.coords[7], vars[9], -1, clip);
        }
    }

    /** Layer drawn over all actors; a plain actor has none. */
    void drawTop(Graphics g, short[] clip) {
    }

    void writeState(DataOutputStream out) throws IOException {
        out.write(attrs);
        for (int i = 0; i < vars.length; i++) {
            out.writeShort(vars[i]);
        }
    }

    void readState(DataInputStream in) throws IOException {
        in.readFully(attrs);
        for (int i = 0; i < vars.length; i++) {
            vars[i] = in.readShort();
        }
        if (vars[6] >= 0) {
            sprite = GameCanvas.tiles[vars[6]];
            typeData = GameCanvas.characterData[vars[6]];
        } else {
            sprite = null;
            typeData = 0;
        }
    }
}
