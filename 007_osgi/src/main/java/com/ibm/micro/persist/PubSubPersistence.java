package com.ibm.micro.persist;

import java.util.Vector;

import com.ibm.micro.BrokerProperties;
import com.ibm.micro.eventlog.ComponentLog;
import com.ibm.micro.storage.Publication;
import com.ibm.micro.storage.Subscription;
import com.ibm.micro.trace.core.Trace;

/**
 * The broker's store of publications and subscriptions. The RDB persistence
 * bundle registers its implementation as an OSGi service under this name.
 * Publications are identified by the broker's 64-bit publication id.
 */
public interface PubSubPersistence {

	/**
	 * Opens the store with the broker's settings, log and trace.
	 */
	public void initialise(BrokerProperties brokerProperties, ComponentLog log, Trace trace) throws Exception;

	/**
	 * Brings the store up to date with its medium.
	 */
	public void refresh() throws Exception;

	/**
	 * Closes the store, keeping what it holds.
	 */
	public void shutdown() throws Exception;

	/**
	 * @return the level of persistence the store supports
	 */
	public byte getLevelOfPersistence();

	/**
	 * @return the name of the store
	 */
	public String getName();

	/**
	 * Runs a statement on the store (for debugging).
	 * @return the result, or an error, as text
	 */
	public byte[] execute(String query);

	/**
	 * @return the content of the store as text (for debugging)
	 */
	public byte[] dump();

	/**
	 * @return the publications not yet enabled, as text (for debugging)
	 */
	public byte[] dumpDisabledPubs();

	/**
	 * Stores a publication with its recipients.
	 * @return true if it has been stored
	 */
	public boolean putPub(Publication pub);

	/**
	 * Marks a stored publication as enabled (ready for delivery).
	 */
	public boolean enablePub(long pubID);

	/**
	 * Adds a recipient to a stored publication.
	 */
	public boolean addPubRecipient(long pubID, String clientID, int QoS);

	/**
	 * Removes a recipient from a stored publication.
	 */
	public boolean removePubRecipient(long pubID, String clientID);

	/**
	 * Removes a client from every publication it is a recipient of.
	 * @return the ids (Long) of those publications, or null on error
	 */
	public Vector removePubRecipient(String clientID);

	/**
	 * Marks the delivery of a publication to a recipient as a duplicate.
	 */
	public boolean setPubDup(long pubID, String clientID);

	/**
	 * @return the publication with the given id, with its recipients, or null
	 */
	public Publication getPub(long pubID);

	/**
	 * @return pointers (PublicationPointer) to every stored publication
	 */
	public Vector getPub();

	/**
	 * @return the PublicationRecipients of the given client
	 */
	public Vector getPub(String clientID);

	/**
	 * Removes a publication with its recipients.
	 */
	public boolean removePub(long pubID);

	/**
	 * Clears the retain flag of a publication.
	 */
	public boolean removePubRetain(long pubID);

	/**
	 * Stores a subscription, replacing one of the same client and topic.
	 */
	public boolean putSub(Subscription sub);

	/**
	 * @return every stored Subscription
	 */
	public Vector getSub();

	/**
	 * Removes the subscription of a client to a topic.
	 */
	public boolean removeSub(String clientID, String topic);

	/**
	 * Removes every subscription of a client.
	 */
	public boolean removeSub(String clientID);
}
