/*
 * Fills the inherited errors map with five-character SQLSTATE codes and short texts for explain to
 * look up, when the RDBError constructor calls setupErrors; getDupObjCode exposes the one code
 * that names a duplicate object.
 */
package com.ibm.micro.persist.rdb;

public class DB2eError extends RDBError
{
  public DB2eError()
  {
    super();
}

  /**
   * Also the key for the duplicate-object message in setupErrors, so changing the value here moves
   * that entry too.
   */
  public String getDupObjCode(){ return "42710";}
  /**
   * Runs inside the superclass constructor, so it may rely only on the inherited errors map, which
   * is initialised before that constructor body runs. Hashtable.put replaces any earlier value for
   * a key, so a repeated code keeps its last text. Example: explain("42601") returns "SQL Syntax
   * Error", while an unlisted "99999" returns "Unknown: 99999".
   */
  protected void setupErrors()
  {
    errors.put( "01000", "Warning");
    errors.put( "01004", "Value was truncated");
    errors.put( "01550", "The index was not created");
    errors.put( "02000", "No row was found");
    errors.put( "07001", "Wrong no. of parameters");
    errors.put( "07005", "Invalid parameter");
    errors.put( "07006", "Invalid variable");
    errors.put( "08002", "Connection already exists");
    errors.put( "08004", "Connection rejected by data source server");
    errors.put( "22001", "Value requires truncation");
    errors.put( "22003", "Numeric value out of range");
    errors.put( "22011", "Unknown (null BLOB getBytes error?)");
    errors.put( "22012", "Divide by zero");
    errors.put( "23502", "Null value not allowed");
    errors.put( "23505", "Values are not unique");
    errors.put( "23513", "Invalid value");
    errors.put( "23515", "Multiple primary key clauses");
    errors.put( "24000", "Invalid cursor state");
    errors.put( "24501", "Cursor not open");
    errors.put( "24505", "Cursor not positioned");
    errors.put( "34000", "Cursor name invalid");
    errors.put( "42601", "SQL Syntax Error");
    errors.put( "42603", "String constant does not have ending delimiter");
    errors.put( "42610", "Invalid use of parameter marker");
    errors.put( "42611", "Invalid length specification");    
    errors.put( "42614", "A duplicate keyword is invalid");
    errors.put( "42621", "The check constraint is invalid");
    errors.put( "42622", "Name is too long");
    errors.put( "42702", "Ambiguous column name reference");
    errors.put( "42703", "Undefined column name");
    errors.put( "42704", "Undefined object");
    // Keyed through getDupObjCode rather than a literal, so the code and its message cannot drift
    // apart.
    errors.put( getDupObjCode(), "Named object already exists");
    errors.put( "42711", "Duplicated column name");
    errors.put( "42802", "Number of values does not match number of columns");
    errors.put( "42818", "Incompatible data types of operands");
    errors.put( "42820", "Literal value out of range");
    errors.put( "42821", "Incompatible data types");
    errors.put( "42830", "Foreign key does not conform to description of parent key");
    errors.put( "42831", "Nullable columns in primary key");
    errors.put( "42887", "Unsupported feature");
    errors.put( "42902", "Duplicate object table reference");
    errors.put( "42903", "A WHERE or SET clause includes an invalid reference");
    errors.put( "54001", "Statement too long");
    errors.put( "54008", "Key is too long");
    errors.put( "57011", "Out of memory");
    errors.put( "55009", "File is read-only");
    errors.put( "57001", "Table not available");
    errors.put( "57014", "Processing cancelled due to interrupt");
    errors.put( "58004", "Internal system error");
    errors.put( "58005", "Fatal internal system error");

    
    // These keys contain letters, and lookup is an exact, case-sensitive string match, so "hy001"
    // would come back as Unknown.
    errors.put( "HYT00", "Connection timeout expired: Databse may already be in use");
    errors.put( "HY001", "Memory allocation failure");
    errors.put( "HY002", "Invalid column number");
    errors.put( "HY501", "Unexpected memory handling error");
  }
}
