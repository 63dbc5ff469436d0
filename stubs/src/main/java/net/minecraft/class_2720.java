package net.minecraft;

/** Stand-in of the host (Minecraft's ResourcePackSendS2CPacket, intermediary class_2720): data holder. */
public class class_2720 implements class_2596<class_2547> {
    /**
     * Only the url is kept; the real packet also has an id, a hash, a required flag and a prompt.
     */
    private final String url;

    public class_2720(String url) {
        this.url = url;
    }

    @Override
    public String toString() { return "class_2720 url=" + url; }
}
