/*
 * Objects that write their state to a data stream and read it back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface Saveable {
    public void write(DataOutputStream stream);

    public void read(DataInputStream stream);
}
