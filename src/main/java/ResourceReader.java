import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader
{
  private String resourcePath;
  private InputStream stream;
  private int position;
  
  public ResourceReader(String resourcePath)
  {
    this.resourcePath = resourcePath;
    open();
  }
  
  public final void seek(int location) throws IOException
  {    
    // A stream cannot rewind, so seeking backwards reopens the resource at 0 and then skips
    // forward.
    if(location < position) open(); 
    
    while(location-position > 0)
    {
      // skip may move fewer bytes than asked, or none; one byte read then moves on or finds the
      // end.
      long skipped = stream.skip(location-position);
      if(skipped <= 0)
        skipped = stream.read() < 0 ? -1 : 1;
      if(skipped < 0) throw new EOFException();
      position += skipped;
    }
  }

  public final void readFully(byte[] data) throws IOException
  {
    // A single read may return fewer bytes than asked, so readFully reads on until data is full.
    new DataInputStream(stream).readFully(data);
    position += data.length;
  }
  
  private void open()
  {
    // Reopening discards the old stream; a failed close is ignored.
    if(stream != null)
    {
      try
      {
        stream.close();
      }
      catch(IOException e)
      {
        
      }
    }
    stream = getClass().getResourceAsStream(resourcePath);
    position = 0;
  }
}
