/*
 * Serializable enum of four request states, from not requested through in transit to success or
 * failure.
 */
package unnamed;

import java.io.Serializable;

public enum RequestStatus implements Serializable {
    NOT_REQUESTED, IN_TRANSIT, SUCCESS, FAILED
}
