package calridor.ui;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Full screen showing why the client is being removed from the server: a title and a reason. */
public class BanScreen extends class_437 {
    private final String title;
    private final String reason;

    public BanScreen(String title, String reason) {
        super(class_2561.method_43470(title));
        this.title = title;
        this.reason = reason == null ? "" : reason;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ctx.method_25294(0, 0, field_22789, field_22790, 0xFF101014);
        int y = field_22790 / 2 - 14;
        ctx.method_25300(field_22793, title, field_22789 / 2, y, 0xFFFF5555);
        ctx.method_25300(field_22793, reason, field_22789 / 2, y + 18, 0xFFCCCCCC);
    }
}
