package game;

import java.util.Vector;

/**
 * One running script event: the command group scriptId of MapView.scripts, the trigger and
 * condition it was raised with, and where it stands. MapView.runTask executes commands from
 * cursor on; the state-13 loop of MapView.handleKey works on state (0 run, 1 dialog, 2 prompt,
 * 4/5 camera pan, 6 walk, 7 wait for animations, 8 full-screen animation, 9 letterbox, 10 shake
 * wait, 11 key wait, 12 tutorial turn) with args, and targets holds the actors a command queued.
 */
final class Effect {
    int scriptId;
    int trigger;
    int condition;
    int cursor;
    int state;
    int[] args = new int[6];
    Entity owner;
    Vector targets = new Vector();
    boolean waiting;

    Effect(int scriptId, int trigger, int condition, Entity owner) {
        this.scriptId = scriptId;
        this.trigger = trigger;
        this.condition = condition;
        this.owner = owner;
    }

    Effect(int scriptId, int trigger, int condition, Entity owner, boolean waiting) {
        this(scriptId, trigger, condition, owner);
        this.waiting = waiting;
    }

    /**
     * Called once per tick on the last queued effect before the view runs its state. The work of
     * every state is done by the view itself, so nothing is left to do here.
     */
    void tick() {
    }
}
