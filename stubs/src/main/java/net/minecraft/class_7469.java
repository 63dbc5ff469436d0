package net.minecraft;

/** Stand-in of the host (Minecraft's MessageSignatureData, intermediary class_7469): only a type here. */
public final class class_7469 {
}
