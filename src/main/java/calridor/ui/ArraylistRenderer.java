package calridor.ui;

/**
 * Created and held by {@code CalridorClient}. The module list itself is drawn by the
 * {@code ArrayListMod} module, so this holds no state of its own.
 */
public class ArraylistRenderer {
}
