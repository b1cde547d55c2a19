package de.eq3.cbcs.server.core.vertx.dto;

import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.json.JsonObject;

/**
 * A frame that an access point received, as sent on <code>rf.in.hmip</code>.
 */
public class IncomingFrameDTO {

    private String accessPointId;

    private byte[] frameData;

    private Integer rssi;

    private Long timeStamp;

    private boolean backbone;

    public void init(final JsonObject json) {
        accessPointId = json.getString("accesspoint.id");
        frameData = ByteArrayUtils.getByteArray(json.getString("frame.data"));
        rssi = json.getInteger("rssi");
        timeStamp = json.getLong("timestamp");
        backbone = json.getBoolean("backbone", false);
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public byte[] getFrameData() {
        return frameData;
    }

    /**
     * @return the RSSI as the adapter reports it, e.g. 65
     */
    public Integer getRssi() {
        return rssi;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    /**
     * @return true when the frame came from the backbone, not the adapter
     */
    public boolean isBackbone() {
        return backbone;
    }
}
