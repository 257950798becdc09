/*
 * Membership callbacks for the talker's verbose mode that only print to standard error. State
 * requests return null and store nothing. Each view change lists every member's host name along
 * with its listener and talker roles.
 */
package iBus.util;

import iBus.ChannelMember;
import iBus.Log;
import iBus.Membership;
import iBus.View;
import iBus.iBusURL;

import java.io.Serializable;

/**
 * A TalkerMembership registers for talker group membership notifications. The 
 * use of TalkerMemberships is limited to this package.
 */
class TalkerMembership implements Membership {

    public Serializable getState(iBusURL channel) {
	System.err.println("**** TalkerMembership.getState called");
	return null;
    }

    public void setState(iBusURL channel, Serializable state) {
	System.err.println("**** TalkerMembership.setState called");
    }

    public void viewChange(View newView) {
	System.err.println("**** TalkerMembership.viewChange for channel " +
			   newView.getChannel());
	System.err.println("Members (" + newView.getMembers().length  + "):");
	for (int i = 0; i < newView.getMembers().length; i++) {
	    ChannelMember m = newView.getMembers()[i];
	    System.err.println("****     " + m.getURL().getHostName() +
			       (m.isListener() ? " listener " : " ") +
			       (m.isTalker() ? " talker" : ""));
	}
    }

    static Log log_ = new Log("talker");
}
