/*
 * Maps error codes to descriptions: the constructor calls the overridable setupErrors to fill
 * errors, and explain returns "Unknown: " plus the code on a miss.
 */
package com.ibm.micro.persist.rdb;

import java.util.Hashtable;

public class RDBError
{
  protected Hashtable errors = new Hashtable();

  public String getDupObjCode(){ return null;}
  public RDBError()
  {
    setupErrors();
  }

  public String explain(String err)
  {
    String desc;
    desc = (String)(errors.get(err));
    if (desc == null)
      desc = new String("Unknown: " + err);
    return desc;
  }
  protected void setupErrors(){}
}
