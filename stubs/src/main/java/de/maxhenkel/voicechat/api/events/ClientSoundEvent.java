package de.maxhenkel.voicechat.api.events;

/** Stand-in of Simple Voice Chat's API, written from the SVClip bridge's calls (calridor.voice.SvClipPlugin): only the members it uses. */
public interface ClientSoundEvent extends Event {
    /** The player's own microphone frame: 16-bit mono PCM at 48 kHz. */
    short[] getRawAudio();
}
