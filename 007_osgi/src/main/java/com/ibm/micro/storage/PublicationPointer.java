package com.ibm.micro.storage;

/**
 * Stands for a stored publication whose topic and message are left in the
 * store: only its id, flags and recipients are held.
 */
public class PublicationPointer {

	private Publication publication;

	public PublicationPointer(Publication publication) {
		this.publication = publication;
	}

	public long getID() {
		return publication.getID();
	}

	/**
	 * Adds a client that is to receive the publication at the given QoS.
	 */
	public void addRecipient(String clientId, int qos) {
		publication.addRecipient(clientId, qos);
	}

	/**
	 * Marks the delivery to the given recipient as a duplicate.
	 */
	public void setRecipientDup(String clientId) {
		publication.setRecipientDup(clientId);
	}
}
