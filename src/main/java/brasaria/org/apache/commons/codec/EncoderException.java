/*
 * Checked exception an encoder raises on failure, carrying only a message string.
 */
package brasaria.org.apache.commons.codec;

public class EncoderException
  extends Exception
{
  private static final long serialVersionUID = 6722812237474429716L;

  public EncoderException(String pMessage)
  {
    super(pMessage);
  }
}
