package com.ibm.micro.storage;

/**
 * A client that a publication is still to be delivered to.
 */
public class PublicationRecipient {

	public String clientID;
	/** True once a delivery has been attempted, so the next one is a duplicate. */
	public boolean dup;
	public int QoS;
	/** The id of the publication. */
	public long pubID;

	public PublicationRecipient(String clientId, boolean dup, int qos, long pubId) {
		this.clientID = clientId;
		this.dup = dup;
		this.QoS = qos;
		this.pubID = pubId;
	}
}
