package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Function;

/** Stand-in of the host (Minecraft's BlockView, intermediary class_1922): block reads and the block raycast. */
public interface class_1922 {
    /** getBlockState */
    class_2680 method_8320(class_2338 pos);

    /** getFluidState */
    default class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); }

    /** raycast(context): the first block (or handled fluid) on the ray, else a miss at the end */
    default class_3965 method_17742(class_3959 ctx) {
        return method_17744(ctx.method_17750(), ctx.method_17747(), ctx, (c, pos) -> {
            class_2680 state = method_8320(pos);
            class_3965 block = method_17745(c.method_17750(), c.method_17747(), pos, c.method_17748(state, this, pos), state);
            class_3965 fluid = c.fluidHandling.handled(state.method_26227())
                    ? class_259.method_1077().method_1092(c.method_17750(), c.method_17747(), pos) : null;
            if (fluid == null) return block;
            if (block == null) return fluid;
            return c.method_17750().method_1025(block.method_17784()) <= c.method_17750().method_1025(fluid.method_17784()) ? block : fluid;
        }, c -> {
            class_243 d = c.method_17750().method_1020(c.method_17747());
            return class_3965.method_17778(c.method_17747(), class_2350.method_10142(d.field_1352, d.field_1351, d.field_1350),
                    class_2338.method_49638(c.method_17747()));
        });
    }

    /** raycastBlock(start, end, pos, shape, state) */
    default class_3965 method_17745(class_243 start, class_243 end, class_2338 pos, class_265 shape, class_2680 state) {
        return shape.method_1092(start, end, pos);
    }

    /**
     * raycast(start, end, context, blockHitFactory, missFactory): walks the blocks the segment
     * passes through in order; the first non-null factory result is returned, else the miss.
     */
    static <T, C> T method_17744(class_243 start, class_243 end, C context,
                                 BiFunction<C, class_2338, T> blockHitFactory, Function<C, T> missFactory) {
        if (start.equals(end)) return missFactory.apply(context);
        // The game first pulls both endpoints outward by a tiny fraction of the segment before
        // walking; this stub walks the exact segment.
        double[] o = {start.field_1352, start.field_1351, start.field_1350};
        double[] d = {end.field_1352 - o[0], end.field_1351 - o[1], end.field_1350 - o[2]};
        int[] cell = new int[3], step = new int[3];
        double[] tNext = new double[3], tDelta = new double[3];
        for (int a = 0; a < 3; a++) {
            cell[a] = (int) Math.floor(o[a]);
            step[a] = d[a] > 0 ? 1 : d[a] < 0 ? -1 : 0;
            tDelta[a] = step[a] == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d[a]);
            tNext[a] = step[a] == 0 ? Double.MAX_VALUE
                    : (step[a] > 0 ? cell[a] + 1 - o[a] : o[a] - cell[a]) * tDelta[a];
        }
        while (true) {
            T hit = blockHitFactory.apply(context, new class_2338(cell[0], cell[1], cell[2]));
            if (hit != null) return hit;
            int a = tNext[0] < tNext[1] ? (tNext[0] < tNext[2] ? 0 : 2) : (tNext[1] < tNext[2] ? 1 : 2);
            if (tNext[a] > 1.0) return missFactory.apply(context);
            cell[a] += step[a];
            tNext[a] += tDelta[a];
        }
    }
}
