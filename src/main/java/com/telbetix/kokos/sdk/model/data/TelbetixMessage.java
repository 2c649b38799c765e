package com.telbetix.kokos.sdk.model.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.List;

/**
 * With the TelbetixMessage structure you can send a generic message to the
 * panel.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelbetixMessage {

    private String id;

    /**
     * Send a gravity value to panel:
     * <ul>
     * <li><b>INFO</b>: when server communicates a generic information, no action required.</li>
     * <li><b>ERROR</b>: when server communicates a message to inform there is an error.</li>
     * <li><b>WARNING</b>: when server communicates a message to inform a possible situation of mis-using to who using.</li>
     * <li><b>UNAUTHORIZED</b>: when server communicates a message to inform a specific unauthorized status.</li>
     * </ul>
     * 
     * @see TelbetixMessage.TelbetixMessageGravity
     */
    private TelbetixMessageGravity gravity;

    /**
     * Send a message value to panel as a string information.
     */
    private String message;

    /**
     * Send mode value to panel:
     * <ul>
     * <li><b>TN</b>: when message should be shown as a notification.</li>
     * <li><b>PM</b>: when message should be shown as a popup: a dialog box appears on the screen to show information
     * to the user.</li>
     * <li><b>PN</b>: when message should open a popup, waiting for a confirmation to close it: a dialog box appears on the screen to show information
     * to the user, waiting for a confirmation to close it.</li>
     * <li><b>HH</b>: when message should be put on help controller.</li>
     * <li><b>IN</b>: when message should be shown as a notification.</li>
     * </ul>
     * 
     * @see TelbetixMessage.TelbetixMessageMode
     */
    private TelbetixMessageMode mode;

    /**
     * Represents the TelbetixMessage state:
     * <ul>
     * <li><b>COMPLETED</b>: when message produced by server is completed.</li>
     * <li><b>PAUSED</b>: when message produced by server is paused.</li>
     * <li><b>ERROR</b>: when message produced by server is not correctly generated, for example because of some errors.</li>
     * <li><b>ON_LOADING</b>: when message produced by server is onloading.</li>
     * </ul>
     * 
     * @see TelbetixMessage.TelbetixMessageState
     */
    private TelbetixMessageState state;

    /**
     * If message needs custom button, use buttons property. If not set, default buttons will be shown.
     */
    private List<TelbetixDataNode> buttons;
    
    /**
     * A plain string sent alongside message. It is unrelated to the value held by
     * TelbetixMessageState.
     */
    private String value;

    /**
     * No JsonValue here, so gravity is written as the constant name, for example "WARNING".
     */
    public enum TelbetixMessageGravity {

        // Generic information messages, no action required
        INFO, // information message, no action required
        // Error message
        ERROR, // error message
        // Warning message specific for panel
        WARNING, // warning message
        // Message for unauthorized content
        UNAUTHORIZED; // unatuhorized content

        /**
         * The match is exact and case-sensitive on the constant name. Null, unknown or lower-case
         * input falls back to INFO, so "error" gives INFO.
         */
        public static TelbetixMessageGravity fromString(String gravity) {
            return Arrays.stream(TelbetixMessageGravity.values()).filter(v -> v.toString().equals(gravity)).findAny()
                    .orElse(INFO);
        }
    }

    /**
     * Mode to be shown:
     * <ul>
     * <li><b>TN</b>: Toast notification.</li>
     * <li><b>PM</b>: Popup with message.</li>
     * <li><b>PN</b>: Popup with confirmation needed to close it.</li>
     * <li><b>HH</b>: On Help controller.</li>
     * <li><b>IN</b>: Toast notification with system tray info.</li>
     * </ul>
     *
     */
    public enum TelbetixMessageMode {

        // Toast notification
        TN, // Toast notification
        // Popup with message
        PM, // Popup with message
        // Popup with confirmation needed to close it
        PN, // Popup with confirmation
        // Message to be used by help controller
        HH, // Message
        // Toast notification: Show system tray
        IN; // Toast notification with system tray info

        /**
         * The match is exact and case-sensitive, like gravity, but the fallback is PM. So "tn" or
         * null gives a popup, not a toast.
         */
        public static TelbetixMessageMode fromString(String mode) {
            return Arrays.stream(TelbetixMessageMode.values()).filter(v -> v.toString().equals(mode)).findAny()
                    .orElse(PM);
        }
    }

    /**
     * Unlike the other two enums, state is written through its display value, so ON_LOADING
     * becomes "OnLoading".
     */
    public enum TelbetixMessageState {
        COMPLETED("Completed"),
        PAUSED("Paused"),
        ERROR("Error"),
        ON_LOADING("OnLoading");

        private final String value;

        TelbetixMessageState(final String type) {
            this.value = type;
        }

        @JsonValue
        public String getValue() {
            return value;
        }

        /**
         * Matches the display value ignoring case, so "onloading" gives ON_LOADING. "ON_LOADING"
         * does not match because of the underscore and falls back to COMPLETED, as do null and
         * unknown input.
         */
        public static TelbetixMessageState fromString(String state) {
            return Arrays.stream(TelbetixMessageState.values()).filter(v -> v.getValue().equalsIgnoreCase(state)).findAny()
                    .orElse(COMPLETED);
        }

    }

    /**
     * Returns message gravity.
     *
     * @return TelbetixMessageGravity enum
     * @see TelbetixMessage.TelbetixMessageGravity
     */
    public TelbetixMessageGravity getGravity() {
        return this.gravity;
    }

    public void setGravity(TelbetixMessageGravity gravity) {
        this.gravity = gravity;
    }

    /**
     * Returns message string.
     *
     * @return message string
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Set message to send to panel.
     *
     * @param message string value
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns message mode.
     *
     * @return message mode
     * @see TelbetixMessage.TelbetixMessageMode
     */
    public TelbetixMessageMode getMode() {
        return this.mode;
    }

    public void setMode(TelbetixMessageMode mode) {
        this.mode = mode;
    }

    public List<TelbetixDataNode> getButtons() {
        return this.buttons;
    }

    public void setButtons(List<TelbetixDataNode> buttons) {
        this.buttons = buttons;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public TelbetixMessageState getState() {
        return this.state;
    }

    public void setState(TelbetixMessageState state) {
        this.state = state;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
