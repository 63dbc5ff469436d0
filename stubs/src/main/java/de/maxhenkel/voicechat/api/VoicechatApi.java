package de.maxhenkel.voicechat.api;

/** Stand-in of Simple Voice Chat's API, written from the SVClip bridge's calls (calridor.voice.SvClipPlugin): only the members it uses. */
public interface VoicechatApi {
}
