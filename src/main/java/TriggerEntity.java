/*
 * Actor that plays its animation and, when active, loads the next level once the player stands
 * inside it and presses the key in mask 262144.
 */
import javax.microedition.lcdui.Graphics;

public final class TriggerEntity extends Actor {

    public boolean active = false;

    public TriggerEntity() {
    }

    public TriggerEntity(boolean active) {
        this.active = active;
    }

    public final boolean canUse() {
        return false;
    }

    public final boolean canBeTargeted() {
        return false;
    }

    public final byte[][] getFrames() {
        return null;
    }

    public final void reset() {
    }

    public final void applyStateAnimation() {
    }

    public final void render(Graphics graphics, int offsetX, int offsetY) {
        // Type category 12 is hidden while currentState is 8 or 9.
        if (12 == GameState.typeCategories[params[0]] && (GameState.currentState == 8 || GameState.currentState == 9))
        
            return;

        Drawable drawable;

        if ((drawable = getDrawable()) == null) return;
        
        drawable.draw(graphics, params[7], animFrames[0], offsetX, offsetY, hasFlag(1));

        // Animation stops advancing while flag 8 or 4 is set.
        if (!hasFlag(8) && !hasFlag(4))
            advanceAnimation();
    }

    public final boolean update() {
        preUpdate();

        if (active && MathUtil.containsPoint(GameState.player.params[8], GameState.player.params[9], getBounds())
                && KeyInput.isPressedMask(262144)) {

            // Start point is the centre of tile column 2, row 14; 16-pixel tiles give 40, 232.
            short startX = (short) (2 * GameState.tileMap.tileWidth + (GameState.tileMap.tileWidth >> 1));
            short startY = (short) (14 * GameState.tileMap.tileHeight + (GameState.tileMap.tileHeight >> 1));
            GameState.loadLevel(GameState.levelIndex + 1, startX, startY, 1, false);
        }

        return false;
    }

    public final void onHit(short damage) {
    }

    public final void onEnter() {
    }
}
