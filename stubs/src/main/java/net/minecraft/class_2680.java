package net.minecraft;

/** Stand-in of the host (Minecraft's BlockState, intermediary class_2680): reads its block's data, no game logic. */
public class class_2680 {
    private final class_2248 block;

    public class_2680(class_2248 block) {
        this.block = block;
    }

    /** getBlock */
    public class_2248 method_26204() { return block; }

    /** isOf(Block) */
    public boolean method_27852(class_2248 b) { return block == b; }

    /** isAir */
    public boolean method_26215() { return block == class_2246.field_10124; }

    /** isReplaceable */
    public boolean method_45474() { return block.replaceable; }

    /** getFluidState */
    public class_3610 method_26227() { return block.fluid; }

    /** whether the block's fluid is the given one */
    public boolean method_26188(class_3611 fluid) { return block.fluid.fluid == fluid; }

    /** getHardness(world, pos) */
    public float method_26214(class_1922 world, class_2338 pos) { return block.hardness; }

    /** calcBlockBreakingDelta(player, world, pos): bare-hand speed 1 on a harvestable block */
    public float method_26165(class_1657 player, class_1922 world, class_2338 pos) {
        // The player is ignored here: speed is fixed at 1 and the divisor at 30. The real method
        // uses the player's mining speed, and 100 for blocks it cannot harvest. Hardness 1.5 gives
        // 1/1.5/30 ≈ 0.022.
        return block.hardness < 0 ? 0.0f : 1.0f / block.hardness / 30.0f;
    }

    /** getCollisionShape(world, pos) */
    public class_265 method_26220(class_1922 world, class_2338 pos) {
        return block.collides ? class_259.method_1077() : class_259.method_1073();
    }

    /** isSolidBlock(world, pos) */
    public boolean method_26212(class_1922 world, class_2338 pos) { return block.collides; }

    /** isFullCube(world, pos) */
    public boolean method_26234(class_1922 world, class_2338 pos) { return block.collides; }

    @Override
    public String toString() { return block.toString(); }
}
