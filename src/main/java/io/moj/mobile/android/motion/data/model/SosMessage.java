/*
 * Holds the SOS message settings: a default text, an optional custom text, and a flag that enables
 * the custom text. The getId/setId pair satisfies MojioObject.
 */
package io.moj.mobile.android.motion.data.model;

import io.moj.java.sdk.model.MojioObject;

public class SosMessage implements MojioObject {

    /**
     * This class never applies this id value itself; a caller has to pass it to setId.
     */
    public static final String SINGLETON_ID = "SINGLETON_ID";

    private String Id;
    private String DefaultMessage;
    private String CustomMessage;
    /**
     * A primitive boolean, so it is false until set, unlike nullable wrapper fields.
     */
    private boolean EnableCustomMessage;

    @Override
    public String getId() {
        return this.Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getDefaultMessage() {
        return DefaultMessage;
    }

    public void setDefaultMessage(String defaultMessage) {
        DefaultMessage = defaultMessage;
    }

    public String getCustomMessage() {
        return CustomMessage;
    }

    public void setCustomMessage(String customMessage) {
        CustomMessage = customMessage;
    }

    public boolean isEnableCustomMessage() {
        return EnableCustomMessage;
    }

    public void setEnableCustomMessage(boolean enableCustomMessage) {
        EnableCustomMessage = enableCustomMessage;
    }
}
