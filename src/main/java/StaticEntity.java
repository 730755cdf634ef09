/**
 * Actor with no frames, use, targeting or reset work; each update only runs preUpdate and returns
 * false.
 */
public final class StaticEntity extends Actor {

    public final void reset() {
    }

    public final void applyStateAnimation() {
    }

    public final byte[][] getFrames() {
        return null;
    }

    public final boolean canBeTargeted() {
        return false;
    }

    public final boolean update() {
        preUpdate();
        return false;
    }

    public final boolean canUse() {
        return false;
    }
}
