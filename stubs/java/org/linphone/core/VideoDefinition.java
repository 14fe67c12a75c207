/* Stand-in for the Linphone SDK's VideoDefinition: a width and a height. */
package org.linphone.core;

public class VideoDefinition {
    final int width, height;
    VideoDefinition(int w, int h) { width = w; height = h; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
