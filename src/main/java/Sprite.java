import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Sprite 
{

  public Image image = null;
  public int drawX;
  public int drawY;
  private int[] frameOffsets = null;  //where on image to start clipped image
  public byte[] frameWidths = null;
  public byte[] frameHeights = null;
  public byte[] offsetX = null;
  public byte[] offsetY = null;
  public byte[] frameLink = null;  //index of the frame whose image data this frame reuses, its own index if none
  public byte[] frameData  = null;
  public int currentFrame;
  public int frameCount;
  public short maxFrameWidth = 0;
  public short maxFrameHeight = 0;
  public short originX;
  public short originY;
  
  private static int[] offsets = new int[]{0, 8192, 16384, 24576, 270, 8462, 16654, 24846};

  /**
   * Reads a version byte, a header and then six per-frame byte tables from the .spa resource, and
   * computes where each frame starts within the horizontal strip held in the .png image. The
   * notdummy flag is not read here.
   */
  public Sprite(String inFile, boolean notdummy)
  {
      InputStream in = null;
      try
      {
          image = Image.createImage(inFile + ".png");
          Thread.sleep(60);
          
          in = getClass().getResourceAsStream(inFile + ".spa");
          
          if (in.read() != 'A')  //unsupported file version
          {
             // Returning here skips the rest, so the frame arrays stay null and frameCount stays
             // zero; the finally block still closes the stream.
             return;   
          }
          
          int buffer = 0;
          
          // The first four header bytes after the version are discarded; the fifth is the frame
          // count, so at most 255 frames.
          buffer = in.read();
          buffer = in.read();
          buffer = in.read();
          buffer = in.read();
          buffer = in.read();
          frameCount = buffer;
          buffer = in.read();
          originX = (short)buffer;
          buffer = in.read();
          originY = (short)buffer;
          
          offsetX = new byte[frameCount];
          offsetY = new byte[frameCount];
          frameWidths = new byte[frameCount];
          frameHeights = new byte[frameCount];
          frameLink = new byte[frameCount];
          frameData = new byte[frameCount];
          frameOffsets = new int[frameCount];
          currentFrame = frameCount;
          
          // Each table holds one byte per frame, in the order offsetX, offsetY, widths, heights,
          // links, data.
          int offset = 0;
          int len;
          
          //read may return fewer bytes than requested, so keep reading until each array is full
          do
          {
            len = in.read(offsetX, offset, offsetX.length - offset);
            offset += len;
          }
          while (len != -1 && offset < offsetX.length);
          offset = 0;
          do
          {
            len = in.read(offsetY, offset, offsetY.length - offset);
            offset += len;
          }
          while (len != -1 && offset < offsetY.length); 
          offset = 0;
          do
          {
            len = in.read(frameWidths, offset, frameWidths.length - offset);
            offset += len;
          }
          while (len != -1 && offset < frameWidths.length); 
          offset = 0;
          do
          {
            len = in.read(frameHeights, offset, frameHeights.length - offset);
            offset += len;
          }
          while (len != -1 && offset < frameHeights.length);
          offset = 0;
          do
          {
            len = in.read(frameLink, offset, frameLink.length - offset);
            offset += len;
          }
          while (len != -1 && offset < frameLink.length);
          offset = 0;
          do
          {
            len = in.read(frameData, offset, frameData.length - offset);
            offset += len;
          }
          while (len != -1 && offset < frameData.length);
          
          
          //create offsets of each frame within the joined image, and find the largest frame size
          offset = 0;
          int[] frameSlots = new int[frameCount];
          int[] slotOffsets = new int[frameCount];
          
          buffer = 0;
          // buffer counts the distinct image slots, and offset is the running x position in the
          // strip. Example: widths 10, 12, 8 with frame 2 linked to frame 0 give frame 0 slot 0 at
          // x 0, frame 1 slot 1 at x 10, frame 2 reusing slot 0, and frame 3 slot 2 at x 22.
          for(int i = 0; i < frameCount; ++i)
          { 
              // This is written on every pass, but a linked frame does not advance buffer, so the
              // next frame with its own data overwrites the value.
              slotOffsets[buffer] = offset;
              frameSlots[i] = buffer;
              if(frameLink[i] == i)   //link to self so frame has its own image data, else it uses the linked frame's offset
              {
                  offset += frameWidths[i];
                  buffer++;
                  // Only frames with their own data count toward the maxima. Widths and heights
                  // are compared as signed bytes.
                  if(frameWidths[i] > maxFrameWidth)  maxFrameWidth = frameWidths[i];
                  if(frameHeights[i] > maxFrameHeight)  maxFrameHeight = frameHeights[i];
              }
              else
              {
                 // The link must point to an earlier frame, because a later frame's slot is still
                 // zero at this point.
                 frameSlots[i] = frameSlots[frameLink[i]];
              }
          }
          //now set offsets
          for(int i = 0; i < frameCount; ++i)  
          { 
             frameOffsets[i] = slotOffsets[frameSlots[i]];
          }
      }
      catch(Exception e)
      {
          // The error is only printed, so the sprite keeps whatever was loaded before the failure.
          System.out.println("Error in sprite: " + inFile + "    " + e);
      }
      finally
      {
          try
          {
              if (in != null)
                  in.close();
          }
          catch(Exception e) {}
      }
      // This is reached only on success or after a caught exception, and it resets the sentinel
      // value set after allocation.
      currentFrame = 0;
  }
  public final void draw(int x, int y)
  {
      
      // Offsets are masked to read as 0 to 255, so a frame can only shift right and down from x,
      // y.
      drawX = x + (offsetX[currentFrame] & 0xff);

      if (drawX >= GameScreen.screenWidth) return;

      drawY = y + (offsetY[currentFrame] & 0xff);

      GameScreen.currentGraphics.setClip(drawX, drawY, frameWidths[currentFrame], frameHeights[currentFrame]);

      // The whole strip is drawn shifted left by the frame's start so that the frame lands at
      // drawX. For example, with drawX 50 and offset 22 the strip is drawn at 28, and the clip
      // shows strip columns 22 to 29 for a frame 8 wide.
      GameScreen.currentGraphics.drawImage(image, drawX - frameOffsets[currentFrame], drawY, 0);
  }
  public final void drawClipped(int x, int y, int clipX, int clipY, int clipWidth, int clipHeight)
  {
      
      drawX = x + (offsetX[currentFrame] & 0xff);

      if (drawX >= GameScreen.screenWidth) return;

      drawY = y + (offsetY[currentFrame] & 0xff);

      GameScreen.currentGraphics.setClip(drawX, drawY, frameWidths[currentFrame], frameHeights[currentFrame]);

      // The clip is narrowed to the intersection of the frame's rectangle and the caller's
      // rectangle, so only the overlap is drawn.
      GameScreen.currentGraphics.clipRect(clipX, clipY, clipWidth, clipHeight);
      GameScreen.currentGraphics.drawImage(image, drawX - frameOffsets[currentFrame], drawY, 0);
  }
 
 
}
