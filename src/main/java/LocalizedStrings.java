import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

/**
 * Reads key=value lines from a resource on the first lookup. After a read error, loading is never
 * tried again.
 */
public final class LocalizedStrings
{
  private Hashtable entries;
  private StringBuffer lineBuffer = new StringBuffer();
  private String resourcePath;
  private boolean loaded = false;
  
  private boolean eof = false;
  private boolean failed = false;
  
  public LocalizedStrings(String resourcePath)
  {
    loaded = false;
    this.resourcePath = resourcePath;
  }
  
  public final String lookup(String key)
  {
    return lookup(key, null, true);
  }
  
  public final String lookup(String key, String param)
  {
    return lookup(key, param, true);
  }
  
  /**
   * When strict, a missing key or an unloaded file returns error text instead of null.
   */
  public final String lookup(String key, String param, boolean strict)
  {
    String result = null;
    if ((loaded) || (load()))
    {
      result = (String)entries.get(key);
      if (result != null)
      {
        if (param != null) {
          return StringUtil.format(result, param);
        }
        return result;
      }
      if (strict) {
        return new StringBuffer().append("Error ").append(resourcePath).append(" '").append(key).append("' not found!").toString();
      }
      return null;
    }
    if (strict) {
      return new StringBuffer().append("Error  ").append(resourcePath).toString();
    }
    return null;
  }
  
  public final void reset()
  {
    entries = null;
    loaded = false;
    // eof true makes any further read return null at once.
    eof = true;
    lineBuffer = null;
  }
  
  private boolean load()
  {
    if (failed) {
      return false;
    }
    DataInputStream in = null;
    try
    {
      InputStream is = getClass().getResourceAsStream(resourcePath);
      // A missing resource is not marked as failed, so the next lookup tries again.
      if (is == null) {
        return false;
      }
      in = new DataInputStream(is);
      entries = new Hashtable();
      eof = false;
      lineBuffer = new StringBuffer();
      
      String key = readKey(in);
      while (key != null)
      {
        String value;
        // Blank keys are skipped, and values are stored trimmed.
        if ((key = key.trim()).length() > 0)
        {
          value = readValue(in);
          if (value != null) {
            entries.put(key, value.trim());
          }
        }
        key = readKey(in);
      }
      in.close();
      loaded = true;
      
      return true;
    }
    catch (Exception ex)
    {
      failed = true;
      reset();
      return false;
    }
    finally
    {
      if (in != null) {
        try
        {
          in.close();
        }
        catch (IOException ignored) {}
      }
    }
  }
  
  private String readKey(DataInputStream in)
    throws IOException
  {
    if (eof) {
      return null;
    }
    lineBuffer.setLength(0);
    int c;
    // A key ends at '=', a newline, a zero byte or end of stream. Key bytes are taken one byte per
    // char, without decoding.
    while (((c = in.read()) > 0) && (c != 10) && (c != 61)) {
      lineBuffer.append((char)c);
    }
    // Only end of stream stops parsing; a key cut off by it is dropped.
    if (c == -1)
    {
      eof = true;
      
      return null;
    }
    return lineBuffer.toString();
  }

  private String readValue(InputStream in)
    throws IOException
  {
    if (eof) {
      return null;
    }
    lineBuffer.setLength(0);
    int c;
    // Decodes 1- to 3-byte UTF-8 up to a newline, a zero byte or end of stream. For example, C3 A9
    // gives U+00E9. A lead byte with a high nibble of 8 to 11 or 15 is rejected.
    while (((c = in.read()) > 0) && (c != 10)) {
      switch ((c &= 0xFF) >> 4)
      {
      case 0: 
      case 1: 
      case 2: 
      case 3: 
      case 4: 
      case 5: 
      case 6: 
      case 7: 
        lineBuffer.append((char)c);
        break;
      case 12: 
      case 13: 
        int c2 = readUtfByte(in);
        if ((c2 & 0xC0) != 128) {
          throw new UTFDataFormatException();
        }
        lineBuffer.append((char)((c & 0x1F) << 6 | c2 & 0x3F));
        break;
      case 14: 
        c2 = readUtfByte(in);
        int c3 = readUtfByte(in);
        if (((c2 & 0xC0) != 128) || ((c3 & 0xC0) != 128)) {
          throw new UTFDataFormatException();
        }
        lineBuffer.append((char)((c & 0xF) << 12 | (c2 & 0x3F) << 6 | c3 & 0x3F));
        break;
      default: 
        throw new UTFDataFormatException();
      }
    }
    return lineBuffer.toString();
  }
  
  private int readUtfByte(InputStream in)
    throws IOException
  {
    int a;
    // A sequence cut off by a newline or end of stream ends parsing. load then marks the whole
    // file as failed.
    if (((a = in.read()) < 0) || (a == 10))
    {
      eof = true;
      throw new UTFDataFormatException();
    }
    return a;
  }
}
