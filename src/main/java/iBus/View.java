package iBus;

/** A view is an object representing an iBus channel membership. Membership
 * is specified for each channel individually,
 * thus we need to specify the channel in which the membership is meant.
 * Has rank, includes set of payload messages.
 *
 * <p>A "listener" is a member of a channel that receives views, but
 * is not a full static member of the channel. A "talker" is a full
 * member of the channel.
 *
 */
public class View extends Event {
    static final long serialVersionUID = -4120283233514434666L;

    /** Default constructor, used for serialization.
     */
    public View() { }

    /** Creates a view for the given channel.
     *
     * @param stack The stack that created the view.
     * @param myRank Rank of this process in the view list.
     * @param members List of members in the view. Not copied, use cautiously.
     * @param vid View ID.
     * @param channel The channel this view belongs to.
     */
    public View(Stack stack, int myRank, ChannelMember[] members,
		int vid, iBusURL channel) {
	super(stack, stack.getStackURL());
	myRank_ = myRank;
	members_ = members;
	vid_  = vid;
	channel_ = channel;
    }

    /** Gets the rank of this process in this view.
     */
    public int getMyRank() { return myRank_; }

    /** Gets the number of members in this view.
     */
    public int getNumMembers() { return members_.length; }

    /** Gets a member specified with the URL <i>member</i>.
     * Returns null if no such member exists.
     * If successful, a ChannelMember for the address of member is returned.
     */
    public synchronized ChannelMember getMember(iBusURL member) {
	for (int i = 0; i < members_.length; i++) {
	    if (members_[i].getURL().equals(member)) {
		return members_[i];
	    }
	}
	return null;
    }

    /** Gets a member specified with rank <b>index</b>.
     * If successful, a ChannelMember for the address
     * is returned.
     */
    public synchronized ChannelMember getMember(int index) {
	return members_[index];
    }

    /** Gets the complete member list in the order it comes in the
     * view message. Address for a rank r is returned in the array
     * element r.
     */
    public ChannelMember[] getMembers() {
	return members_;
    }

    /** Checks whether this view contains the specified member.
     */
    public synchronized boolean containsMember(iBusURL member) {
	for (int i = 0; i < members_.length; i++) {
	    if (members_[i].getURL().equals(member)) {
		return true;
	    }
	}
	return false;
    }

    /** Checks whether this view contains the specified listener.
     */
    public synchronized boolean containsListener(iBusURL listener) {
	for (int i = 0; i < members_.length; i++) {
	    if (members_[i].isListener() &&
		members_[i].getURL().equals(listener)) {
		return true;
	    }
	}
	return false;
    }

    /** Checks the number of listeners in this view.
     */
    public synchronized int numListeners() {
	int count = 0;

	for (int i = 0; i < members_.length; i++) {
	   if (members_[i].isListener()) {
	       count ++;
	   }
	}
	return count;
    }

    /** Checks whether this view contains the specified talker.
     */
    public synchronized boolean containsTalker(iBusURL talker) {
	for (int i = 0; i < members_.length; i++) {
	    if (members_[i].isTalker() &&
		members_[i].getURL().equals(talker)) {
		return true;
	    }
	}
	return false;
    }

    /** Checks the number of talkers in this view.
     */
    public synchronized int numTalkers() {
	int count = 0;
	for (int i = 0; i < members_.length; i++) {
	   if (members_[i].isTalker()) {
	       count ++;
	   }
	}
	return count;
    }

    /** Gets identifier of view.
     */
    public synchronized int getViewID() { return vid_; }

    /** Gets the channel of this view.
     */
    public iBusURL getChannel() { return channel_; }

    /** Returns the view event id.
     */
    public int id() { return 8; }

    /** Rank of the process that created the view.
     */
    private int myRank_ = -1;

    /** Array of ChannelMember objects in this view.
     */
    private ChannelMember[] members_ = new ChannelMember[0];

    /** View ID.
     */
    private int vid_ = -1;

    /** The channel this view belongs to.
     */
    private iBusURL channel_;
}
