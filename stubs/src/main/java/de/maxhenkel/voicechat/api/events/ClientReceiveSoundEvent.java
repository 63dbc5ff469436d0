package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

/** Stand-in of Simple Voice Chat's API, written from the SVClip bridge's calls (calridor.voice.SvClipPlugin): only the members it uses. */
public interface ClientReceiveSoundEvent extends Event {
    /** The sender's id. */
    UUID getId();

    /** One decoded frame: 16-bit mono PCM at 48 kHz. */
    short[] getRawAudio();

    /** A player heard by proximity. */
    interface EntitySound extends ClientReceiveSoundEvent {
    }

    /** A player heard without position, e.g. in a group. */
    interface StaticSound extends ClientReceiveSoundEvent {
    }
}
