package com.ibm.micro.bridge.plugin.transform;

import com.ibm.micro.bridge.plugin.transform.mbaf.MbafBaseTransformation;
import com.ibm.micro.bridge.plugin.transform.mbaf.MbafTransformationFactory;

/**
 * The factory for an instance of the <code>TagReadTransformation</code>
 * class in the Premises Bridge product, which transforms decoded RFID tag
 * read maps into the unified message format.
 * 
 */
public class TagReadTransformationFactory
    extends MbafTransformationFactory {

  /**
   * The copyright statement.
   */
  private static final String COPYRIGHT =
      "(C) COPYRIGHT Acme Systems Inc., 2003, 2004."
      + " All Rights Reserved * Licensed Materials - Property of Acme"
      + " US Government Users Restricted Rights - Use, duplication or"
      + " disclosure restricted by GSA ADP Schedule Contract with Acme"
      + ".";

  /* (non-Javadoc)
   * @see com.ibm.micro.bridge.plugin.transform.mbaf.MbafTransformationFactory#getName()
   */
  public String getName() {
    // The fully qualified class name of the transformation this factory builds, so moving or
    // renaming that class changes it.
    return TagReadTransformation.class.getName();
  }

  /* (non-Javadoc)
   * @see com.ibm.micro.bridge.plugin.transform.mbaf.MbafTransformationFactory#getMbafTransformation()
   */
  public MbafBaseTransformation getMbafTransformation() {
    // Returns a new instance on every call, because each transformation holds its own
    // configuration and per-tag state in fields.
    return new TagReadTransformation();
  }

}
