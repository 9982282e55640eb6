/*
 * Indexes /pak0.pak from the manifest /pak0.mf and returns entries as byte arrays. The constructor
 * parses each manifest string into a name plus offset and size. readEntry looks a name up and has
 * the ResourceReader seek to that offset and read that many bytes.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Vector;

public final class PakArchive
{
  private ResourceReader reader;
  private String[] names;
  private int[] locations;
  
  public PakArchive()
  {
    InputStream stream = getClass().getResourceAsStream("/pak0.mf");
    DataInputStream dstream = new DataInputStream(stream);
    
    Vector vector = new Vector();
    
    try
    {
      try
      {
        // Ends at end of stream or on any other read failure, keeping the strings read so far.
        while(true)
          vector.addElement(dstream.readUTF());
      }
      catch(EOFException e)
      {
        
      }
      catch(Exception e)
      {
        
      }
      dstream.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    names = new String[vector.size()];
    locations = new int[names.length*2];
    
    for(int i=0; i<vector.size(); i++)
    {
      String line = (String)vector.elementAt(i);
      int semicolon1 = line.indexOf(';');
      int semicolon2 = line.lastIndexOf(';');
      // Each string is name;offset;size, e.g. "a.png;120;64" gives "/a.png", offset 120, size 64.
      names[i] = "/"+line.substring(0,semicolon1);
      locations[i*2] = Integer.parseInt(line.substring(semicolon1+1,semicolon2));
      locations[i*2+1] = Integer.parseInt(line.substring(semicolon2+1,line.length()));
    }
    
    reader = new ResourceReader("/pak0.pak");
  }
  
  public final byte[] readEntry(String eName)
  {
    int index = findEntry(eName);
    if(index == -1) return null;
    byte[] data = new byte[locations[index*2+1]];
    try
    {
      reader.seek(locations[index*2]);
      reader.readFully(data);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return data;
  }
  
  public final int getEntrySize(String eName)
  {
    int index = findEntry(eName);
    // The name must be listed; an unknown one gives index -1 and an out-of-bounds read.
    return locations[index*2+1];
  }
  
  private int findEntry(String eName)
  {
    for(int i=0; i<names.length; i++)
    {
      if(names[i].equals(eName)) return i;
    }
    return -1;
  }
}
