/*
 * Contract for a paintable, frame-settable object that can start and stop.
 */
import javax.microedition.lcdui.Graphics;

public interface Renderable
{
  void paint(Graphics g);
  void setFrame(int frame);

  void start();
  void stop();
  boolean isActive();
}
