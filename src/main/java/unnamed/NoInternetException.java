package unnamed;

import java.io.IOException;

/**
 * This class is used to signify that we are not connected to the internet
 */
public class NoInternetException extends IOException {

    /**
     * The message is fixed and ignores any message given at construction.
     */
    public String getMessage(){
        return "No Internet Connection";
    }
}
