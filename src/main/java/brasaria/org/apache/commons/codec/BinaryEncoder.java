/*
 * Byte-array encoding contract that narrows Encoder and may throw EncoderException.
 */
package brasaria.org.apache.commons.codec;

public interface BinaryEncoder
  extends Encoder
{
  byte[] encode(byte[] source)
    throws EncoderException;
}
