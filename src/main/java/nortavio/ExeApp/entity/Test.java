/*
 * Immutable pair of an integer id and a name, set in the constructor and read through getters.
 */
package nortavio.ExeApp.entity;

public class Test
{
  private int id;
  private String name;

  public Test(int id, String name){
    this.id = id;
    this.name = name;
  }

  public int getId(){
    return id;
  }

  public String getName(){
    return name;
  }
}
