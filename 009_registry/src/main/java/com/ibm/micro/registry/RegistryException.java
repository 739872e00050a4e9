/*
 * Checked exception carrying a message; only this package can construct it.
 */
package com.ibm.micro.registry;

public class RegistryException extends Exception {
    RegistryException(String error) {
        super(error);
    }
}
