/*
 * Builds the XML user-agent description sent by the client from static identity fields. The
 * version numbers are first overwritten from the MIDlet-Version property, when the application
 * descriptor has one.
 */
package unnamed;

public final class UserAgent
{
  public static String productName = "J2ME_2";
  public static String clientType = "client";
  public static String platform = "J2ME";
  public static String skypeProductName = "J2ME_SKYPE";
  public static int verMajor = 2;
  public static int verMinor = 0;
  public static int verBuild = 65;

  public static String verRevision = null;

  public static String brand = "ExampleBrand";

  /**
   * "2.1.7" sets major 2, minor 1 and build 7. "3.4" sets only major and minor. "5" has no dot and
   * changes nothing. In "2.1." nothing follows the last dot, so build keeps its value. A
   * non-numeric part throws NumberFormatException.
   */
  public static String buildUserAgent() {
    String version = BaseForm.getMidlet().getAppProperty("MIDlet-Version");
    if (version != null)
    {
      int l;
      if ((l = version.indexOf(".")) != -1) {
        verMajor = Integer.parseInt(version.substring(0, l));
        int l2 = l + 1;
        if ((l = version.indexOf(".", l2)) != -1)
        {
          verMinor = Integer.parseInt(version.substring(l2, l));

          l2 = l + 1;
          if (l2 < version.length()) {
            verBuild = Integer.parseInt(version.substring(l2));
          }

        }
        else
        {
          verMinor = Integer.parseInt(version.substring(l2));
        }

      }

    }

    StringBuffer sb = new StringBuffer();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    sb.append("<user-agent xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"BillingUserAgent.xsd\">");
    sb.append("<client product-name=\"" + productName + "\"");
    // A null or empty brand leaves the attribute out.
    if ((brand != null) && (!brand.equals(""))) {
      sb.append(" brand=\"" + brand + "\"");
    }
    sb.append(" type=\"" + clientType + "\" platform=\"" + platform + "\"");
    String vermaj = Integer.toString(verMajor);
    String vermin = Integer.toString(verMinor);
    sb.append(" ver-major=\"" + vermaj + "\" ver-minor=\"" + vermin + "\"");
    // A build of 0 is still written, and only negative values omit it.
    if (verBuild > -1)
      sb.append(" ver-build=\"" + Integer.toString(verBuild) + "\"");
    if (verRevision != null) {
      sb.append(" ver-revision=\"" + verRevision + "\"");
    }
    sb.append("/></user-agent>");
    return sb.toString();
  }
}
