/*
 * Holds four public strings; the constructor sets three and leaves extra null.
 */
package unnamed;

public final class Tuple
{

  public String label;

  public String value;

  public String extra;

  public String detail;

  public Tuple(String label, String value, String detail)
  {
    this.label = label;
    this.value = value;
    this.detail = detail;
  }

}
