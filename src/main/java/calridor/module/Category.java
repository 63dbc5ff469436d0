/*
 * Fixed set of module categories, each holding its label text in displayName.
 */
package calridor.module;

public enum Category {
    COMBAT("Combat"),
    MOVEMENT("Movement"),
    MISC("Misc"),
    CLIENT("Client"),
    VISUAL("Visual"),
    BLATANT("Blatant");

    public final String displayName;

    Category(String displayName) {
        this.displayName = displayName;
    }
}
