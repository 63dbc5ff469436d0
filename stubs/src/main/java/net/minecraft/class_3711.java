package net.minecraft;

/** Stand-in of the host (Minecraft's workstation block, intermediary class_3711): a block type the mod only tests with instanceof. */
public class class_3711 extends class_2248 {
}
