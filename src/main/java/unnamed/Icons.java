/*
 * Loads two status icon sheets and two toggle images once, at class initialisation, and cuts each
 * sheet into a 7 by 6 grid of equal cells. getIcon picks a cell from either grid, and
 * getToggleIcon picks one of the preloaded toggle images.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Icons
{
  private static Image[][] statIcons;
  private static Image[][] envStatIcons;
  private static Image expandedIcon;
  private static Image collapsedIcon;

  static
  {
    try
    {
      int i = 0; int j;
      Image localImage1 = Image.createImage("/com/wm/wim/j2me/icon/stat.png");
      Image localImage2 = Image.createImage("/com/wm/wim/j2me/icon/envstat.png");
      expandedIcon = Image.createImage("/com/wm/wim/j2me/icon/expanded.png");
      collapsedIcon = Image.createImage("/com/wm/wim/j2me/icon/collapsed.png");
      // Cell size comes from the first sheet and is reused for the second. For example, a 96 by
      // 112 sheet gives 16 by 16 cells, and integer division drops any leftover pixels.
      int k = localImage1.getWidth() / 6;
      int m = localImage1.getHeight() / 7;
      statIcons = new Image[7][6];
      envStatIcons = new Image[7][6];

      for (j = 0; j <= 6; ++j)
        for (i = 0; i <= 5; ++i)
          statIcons[j][i] = Image.createImage(localImage1, i * k, j * m, k, 
            m, 0);

      for (j = 0; j <= 6; ++j)
        for (i = 0; i <= 5; ++i)
          envStatIcons[j][i] = Image.createImage(localImage2, i * k, j * m, k, 
            m, 0);
    } catch (IOException localIOException) {
      // On a load failure the trace is printed, and any field not yet assigned stays null.
      localIOException.printStackTrace();
    }
  }

  public static Image getIcon(int row, int index)
  {
    return getIcon(row, index, false);
  }

  /**
   * row must be 0 to 6 and index 0 to 5, or the array access throws.
   */
  public static Image getIcon(int row, int index, boolean isEnvelope) {
    return isEnvelope ? envStatIcons[row][index] : 
      statIcons[row][index];
  }

  public static Image getToggleIcon(boolean collapsed) {
    return collapsed ? collapsedIcon : expandedIcon;
  }

  public static Image getSkypeOutIcon()
  {
    Image skypeOutIcon = null;
    // Creates a new Image on every call and returns null if loading fails.
    try {
      skypeOutIcon = Image.createImage("/com/wm/wim/j2me/icon/skypeOut.png");
    }
    catch (IOException localIOException) {
      localIOException.printStackTrace();
    }
    return skypeOutIcon;
  }
}
