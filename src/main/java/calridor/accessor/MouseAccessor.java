package calridor.accessor;

public interface MouseAccessor {
    double getCursorDeltaX();
    double getCursorDeltaY();
}
