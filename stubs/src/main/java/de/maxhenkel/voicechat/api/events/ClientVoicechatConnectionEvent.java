package de.maxhenkel.voicechat.api.events;

/** Stand-in of Simple Voice Chat's API, written from the SVClip bridge's calls (calridor.voice.SvClipPlugin): only the members it uses. */
public interface ClientVoicechatConnectionEvent extends Event {
    boolean isConnected();
}
