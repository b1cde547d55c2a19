package de.eq3.cbcs.server.core;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.routing.ShareableRouteManager;
import de.eq3.cbcs.server.core.vertx.IncomingHMIPFrameHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * Starts the server: loads the access points from the persistent data file into the shared maps,
 * and only then deploys the frame handler, which waits for <code>persistent.data.loaded</code>.
 */
public class HMIPServer {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPServer.class);

    /**
     * @param persistentDataFile a JSON array of access points with <code>accesspoint.id</code>,
     *            <code>accesspoint.address</code> (hex), <code>adapter.radio</code> and
     *            <code>adapter.wired</code>
     * @return the deployment id of the frame handler
     */
    public static Future<String> start(final Vertx vertx, final String persistentDataFile) {
        return vertx.fileSystem().readFile(persistentDataFile).compose(content -> {
            LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
            LocalMap<String, ShareableRouteManager> routeManagerMap = vertx.sharedData()
                    .getLocalMap("devicemanagement.hmip.accesspoints.route.management");

            for (Object entry : new JsonArray(content)) {
                JsonObject accessPoint = (JsonObject) entry;
                String id = accessPoint.getString("accesspoint.id");
                accessPointMap.put(id, new ShareableHMIPAccessPoint(id, ByteArrayUtils.getByteArray(accessPoint.getString("accesspoint.address"))));
                routeManagerMap.put(id, new ShareableRouteManager(accessPoint.getBoolean("adapter.radio", false),
                        accessPoint.getBoolean("adapter.wired", false)));
            }
            if (logger.isDebugEnabled()) {
                logger.debug("{} access points loaded from {}", accessPointMap.size(), persistentDataFile);
            }
            return vertx.deployVerticle(new IncomingHMIPFrameHandler());
        });
    }

    /**
     * Starts the server on a new Vertx with the file given as first argument, or
     * <code>accesspoints.json</code>.
     */
    public static void main(final String[] args) {
        Vertx vertx = Vertx.vertx();
        start(vertx, args.length > 0 ? args[0] : "accesspoints.json").onFailure(cause -> {
            logger.error("The server could not be started", cause);
            vertx.close();
        });
    }
}
