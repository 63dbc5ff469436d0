package calridor.module.misc;

import calridor.CalridorClient;
import calridor.module.Category;

/**
 * Turning it on tears the client down: every module is switched off and the client's systems are
 * stopped until the game restarts.
 */
public class SelfDestruct extends calridor.module.Module {

    public SelfDestruct() {
        super("SelfDestruct", "Disables every module and shuts the client down until restart", Category.MISC);
    }

    @Override
    public void onEnable() {
        CalridorClient.getInstance().selfDestruct();
    }
}
