package net.minecraft;

/** Stand-in of the host (Minecraft's SoundInstance, intermediary class_1113): what a sound manager plays. */
public interface class_1113 {
    /**
     * In Minecraft these methods are abstract; this stub gives them defaults of null, false, zero
     * or one.
     */
    default class_2960 method_4775() { return null; }
    default class_1146 method_4783(class_1144 manager) { return null; }
    default class_1111 method_4776() { return null; }
    default class_3419 method_4774() { return null; }
    default boolean method_4786() { return false; }
    default boolean method_4787() { return false; }
    default int method_4780() { return 0; }
    default float method_4781() { return 1f; }
    default float method_4782() { return 1f; }
    default double method_4784() { return 0; }
    default double method_4779() { return 0; }
    default double method_4778() { return 0; }
    default class_1114 method_4777() { return class_1114.field_5478; }

    enum class_1114 { field_5478, field_5476 }
}
