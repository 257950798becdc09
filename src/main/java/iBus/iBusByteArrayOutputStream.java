package iBus;

import java.io.ByteArrayOutputStream;

/** A special subclass of ByteArrayOutputStream that provides us
 * with an inline <code>buf => array, no data copy</code> conversion.
 *
 */
public class iBusByteArrayOutputStream extends ByteArrayOutputStream {
    /** Constructor.
     */
    public iBusByteArrayOutputStream() {
	super();
    }

    /** Constructor.
     * @param size Initial size of stream.
     */
    public iBusByteArrayOutputStream(int size) {
	super(size);
    }

    /** Gets buffer of stream object.
     */
    public byte[] getBuf() { return buf; }
}
