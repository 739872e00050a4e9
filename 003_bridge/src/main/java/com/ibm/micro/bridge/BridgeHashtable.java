package com.ibm.micro.bridge;

import java.util.Hashtable;

/**
 * The checks apply only to add and delete; put and remove inherited from Hashtable still work
 * without them.
 */
public class BridgeHashtable extends Hashtable {

	/**
	 * Add a new key/value pair to the Hashtable. If the key already exists,
	 * throw a BridgeException.
	 *
	 * @param theKey
	 *        The key of the value to be added
	 * @param theValue
	 *        The value to add to the hashtable
	 * @throws com.ibm.micro.bridge.BridgeException
	 *         if the key value already exists
	 */
	public void add(Object theKey, Object theValue)
			throws BridgeException {
		if (super.containsKey(theKey))
		{
			// Duplicate key: error 2216 with the key as insert, and the existing value is left
			// unchanged.
			throw new BridgeException(
			2216,
			new Object[] { theKey });
		}
		else
		{
			this.put(theKey, theValue);
		}

		
	}

	/**
	 * Delete a key from the hashtable
	 *
	 * @param theKey
	 *        The key to delete
	 * @throws BridgeException
	 *         when key does not exist
	 */
	public void delete(Object theKey)
			throws BridgeException {
		if (super.containsKey(theKey)) {
			this.remove(theKey);
		}
		else
		{
		// Missing key: error 2217 with the key as insert.
		throw new BridgeException(
		                         2217,
		                         new Object[] { theKey });

	}
   }

}
