package net.minecraft;

import java.util.Set;

/** Stand-in of the host (Minecraft's EntityPositionS2CPacket, intermediary class_2777): data holder. */
public record class_2777(int comp_3237, class_10182 comp_3238, Set<class_2709> comp_3239) implements class_2596<class_2547> {
    @Override
    public String toString() { return "class_2777 id=" + comp_3237 + " " + comp_3238 + " relative=" + comp_3239; }
}
