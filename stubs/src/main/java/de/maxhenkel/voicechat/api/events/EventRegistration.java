package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

/** Stand-in of Simple Voice Chat's API, written from the SVClip bridge's calls (calridor.voice.SvClipPlugin): only the members it uses. */
public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}
