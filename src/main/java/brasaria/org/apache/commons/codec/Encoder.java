/*
 * Generic encoding contract: it takes any object and returns the encoded object, or throws
 * EncoderException.
 */
package brasaria.org.apache.commons.codec;

public interface Encoder
{
  Object encode(Object source)
    throws EncoderException;
}
