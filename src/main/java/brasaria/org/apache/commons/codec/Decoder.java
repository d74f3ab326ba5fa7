/*
 * Generic decoding contract: it takes any object and returns the decoded object, or throws
 * DecoderException.
 */
package brasaria.org.apache.commons.codec;

public interface Decoder
{
  Object decode(Object source)
    throws DecoderException;
}
