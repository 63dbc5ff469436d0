package net.minecraft;

/** Stand-in of the host (Minecraft's KeyInput, intermediary class_11908): GLFW key code, scancode, modifiers. */
public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
}
