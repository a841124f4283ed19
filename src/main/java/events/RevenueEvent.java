/*
 * Request body pairing an amount with a currency code, serialized as value_micros and
 * currency_code; the long is boxed to Long.
 */
package events;

import com.google.gson.annotations.SerializedName;

public final class RevenueEvent {
    @SerializedName("value_micros")
    private final Long value;
    @SerializedName("currency_code")
    private final String currencyCode;

    public RevenueEvent(long value, String currencyCode) {

        this.value = Long.valueOf(value);
        this.currencyCode = currencyCode;
    }
}
