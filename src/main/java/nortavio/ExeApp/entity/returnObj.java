/*
 * Carries one call's outcome in two flags, three strings and two ints, which start as false, empty
 * and -1.
 */
package nortavio.ExeApp.entity;

public class returnObj
{
  public boolean rtnBool = false;
  public boolean rtnBool1 = false;
  public String rtnStr = "";
  public String rtnStr1 = "";
  public String rtnStr2 = "";
  public int rtnInt = -1;
  public int rtnInt1 = -1;

  public returnObj (){

  }
}
