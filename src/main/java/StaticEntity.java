public final class StaticEntity extends Actor {

    public final void reset() {
    }

    public final void tick() {
    }

    public final byte[][] getFrames() {
        return null;
    }

    public final boolean isDone() {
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
