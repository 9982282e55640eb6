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
    
    if(location-position > 0)
    {
      stream.skip(location-position);
      position = location;
    }
  }

  public final void readFully(byte[] data) throws IOException
  {
    stream.read(data, 0, data.length);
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
