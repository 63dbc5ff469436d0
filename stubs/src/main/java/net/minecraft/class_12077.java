package net.minecraft;

/** Stand-in of the host (Minecraft's WeatherRenderState, intermediary class_12077): data holder. */
public class class_12077 {
}
