package net.minecraft;

/** Stand-in of the host (Minecraft's Style, intermediary class_2583): holds the hover and click events. */
public final class class_2583 {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583(null, null);

    private final class_2568 hoverEvent;
    private final class_2558 clickEvent;

    private class_2583(class_2568 hoverEvent, class_2558 clickEvent) {
        this.hoverEvent = hoverEvent;
        this.clickEvent = clickEvent;
    }

    /** withHoverEvent */
    public class_2583 method_10949(class_2568 hoverEvent) { return new class_2583(hoverEvent, clickEvent); }

    /** withClickEvent */
    public class_2583 method_10958(class_2558 clickEvent) { return new class_2583(hoverEvent, clickEvent); }
}
