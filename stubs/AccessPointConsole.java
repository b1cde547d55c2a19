// Stand-in for the access points, which are devices: reads frames from standard input and prints what the server sends them.
import de.eq3.cbcs.server.core.HMIPServer;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts the server in its own Vertx and sends each line of standard input, a JSON body with
 * <code>accesspoint.id</code>, <code>frame.data</code>, <code>rssi</code>, <code>timestamp</code>
 * and <code>backbone</code>, to <code>rf.in.hmip</code>. Prints every message on
 * <code>rf.out.hmip</code> (and replies to it, as the link does once the frame is sent),
 * <code>out.hmip.backbone.route.management</code> and <code>hmip.channel.status</code>.
 */
public class AccessPointConsole {

    public static void main(final String[] args) throws Exception {
        Vertx vertx = Vertx.vertx();
        EventBus eventBus = vertx.eventBus();
        for (String address : new String[] { "rf.out.hmip", "out.hmip.backbone.route.management", "hmip.channel.status" }) {
            eventBus.consumer(address, message -> {
                System.out.println(address + " " + message.body());
                message.reply(null);
            });
        }
        HMIPServer.start(vertx, args.length > 0 ? args[0] : "accesspoints.json").toCompletionStage().toCompletableFuture().get();
        System.out.println("Server started; enter one frame (JSON) per line");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                if (!line.isBlank()) {
                    eventBus.send("rf.in.hmip", new JsonObject(line));
                }
            } catch (RuntimeException e) {
                System.out.println("Not a JSON object: " + e.getMessage());
            }
        }
        // Give the server a moment to send what the last frames ask for.
        Thread.sleep(1000);
        vertx.close();
    }
}
