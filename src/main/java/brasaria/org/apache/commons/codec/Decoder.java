package brasaria.org.apache.commons.codec;

public abstract interface Decoder
{
  public abstract Object decode(Object source)
    throws DecoderException;
}
