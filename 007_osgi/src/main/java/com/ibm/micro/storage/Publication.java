package com.ibm.micro.storage;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A publication held by the broker: its origin, topic, message, QoS and flags,
 * the broker's 64-bit id and the clients it is still to be delivered to.
 */
public class Publication {

	public String topic;
	public byte[] msg;
	public int QoS;
	public boolean retain;
	/** False while the publication is stored but not yet released for delivery. */
	public boolean enabled;

	private String clientID;
	private long id;
	private Vector recipients = new Vector();

	/**
	 * @param clientId the client that published it
	 */
	public Publication(String clientId, String topic, byte[] msg, int qos, boolean retain) {
		this.clientID = clientId;
		this.topic = topic;
		this.msg = msg;
		this.QoS = qos;
		this.retain = retain;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	/**
	 * @return the client that published it
	 */
	public String getClientID() {
		return clientID;
	}

	/**
	 * @return the PublicationRecipients still to receive it
	 */
	public Enumeration getRecipients() {
		return recipients.elements();
	}

	/**
	 * Adds a client that is to receive the publication at the given QoS.
	 */
	public void addRecipient(String clientId, int qos) {
		recipients.addElement(new PublicationRecipient(clientId, false, qos, id));
	}

	/**
	 * Marks the delivery to the given recipient as a duplicate.
	 */
	public void setRecipientDup(String clientId) {
		for (Enumeration e = recipients.elements(); e.hasMoreElements();) {
			PublicationRecipient pr = (PublicationRecipient) e.nextElement();
			if (pr.clientID.equals(clientId)) {
				pr.dup = true;
			}
		}
	}
}
