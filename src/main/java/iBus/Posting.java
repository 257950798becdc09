package iBus;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Object used to hold a growable array of serializable elements
    that can be sent over an iBus.
    <BR> Actual packaging is left to specific stacks.
 */
public class Posting implements Serializable {

    static final long serialVersionUID = -3395493587529752467L;
    
    public Posting() {
	maximum_=0;
	length_=0;
	incFactor_=2;
    }
    
    public Posting(int maximum) {
	maximum_=maximum;
	length_=0;
	incFactor_=1;
	elements_=new Serializable[maximum];
    }

    /** store object in array */
    public void setObject(int index,Serializable object)
	throws ArrayIndexOutOfBoundsException {
	if (index>=length_)
	    throw new ArrayIndexOutOfBoundsException("index >= Length");
	else if (index<0)
	    throw new ArrayIndexOutOfBoundsException("index < 0");
	else
	    elements_[index]=object;
    }

    /** retrieve object from array */
    public Serializable getObject(int index)
	throws ArrayIndexOutOfBoundsException {
	if (index>=length_)
	    throw new ArrayIndexOutOfBoundsException("index >= Length");
	else if (index<0)
	    throw new ArrayIndexOutOfBoundsException("index < 0");
	else
	    return elements_[index];
    }

    /** Change the size of the array. Run "setIncrementFactor()" to change
	the rate of growth when allocating new arrays. Shrinking the length
	does not free memory. */
    public void setLength(int length)
    throws ArrayIndexOutOfBoundsException {
	if (length<0) {
	    throw new ArrayIndexOutOfBoundsException("length < 0");
	} else if (length>maximum_) {
	    // need to allocate new arrays
	    int newMaximum = (int)(incFactor_*length);
	    Serializable[] newElems = new Serializable[newMaximum];
	    if (length_>0)
		System.arraycopy(elements_,0,newElems,0,length_);
	    elements_=newElems;
	    maximum_=newMaximum;
	}
	length_=length;	
    }

    /** Get array length */
    public int getLength() {
	return length_;
    }

    /** Set the array resizing growth factor.
	A factor of 2 means we double the array size */
    public void setIncrementFactor(float incFactor)
    throws ArrayIndexOutOfBoundsException {
	if (incFactor<1)
	    throw new ArrayIndexOutOfBoundsException("length < 1");
	else
	    incFactor_=incFactor;
    }

    /** Get the array resizing growth factor.
	A factor of 2 means we double the array size */
    public float getIncrementFactor() {
	return incFactor_;
    }

    public iBusURL getSender(){
    	return senderURL_;
        }

    public void setSender(iBusURL url){
        senderURL_=url;
    	}
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(maximum_);
        out.writeInt(length_);
        for (int i = 0; i < length_; i++)
            out.writeObject(elements_[i]);
    }

    private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException {
        maximum_=in.readInt();
        length_ =in.readInt();
        // incFactor_ is transient, restore the default growth factor
        incFactor_=2;
        elements_=new Serializable[maximum_];
        for(int i = 0; i < length_; i++)
            elements_[i] = (Serializable)in.readObject();
    }

    private transient iBusURL senderURL_;
    private int maximum_;
    private int length_;

    /** Growth factor used when the array must be enlarged */
    private transient float incFactor_;
    /** The actual array of objects in the posting */
    private Serializable[] elements_;
}
