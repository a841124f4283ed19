/*
 * Holds one event as passed to sendEvent, with its attributes merged when it is built. The
 * constructor copies the global attributes from SdkState, then adds the caller's attributes only
 * when they contain DoraSDK.attributeKey, which is removed before the merge.
 */
package dora.core;

import com.calldorado.doralytics.sdk.DoraSDK;
import com.calldorado.doralytics.sdk.base.DoraEventValue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import tracking.EventUtils;

import java.util.HashMap;

public final class PendingEvent {

    private static final class AttributesTypeToken extends TypeToken<HashMap<String, String>> {
    }

    public final String name;
    public final String category;
    public final int quantity;
    public final DoraEventValue value;

    public final HashMap attributes = new HashMap();

    public PendingEvent(String name, String category, DoraEventValue value, int quantity, HashMap attributes) {
        this.name = name;
        this.category = category;
        this.quantity = quantity;
        this.value = value;
        SdkState sdkState = SdkState.INSTANCE;
        Gson gson = new Gson();
        // Copy of the shared attributes through a JSON round trip
        HashMap globalAttributes = (HashMap) gson.fromJson(gson.toJson(sdkState.getEventAttributes()), new AttributesTypeToken().getType());
        // Gson turns a null source into the JSON text null and back into null, so absent global
        // attributes are skipped here.
        if (globalAttributes != null && globalAttributes.size() > 0) {
            this.attributes.putAll(globalAttributes);
        }

        // Caller attributes are ignored unless the marker key is present. When they are merged
        // they override the globals: globals {a:1} and caller {key, a:2, b:3} give {a:2, b:3}.
        if (EventUtils.containsAttributeKey(attributes, DoraSDK.attributeKey)) {
            EventUtils.sanitizeAttributes(attributes);
            EventUtils.removeAttributeKey(attributes, DoraSDK.attributeKey);

            if (attributes.size() > 0) {
                this.attributes.putAll(attributes);
            }
        }

    }
}
