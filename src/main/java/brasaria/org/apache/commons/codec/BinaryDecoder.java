/*
 * Byte-array decoding contract that narrows Decoder and may throw DecoderException.
 */
package brasaria.org.apache.commons.codec;

public interface BinaryDecoder
  extends Decoder
{
  byte[] decode(byte[] source)
    throws DecoderException;
}
