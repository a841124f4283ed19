/*
 * Interface for receivers of separate left and right gain values.
 */
package unnamed;

public interface StereoGainListener 
{
    void setLeftGain(float gain);
    void setRightGain(float gain);
}
