package iBus;

import java.io.Serializable;

/** A member of a channel, as a view holds it: its URL and whether
 * it listens, talks, or both.
 * @see View
 */
public class ChannelMember implements Serializable {

    static final long serialVersionUID = -2616209924519628135L;

    public ChannelMember(iBusURL url, boolean isListener, boolean isTalker) {
	url_ = url;
	isListener_ = isListener;
	isTalker_ = isTalker;
    }

    public iBusURL getURL() {
	return url_;
    }

    public boolean isListener() {
	return isListener_;
    }

    public boolean isTalker() {
	return isTalker_;
    }

    private iBusURL url_;
    private boolean isListener_;
    private boolean isTalker_;
}
