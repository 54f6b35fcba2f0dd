/**
 * One public array of twenty integer keys, split into slot ranges for four classes.
 */
public final class GuardTable {
    // [0..7] GameStage.stateGate0..7, [8..13] MainCanvas.integrityKey8..13, [14..17] DrawUtil.guardKey14..17, [18..19] TileScene.guard18..19
    public static final int[] keys = { 44211, 826, 44239, 9032, 24418, 29156, 23617, 7652, 19705, 10597, 29156, 44239, 31031, 54329, 0x4167, 0xE578, 0xE25B, 0x481C, 55007, 14257 };
}
