package com.ibm.micro.mqisdp.persist;

import java.util.Vector;

import com.ibm.micro.mqisdp.queue.QueuedPubrel;
import com.ibm.micro.storage.Publication;

/**
 * The broker's store of MQTT protocol state: the maps between MQTT message ids
 * and broker publication ids, client wills and queued PUBRELs.
 */
public interface WMQTTPersistence {

	/**
	 * Maps an incoming MQTT message id of a client to a publication id.
	 */
	public boolean addInMapping(String clientID, int msgID, long pubID);

	/**
	 * Removes an incoming mapping.
	 * @return the publication id it held, or -1
	 */
	public long removeInMapping(String clientID, int msgID);

	/**
	 * @return the publication id of an incoming mapping, or -1
	 */
	public long getInMapping(String clientID, int msgID);

	/**
	 * Removes every incoming mapping of a client.
	 */
	public boolean removeInMappings(String clientID);

	/**
	 * Maps a publication id to the outgoing MQTT message id used for a client.
	 */
	public boolean addOutMapping(String clientID, int msgID, long pubID);

	/**
	 * Removes an outgoing mapping.
	 * @return the publication id it held, or -1
	 */
	public long removeOutMapping(String clientID, int msgID);

	/**
	 * @return the MQTT message id of an outgoing mapping, or -1
	 */
	public int getOutMappingMsgId(String clientID, long pubID);

	/**
	 * @return the publication id of an outgoing mapping, or -1
	 */
	public long getOutMappingPubId(String clientID, int msgID);

	/**
	 * @return the outgoing MQTT message ids (Integer) of a client, or null if none
	 */
	public Vector getOutMappingMsgIds(String clientID);

	/**
	 * Removes every outgoing mapping of a client.
	 */
	public boolean removeOutMappings(String clientID);

	/**
	 * Stores the will of a client, replacing any earlier one.
	 */
	public boolean MQIsdpPutWill(String clientID, String willTopic, byte[] willMsg, int willQoS, boolean willRet);

	/**
	 * Returns and removes the will of a client.
	 * @return the will as a publication, or null if the client has none
	 */
	public Publication MQIsdpRemoveWill(String clientID);

	/**
	 * Stores a queued PUBREL.
	 */
	public boolean MQIsdpPutQueued(QueuedPubrel item);

	/**
	 * Removes a queued PUBREL.
	 */
	public boolean MQIsdpRemoveQueued(QueuedPubrel item);

	/**
	 * @return the QueuedPubrels of a client
	 */
	public Vector MQIsdpGetQueued(String clientID);

	/**
	 * Removes every queued PUBREL of a client.
	 */
	public void MQIsdpRemoveQueued(String clientID);

	/**
	 * Marks a queued PUBREL as a duplicate.
	 */
	public void MQIsdpSetQueuedDup(QueuedPubrel item);

	/**
	 * Removes every mapping, will and queued PUBREL, keeping publications and subscriptions.
	 */
	public void clearWmqttPersistence();
}
