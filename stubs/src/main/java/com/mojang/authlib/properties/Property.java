package com.mojang.authlib.properties;

/** Stand-in of the host (Mojang authlib's Property): name, value, signature. */
public record Property(String name, String value, String signature) {
}
