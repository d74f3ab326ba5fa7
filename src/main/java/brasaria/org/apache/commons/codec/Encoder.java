package brasaria.org.apache.commons.codec;

public abstract interface Encoder
{
  public abstract Object encode(Object source)
    throws EncoderException;
}
