package calridor.accessor;

import net.minecraft.class_10185;
import net.minecraft.class_241;

public interface InputAccessor {
    class_241 getMovementVector();

    void setMovementVector(class_241 v);

    class_10185 getPlayerInput();
}
