public final class ObjectRegistry {
    // 2 pickups, 3 player, 4 player shots, 5 enemies, 6 enemy shots, 7 traps, 8 markers, 9 effects
    public static Sprite2[][] lists;

    public ObjectRegistry() {
        lists = new Sprite2[10][0];
    }

    public static final void add(final int group, final Sprite2 sprite) {
        final int length = lists[group].length;
        lists[group] = Sprite2.resize(lists[group], length, 1);
        lists[group][length] = sprite;
    }

    public static final void removeAt(final int group, final int index) {
        lists[group] = Sprite2.resize(lists[group], index, -1);
    }

    public final void remove(final int group, final Sprite2 sprite) {
        for (int i = lists[group].length - 1; i >= 0; --i) {
            if (lists[group][i] == sprite) {
                removeAt(group, i);
                return;
            }
        }
    }

    // box 1 is the body, box 2 the attack box, placed around each sprite's position
    public static final boolean overlaps(final Sprite2 a, final int boxA, final Sprite2 b, final int boxB) {
        final int ax = a.posX + a.getMinX(boxA);
        final int ay = a.posY + a.getMinY(boxA);
        final int bx = b.posX + b.getMinX(boxB);
        final int by = b.posY + b.getMinY(boxB);
        return ax < bx + b.getWidth(boxB) && bx < ax + a.getWidth(boxA) && ay < by + b.getHeight(boxB) && by < ay + a.getHeight(boxA);
    }

    // Indexes of the sprites in list that the target's box touches; immediate stops at the first one.
    public static final byte[] findOverlaps(final Sprite2 target, final int targetBox, final Sprite2[] list, final int otherBox, final boolean immediate) {
        byte[] hits = new byte[0];
        for (int i = 0; i < list.length; ++i) {
            if (overlaps(target, targetBox, list[i], otherBox)) {
                hits = DrawUtil.insertBytes(hits, hits.length, 1);
                hits[hits.length - 1] = (byte) i;
                if (immediate) {
                    break;
                }
            }
        }
        return hits;
    }
}
