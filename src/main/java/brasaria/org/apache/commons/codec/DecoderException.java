/*
 * Checked exception a decoder raises on failure, carrying only a message string.
 */
package brasaria.org.apache.commons.codec;

public class DecoderException
  extends Exception
{
  private static final long serialVersionUID = -1315051953604789788L;

  public DecoderException(String pMessage)
  {
    super(pMessage);
  }
}
