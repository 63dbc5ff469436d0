package net.fabricmc.api;

/** Stand-in of the host (Fabric loader's ClientModInitializer): the client entrypoint. */
public interface ClientModInitializer {
    void onInitializeClient();
}
