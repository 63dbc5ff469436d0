/*
 * Runs the Cosmetics module against a CloudServer that knows the players Tester and Alex, with the
 * game booted as Tester. The test uploads Alex's picks straight over HTTP and joins Alex as a
 * Peer. It then pumps the client until CosmeticsSync holds Alex's profile, and again until the
 * cloud returns Tester's own upload. The server runs once for the class and stops after all tests.
 */
package calridor.cosmetics;

import static calridor.Clicks.pump;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import calridor.CalridorClient;
import calridor.cloud.CloudFixture;
import calridor.cloud.CloudFixture.Peer;
import calridor.cloud.CloudManager;
import calridor.module.Module;
import standin.Start;
import standin.cloud.CloudServer;

/** The Cosmetics module's tick syncs our picks up and other players' down, against the stand-in cloud. */
class CosmeticsSyncTest {
    @TempDir
    static Path dir;
    static CloudServer server;
    /**
     * One shared client for the HTTP calls the test makes on Alex's behalf.
     */
    static final OkHttpClient HTTP = new OkHttpClient();

    @BeforeAll
    static void boot() throws Exception {
        server = CloudFixture.start(dir, dir, "Tester", "Alex");
        Start.boot(dir.resolve("game").toFile(), "Tester");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void ourPicksGoUpAndAlexsComeBack() throws Exception {
        Module cos = CalridorClient.getInstance().getModuleManager().getModule("Cosmetics");
        cos.getSetting("wingModel").value = 4; // angel wings
        // Interval 1 and zero jitter keep the sync period short and fixed, so the pumps below
        // don't wait on a random delay.
        cos.getSetting("scanInterval").value = 1;
        cos.getSetting("scanJitter").value = 0;
        cos.setEnabled(true);
        // Alex, on another client, uploads bat wings and joins the relay
        String alexJson = "{\"name\":\"Alex\",\"cape\":\"\",\"capeName\":\"\",\"animated\":false,"
                + "\"cosmeticsJson\":\"{\\\"wings\\\":{\\\"mode\\\":1,\\\"model\\\":\\\"bat_wings\\\"}}\"}";
        // cosmeticsJson is a JSON string inside the JSON body, hence the doubled escaping; its
        // model, bat_wings, is what must come back for Alex.
        try (Response r = HTTP.newCall(new Request.Builder().url(CloudManager.ENDPOINT + "/api/cosmetics/upload")
                .post(RequestBody.create(alexJson, MediaType.get("application/json"))).build()).execute()) {
            assertEquals(200, r.code());
        }
        Peer alex = new Peer("Alex");
        // Alex's UUID comes from the player the client sees in its world, matched by name, because
        // getProfile is looked up by UUID.
        var alexId = Start.client.field_1687.method_18456().stream()
                .filter(p -> p.method_5477().getString().equals("Alex")).findFirst().orElseThrow().method_5667();
        pump("Alex's cosmetics", () -> CosmeticsSync.getInstance().getProfile(alexId) != null);
        assertEquals("bat_wings", CosmeticsSync.getInstance().getProfile(alexId).modelId);
        // A one-slot array lets the lambda pass the fetched object out, since a lambda cannot
        // assign a local variable.
        JsonObject[] ours = {null};
        pump("our upload", () -> {
            try { return (ours[0] = CloudManager.fetchCosmeticsByName("Tester")) != null; }
            catch (java.io.IOException e) { throw new AssertionError(e); }
        });
        // Wing model 4, set above, must have been uploaded as angel_wings.
        assertTrue(ours[0].get("cosmeticsJson").getAsString().contains("\"model\":\"angel_wings\""), ours[0].toString());
        alex.close();
    }
}
